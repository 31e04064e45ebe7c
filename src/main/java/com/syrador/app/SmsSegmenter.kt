package com.syrador.app

/**
 * GSM-7 / GSM-7-extended / UCS-2 segmentation of outgoing messages.
 *
 * Pure Kotlin (no android.* calls) so it is unit-testable on the plain JVM.
 */
object SmsSegmenter {

  // GSM 03.38 basic character set. Each member encodes to exactly one septet.
  private const val GSM_BASIC =
    "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
      "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"

  // GSM 03.38 extension set. Each member encodes to two septets (escape + char).
  private const val GSM_EXTENSION = "^{}\\[~]|€"

  private const val GSM_SINGLE = 160
  private const val GSM_MULTI  = 153
  private const val UCS2_SINGLE = 70
  private const val UCS2_MULTI  = 67

  /**
   * Split a message into the SMS parts the carrier will actually deliver.
   *
   * - GSM-7 if every code point is in the basic or extension GSM-7 tables;
   *   otherwise UCS-2 (any non-GSM-7 char forces the whole message UCS-2).
   * - Limit selects single (160 septets / 70 UCS-2) vs multipart
   *   (153 / 67 per part, lower since segments carry a UDH header).
   *
   * Iterates by code point so a surrogate pair is never split across parts.
   */
  fun split(message: String): ArrayList<String> {
    // An empty message yields one empty part, not zero parts.
    if (message.isEmpty()) return arrayListOf("")

    val useGsm7  = isGsm7(message)
    // UCS-2 cost is counted in UTF-16 units, so a surrogate pair counts 2.
    val septets  = if (useGsm7) countGsmSeptets(message) else message.length
    val single   = if (useGsm7) GSM_SINGLE else UCS2_SINGLE
    val multiMax = if (useGsm7) GSM_MULTI  else UCS2_MULTI
    // Once the total exceeds the single limit, the multipart limit applies to every chunk. For
    // example, 161 GSM septets split as 153 + 8, and 71 UCS-2 units as 67 + 4.
    val maxPerChunk = if (septets > single) multiMax else single

    val chunks = ArrayList<String>()
    val current = StringBuilder()
    var currentSeptets = 0

    var i = 0
    while (i < message.length) {
      val cp = Character.codePointAt(message, i)
      val width = Character.charCount(cp)
      val cost = if (useGsm7) septetsFor(cp) else width

      // The currentSeptets > 0 guard lets a chunk always take at least one code point. A
      // two-septet extension character is never split: at 152 septets, "€" starts a new chunk.
      if (currentSeptets > 0 && currentSeptets + cost > maxPerChunk) {
        chunks.add(current.toString())
        current.setLength(0)
        currentSeptets = 0
      }
      current.appendCodePoint(cp)
      currentSeptets += cost
      i += width
    }

    if (current.isNotEmpty() || chunks.isEmpty()) {
      chunks.add(current.toString())
    }
    return chunks
  }

  /** True iff every char in [message] is in the GSM-7 basic or extension table. */
  private fun isGsm7(message: String): Boolean {
    var i = 0
    while (i < message.length) {
      val cp = Character.codePointAt(message, i)
      if (septetsFor(cp) == 0) return false
      i += Character.charCount(cp)
    }
    return true
  }

  /** Total septet count for a GSM-7-eligible message. Caller must check isGsm7 first. */
  private fun countGsmSeptets(message: String): Int {
    var count = 0
    var i = 0
    while (i < message.length) {
      val cp = Character.codePointAt(message, i)
      count += septetsFor(cp)
      i += Character.charCount(cp)
    }
    return count
  }

  /** Septet cost of one code point under GSM-7 encoding; 0 if not in the set. */
  private fun septetsFor(cp: Int): Int {
    // GSM tables are BMP-only; a supplementary code point never maps.
    if (cp > 0xFFFF) return 0
    val ch = cp.toChar()
    if (GSM_BASIC.indexOf(ch) >= 0) return 1
    if (GSM_EXTENSION.indexOf(ch) >= 0) return 2
    return 0
  }
}
