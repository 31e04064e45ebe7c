/*
 * Runs the gateway end to end against a GatewayServer through the Gateway plugin: pairing, start,
 * job claims, sends through the shadow radio, status reports and stop. Progress is followed
 * through the plugin's status events, the server's request log and the pending-report queue in
 * SecurePrefs. The next pass runs only after the shadow system clock moves past the pause, so
 * tests advance ShadowSystemClock by three seconds between sends. Other tests cover failed sends,
 * refused reports, rejected tokens, schedule syncing and push-token registration.
 */
package com.syrador.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import android.telephony.SmsManager
import com.syrador.app.host.GatewayServer
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val server = GatewayServer("api-key")
    private val web = Web(Host.launch())
    /**
     * Listening starts at construction so that events from the first pass are captured;
     * answers(events) returns everything received so far.
     */
    private val events = web.listen("Gateway", "status")

    init {
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
    }

    @After
    fun stop() {
        web.ask("Gateway", "stop")
        server.close()
        // A paced follow-up that is still timed must find the engine stopped, not the next test's.
        Thread.sleep(SendPacer.MIN_GAP_MS + SendPacer.MAX_JITTER_MS)
    }

    /** Waits until [count] passes have claimed a job and then sent or failed it (and set the pause after it). */
    private fun passesDone(count: Int) = Host.await {
        // Counts adjacent event pairs in which "Job claimed" is followed by an activity starting
        // "SMS "; for example, claimed, SMS sent, claimed, SMS failed counts as 2.
        web.answers(events).map { it.getString("lastActivity") }.zipWithNext()
            .count { (before, after) -> before == "Job claimed" && after.startsWith("SMS ") } >= count
    }

    /**
     * Returns null when the key is absent and an empty list when the stored array is empty; the
     * assertions below tell these apart.
     */
    private fun pendingIds() = SecurePrefs.read(Host.app, SecurePrefs.PENDING_REPORTS_KEY)?.let { raw ->
        JSONArray(raw).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
    }

    @Test
    fun startClaimsSendsReportsAndDrainsThenStops() {
        web.pair(server)
        server.queueJob("j1", "+15550101", "first")
        server.queueJob("j2", "+15550102", "second")
        web.ask("Gateway", "start")
        assertEquals("first", Host.radioSends(Activity.RESULT_OK))
        passesDone(1)
        assertEquals("sent", server.status("j1")["status"])
        // Empty, not null: an accepted report leaves the queue as an empty array.
        assertEquals(emptyList<String>(), pendingIds())
        val service = Host.service(GatewayService::class.java)!!
        assertEquals(R.mipmap.ic_launcher_foreground, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // The single notification's text tracks the last activity.
        assertEquals("Gateway running — SMS sent", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))

        // Moves the shadow clock past the pause after the first send so that the second pass can
        // claim j2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        assertEquals("second", Host.radioSends(Activity.RESULT_OK))
        passesDone(2)
        assertEquals("sent", server.status("j2")["status"])
        assertEquals(2, web.ask("Gateway", "getStatus").getInt("sent"))
        // At least one status event carried the count of 2 while the engine was running.
        assertTrue(web.answers(events).any { it.getInt("sent") == 2 && it.getBoolean("running") })

        web.ask("Gateway", "stop")
        Host.await { Host.service(GatewayService::class.java) == null }
        assertFalse(GatewayEngine.isRunning())
    }

    @Test
    fun stopActionIsDeliberateButAnUnplannedDeathIsRecovered() {
        web.pair(server)
        val wakeWork = { WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork(GatewayWakeWorker.WORK_NAME).get() }
        web.ask("Gateway", "start")
        Host.await { Host.service(GatewayService::class.java) != null }
        // ACTION_STOP sent straight to the service is a deliberate stop, so no wake work is
        // enqueued.
        Host.app.startService(Intent(Host.app, GatewayService::class.java).setAction(GatewayService.ACTION_STOP))
        Host.await { Host.service(GatewayService::class.java) == null }
        assertTrue(wakeWork().isEmpty())

        web.ask("Gateway", "start")
        Host.await { Host.service(GatewayService::class.java) != null }
        // Destroying the service without a stop counts as unplanned: wake work is enqueued and the
        // service comes back.
        Host.kill(GatewayService::class.java)
        Host.await { wakeWork().isNotEmpty() && Host.service(GatewayService::class.java) != null }
    }

    @Test
    fun failedSendIsReportedConfirmed() {
        web.pair(server)
        server.queueJob("j1", "+15550101", "hi")
        web.ask("Gateway", "start")
        Host.radioSends(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        passesDone(1)
        assertEquals("failed", server.status("j1")["status"])
        // The kind is confirmed because the phone itself reported the failure through the sent
        // intent.
        assertEquals("confirmed", server.status("j1")["failureKind"])
        assertTrue(server.status("j1")["error"]!!.startsWith("SMS failed on the phone"))
    }

    @Test
    fun refusedReportStaysQueuedUntilRetriedOrCleared() {
        web.pair(server)
        server.queueJob("j1", "+15550101", "one")
        server.queueJob("j2", "+15550102", "two")
        // With reports refused, j1's report lands in the pending queue and the server has no
        // status for it.
        server.refuseStatusReports(2)
        web.ask("Gateway", "start")
        Host.radioSends(Activity.RESULT_OK)
        passesDone(1)
        assertEquals(listOf("j1"), pendingIds())
        assertNull(server.status("j1"))
        // A retry the server accepts removes the entry and leaves an empty array.
        web.ask("Gateway", "retryPendingReports")
        Host.await { pendingIds() == emptyList<String>() }
        assertEquals("sent", server.status("j1")["status"])

        server.refuseStatusReports(2)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        Host.radioSends(Activity.RESULT_OK)
        passesDone(2)
        assertEquals(listOf("j2"), pendingIds())
        // clearPendingReports removes the key entirely, so pendingIds() returns null rather than
        // an empty list.
        web.ask("Gateway", "clearPendingReports")
        assertNull(pendingIds())

        // The server never got j2's report: a new start takes the counts from its summary.
        web.ask("Gateway", "stop")
        web.ask("Gateway", "start")
        // Only j1 was reported as sent, so the summary gives 1, not 2.
        Host.await { web.ask("Gateway", "getStatus").getInt("sent") == 1 }
    }

    @Test
    fun reportCodesThatStayQueuedOrSettle() {
        web.pair(server)
        // Writes a raw queue, asks for a retry and waits until the stored value changes.
        fun flush(queue: String) {
            SecurePrefs.write(Host.app, SecurePrefs.PENDING_REPORTS_KEY, queue)
            web.ask("Gateway", "retryPendingReports")
            Host.await { SecurePrefs.read(Host.app, SecurePrefs.PENDING_REPORTS_KEY) != queue }
        }
        server.refuseStatusReports(2)
        flush("""[ {"id":"unknown","status":"sent"}, {"id":"bad","status":"bogus"} ]""")
        assertEquals(listOf("unknown"), pendingIds()) // 503 stays, 400 settles
        flush("""[ {"id":"unknown","status":"sent"} ]""")
        assertEquals(emptyList<String>(), pendingIds()) // 404 settles
        // With the server closed, the retry fails at the transport level.
        server.close()
        flush("""[ {"id":"j9","status":"sent"} ]""")
        assertEquals(listOf("j9"), pendingIds()) // a transport error stays
    }

    @Test
    fun requestsDuringThePauseBecomeOneLaterPass() {
        web.pair(server)
        server.queueJob("j1", "+15550101", "one")
        web.ask("Gateway", "start")
        Host.radioSends(Activity.RESULT_OK)
        passesDone(1)
        val fetches = { server.requests().count { it == "GET /api/gateway/jobs/next" } }
        val before = fetches()
        repeat(3) { web.ask("Gateway", "start") }
        // Even after the longest pacing gap in real time, no fetch happens while the shadow clock
        // stands still.
        Thread.sleep(SendPacer.MIN_GAP_MS + SendPacer.MAX_JITTER_MS)
        assertEquals(before, fetches())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // Once the clock moves, the three start requests yield exactly one more fetch, confirmed
        // again after another full gap.
        Host.await { fetches() == before + 1 }
        Thread.sleep(SendPacer.MIN_GAP_MS + SendPacer.MAX_JITTER_MS)
        assertEquals(before + 1, fetches())
    }

    @Test
    fun rejectedTokenRepairsWithSavedApiKey() {
        // The API key saved at pairing is what lets the engine re-pair on its own.
        web.pair(server, apiKey = "api-key")
        // From here the server rejects the stored device token.
        server.revokeTokens()
        server.queueJob("j1", "+15550101", "after re-pair")
        web.ask("Gateway", "start")
        assertEquals("after re-pair", Host.radioSends(Activity.RESULT_OK))
        passesDone(1)
        assertEquals("sent", server.status("j1")["status"])
        assertTrue("POST /api/gateway/connect" in server.requests())
        // Re-pairing goes through connect with the saved key and stores the new device id.
        assertEquals("device-2", SecurePrefs.readDeviceId(Host.app))
    }

    @Test
    fun rejectedTokenWithoutApiKeyClearsCredentialsAndStops() {
        web.pair(server)
        server.revokeTokens()
        // Listening starts before start so that the failure event is not missed.
        val failures = web.listen("Gateway", "authFailure")
        web.ask("Gateway", "start")
        Host.await { web.answers(failures).isNotEmpty() }
        assertEquals(401, web.answers(failures).first().getInt("code"))
        // Without a saved key, the rejection clears the credentials, stops the engine and the
        // service, and reports code 401 to the web side.
        assertFalse(SecurePrefs.hasCredentials(Host.app))
        assertFalse(GatewayEngine.isRunning())
        Host.await { Host.service(GatewayService::class.java) == null }
    }

    @Test
    fun syncSchedulesArmsTheAlarmUnlessTheTimeLacksMilliseconds() {
        val alarms = shadowOf(Host.app.getSystemService(AlarmManager::class.java))
        web.pair(server)
        server.addSchedule("2029-06-01T08:30:00.000Z")
        web.ask("Gateway", "syncSchedules")
        Host.await { alarms.peekNextScheduledAlarm() != null }
        assertEquals(Instant.parse("2029-06-01T08:30:00Z").toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // The armed time is also stored for later re-arming.
        assertEquals(Instant.parse("2029-06-01T08:30:00Z").toEpochMilli(), SecurePrefs.nextScheduleAt(Host.app))

        // A schedule time written without fractional seconds; after the sync, no alarm remains and
        // the stored time is cleared.
        server.addSchedule("2029-01-01T10:00:00Z")
        web.ask("Gateway", "syncSchedules")
        Host.await { alarms.peekNextScheduledAlarm() == null }
        assertNull(SecurePrefs.nextScheduleAt(Host.app))
    }

    @Test
    fun pushTokenIsRegisteredWhenTheEngineStarts() {
        web.pair(server)
        val token = web.ask("Fcm", "getToken").getString("token")
        web.ask("Gateway", "start")
        Host.await { server.pushTokens().isNotEmpty() }
        // Starting the engine registers the token that getToken returned, and only that token.
        assertEquals(listOf(token), server.pushTokens())
    }
}
