/*
 * Checks the part lengths that SmsSegmenter.split produces: 160 or 153 septets for GSM-7, and 70
 * or 67 units once any character falls outside it. It also checks that no two-septet character or
 * surrogate pair is cut.
 */
package com.syrador.app

import org.junit.Assert.assertEquals
import org.junit.Test

class SmsSegmenterTest {
    private fun lengths(message: String) = SmsSegmenter.split(message).map { it.length }

    @Test
    fun gsm7SingleAndMultipartLimits() {
        assertEquals(listOf(160), lengths("a".repeat(160)))
        assertEquals(listOf(153, 8), lengths("a".repeat(161)))
    }

    @Test
    fun extensionCharactersCountTwoSeptetsAndAreNeverSplit() {
        assertEquals(listOf(80), lengths("€".repeat(80)))
        // 81 € come to 162 septets; 76 of them fill 152 of the 153 allowed.
        assertEquals(listOf(76, 5), lengths("€".repeat(81)))
        assertEquals(listOf(152, 11), lengths("a".repeat(152) + "€" + "a".repeat(10)))
    }

    @Test
    fun anyNonGsmCharacterForcesUcs2() {
        assertEquals(listOf(70), lengths("a".repeat(69) + "й"))
        assertEquals(listOf(67, 4), lengths("a".repeat(70) + "й"))
    }

    @Test
    fun surrogatePairIsNeverSplit() {
        // 66 + 2 would be 68 units, over 67, so the emoji opens the second part: 2 + 10 = 12.
        val parts = SmsSegmenter.split("a".repeat(66) + "😀" + "b".repeat(10))
        assertEquals(listOf(66, 12), parts.map { it.length })
        assertEquals("😀", parts[1].substring(0, 2))
    }

    @Test
    fun emptyMessageIsOneEmptyPart() {
        assertEquals(listOf(""), SmsSegmenter.split(""))
    }
}
