/*
 * Pins SmsOutcome.failureKind's results for four pairs of counts, and SendPacer.delayMs's results
 * for fractions both inside and outside 0 to 1.
 */
package com.syrador.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SendRulesTest {
    @Test
    fun outcomeReducesPartResults() {
        assertEquals("ambiguous", SmsOutcome.failureKind(0, 0))
        assertNull(SmsOutcome.failureKind(3, 0))
        assertEquals("confirmed", SmsOutcome.failureKind(3, 3))
        assertEquals("ambiguous", SmsOutcome.failureKind(3, 1))
    }

    @Test
    fun pacerHasFloorJitterAndClamp() {
        // These points fit 1000 + 2000 × x, held between 1000 and 3000 ms; for example, 0.25 gives
        // 1500.
        assertEquals(1_000L, SendPacer.delayMs(0.0))
        assertEquals(1_500L, SendPacer.delayMs(0.25))
        assertEquals(3_000L, SendPacer.delayMs(1.0))
        assertEquals(1_000L, SendPacer.delayMs(-4.0))
        assertEquals(3_000L, SendPacer.delayMs(9.0))
    }
}
