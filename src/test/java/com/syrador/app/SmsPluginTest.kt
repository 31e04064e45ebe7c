/*
 * Drives the Sms plugin's sendSms through the bridge, as the web layer would, under Robolectric,
 * and checks when and how each call is answered. The shadow SmsManager records each send along
 * with one sent intent per part. Firing those intents by hand with a result code plays the radio's
 * report, and a call's answer must wait for all parts of its own send. Grants on the shadow
 * application set whether SEND_SMS is held.
 */
package com.syrador.app

import android.Manifest
import android.app.Activity
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsPluginTest {
    private val web = Web(Host.launch())
    /**
     * This is a getter, so each use reads the current shadow's record of the latest send.
     */
    private val radio get() = shadowOf(Host.app.getSystemService(SmsManager::class.java))

    private fun send(message: String, number: String = "+15550100") =
        web.call("Sms", "sendSms", """{"phoneNumber":"$number","message":"$message"}""")

    @Test
    fun sendsOnePartAndResolvesAfterItsSentIntent() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
        val id = send("hello")
        Host.await { radio.lastSentTextMessageParams != null }
        assertEquals("hello", radio.lastSentTextMessageParams.text)
        // Before the sent intent fires, the call has no answer.
        assertTrue(web.answers(id).isEmpty())
        radio.lastSentTextMessageParams.sentIntent.send(Host.app, Activity.RESULT_OK, null)
        val answer = web.answer(id)
        assertTrue(answer.getBoolean("sent"))
        assertEquals(1, answer.getInt("segments"))
    }

    @Test
    fun sendsTwoPartsAndReportsAFailedPart() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
        // 200 GSM-7 characters exceed 160, so they go out as two parts, of 153 and 47.
        val id = send("x".repeat(200))
        Host.await { radio.lastSentMultipartTextMessageParams != null }
        val intents = radio.lastSentMultipartTextMessageParams.sentIntents
        assertEquals(2, intents.size)
        intents[0].send(Host.app, Activity.RESULT_OK, null)
        Host.await { true }
        assertTrue(web.answers(id).isEmpty())
        // One failing part makes sent false, while segments still counts both parts.
        intents[1].send(Host.app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        val answer = web.answer(id)
        assertFalse(answer.getBoolean("sent"))
        assertEquals(2, answer.getInt("segments"))
    }

    @Test
    fun overlappingSendsEachResolveFromTheirOwnSentIntents() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
        val first = send("one")
        Host.await { radio.lastSentTextMessageParams?.text == "one" }
        // The intent is kept now because the second send replaces the shadow's latest-send record.
        val firstIntent = radio.lastSentTextMessageParams.sentIntent
        val second = send("two")
        Host.await { radio.lastSentTextMessageParams?.text == "two" }
        firstIntent.send(Host.app, Activity.RESULT_OK, null)
        assertTrue(web.answer(first).getBoolean("sent"))
        // Firing the first send's intent answers only the first call.
        assertTrue(web.answers(second).isEmpty())
        radio.lastSentTextMessageParams.sentIntent.send(Host.app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        assertFalse(web.answer(second).getBoolean("sent"))
    }

    @Test
    fun rejectsBlankNumberAndMissingGrant() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
        // A number made of one space counts as blank.
        assertEquals("phoneNumber and message are required", web.answer(send("hi", " ")).getString("error"))
        shadowOf(Host.app).denyPermissions(Manifest.permission.SEND_SMS)
        assertEquals("SEND_SMS permission not granted", web.answer(send("hi")).getString("error"))
    }
}
