package com.syrador.app

/**
 * Paces a multi-chunk batch so chunks aren't dispatched back-to-back.
 * It paces locally and never learns a carrier, so the same delay applies everywhere.
 */
object SendPacer {
  const val MIN_GAP_MS: Long = 1_000L
  const val MAX_JITTER_MS: Long = 2_000L

  /**
   * Inter-chunk delay for one gap: 1000 ms floor + [random]×2000, truncated toward zero.
   *
   * @param random source of jitter in 0.0...1.0; clamped so a bad RNG can't negate the floor.
   */
  fun delayMs(random: Double): Long {
    val jitter = random.coerceIn(0.0, 1.0)
    // The result ranges from 1000 to 3000 ms; random 0.25 gives 1000 + 500 = 1500. A NaN passes
    // the clamp and adds 0.
    return MIN_GAP_MS + (jitter * MAX_JITTER_MS).toLong()
  }
}
