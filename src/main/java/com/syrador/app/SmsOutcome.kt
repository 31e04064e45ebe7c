package com.syrador.app

/**
 * Reconciles multipart subpart results into exactly one terminal
 * outcome. The reduction:
 *
 * - no send attempted at all → ambiguous (nothing is known to be safe)
 * - all parts OK            → success (null failure kind)
 * - no part OK              → confirmed (carrier definitively rejected all)
 * - mixed OK/FAIL           → ambiguous (may have reached the recipient)
 *
 * Pure arithmetic so the reduction is testable without an Android runtime.
 */
object SmsOutcome {
  /**
   * @param totalParts    parts handed to the SmsManager for this message.
   * @param failedParts   sent parts with a non-OK result.
   * @return null on full success, "confirmed" when no part could have left
   *         the phone, "ambiguous" otherwise.
   */
  fun failureKind(totalParts: Int, failedParts: Int): String? = when {
    // Zero parts is checked first, so it stays ambiguous even with no failures. For example, 3
    // parts with 1 failed is ambiguous, and 3 parts with 3 failed is confirmed.
    totalParts <= 0  -> "ambiguous"
    failedParts <= 0 -> null
    failedParts >= totalParts -> "confirmed"
    else -> "ambiguous"
  }
}
