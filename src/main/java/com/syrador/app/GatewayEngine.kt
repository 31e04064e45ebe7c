/*
 * Runs an SMS gateway on the phone: each pass reads the stored device token, replays queued status
 * reports, asks the server for one job, sends it through SmsManager while waiting on sent
 * broadcasts, then reports the outcome. Every claimed job is written to a SecurePrefs-backed queue
 * before sending and stamped with its final status afterwards, so a report that cannot reach the
 * server survives until a later pass or retryPendingReports flushes it. Callers enter through
 * start, requestProcess or reconcileOnceBlocking. The module-level volatile fields are the shared
 * state that statusSnapshot copies into each GatewayStatus pushed to listeners. A randomized pause
 * after each send, together with the inFlight and pending flags, decides when the next pass may
 * begin, and a rejected token triggers a re-pair with the saved API key before the gateway shuts
 * itself down.
 */
package com.syrador.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Core gateway loop: polls the server for the next job, sends it natively with
 * SmsManager and reports the result with the long-lived device token.
 *
 * Concurrency model:
 *  - All work runs on a SINGLE-thread [executor] and whole passes are serialized
 *    by [processLock], so exactly one claim (and therefore one text) is in flight
 *    at a time.
 *  - [requestProcess] is the single entry point; requests that arrive while a
 *    job is mid-send coalesce into one follow-up pass.
 *
 * Auth semantics: 401/403 means the device token was rejected. The engine first
 * tries to re-pair with the saved API key; if that fails the credentials are
 * cleared and the gateway stops until the user pairs again.
 */
object GatewayEngine {

    /**
     * Log tag shared by every message the engine writes.
     */
    const val TAG = "OpenSMS"

    /**
     * Immutable copy of the engine's fields handed to listeners; statusSnapshot builds it, and
     * deviceId is read from SecurePrefs at snapshot time rather than cached here.
     */
    data class GatewayStatus(
        val running: Boolean,
        val online: Boolean,
        val connection: String, // idle | polling | unauthorized | offline
        val sent: Int,
        val failed: Int,
        val lastSyncAt: Long?,
        val lastHeartbeatAt: Long?,
        val lastActivity: String,
        val lastError: String?,
        val deviceId: String?,
    )

    /**
     * Callbacks run synchronously on whichever thread changed the state: the worker, a
     * reconcileOnceBlocking caller, or whoever called start or stop. Implementations that touch UI
     * must switch threads themselves, and exceptions they throw are logged and swallowed.
     */
    interface Listener {
        fun onStatus(status: GatewayStatus)
        fun onAuthFailure(code: Int, message: String?)
    }

    /**
     * Copy-on-write so notifyStatus can iterate while another thread adds or removes a listener;
     * the contains check in addListener keeps one listener from being called twice per update.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    // --- Presence ---

    /** Fire-and-forget POST to /api/gateway/presence on its own thread. */
    fun ackPresence(context: Context) {
        // Token and base URL are read on the caller thread, then the request runs on a new thread
        // outside the worker, so it is not serialized with processing passes; with no token
        // nothing is sent.
        val app = context.applicationContext
        val token = SecurePrefs.readCredentialsToken(app) ?: return
        val baseUrl = SecurePrefs.apiBase(app)
        Thread({
            try {
                val con = openConnection(baseUrl + "/api/gateway/presence", token, "POST")
                try {
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/json")
                    OutputStreamWriter(con.outputStream, "UTF-8").use { it.write("{}") }
                    // Reading responseCode forces the request to be sent and completed; the value
                    // and any body are discarded, and any failure is only logged.
                    con.responseCode
                } finally {
                    con.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "presence ack failed: ${e.message}")
            }
        }, "opensms-presence").start()
    }

    /**
     * Gate checked by requestProcess and runProcess; only start sets it and only stop clears it
     * (stop is also reached through handleAuthFailure).
     */
    @Volatile
    private var running = false

    @Volatile
    private var online = false

    /**
     * Bumped after each send outcome and overwritten by the server's totals when a summary sync
     * succeeds.
     */
    @Volatile
    private var sentCount = 0

    @Volatile
    private var failedCount = 0

    /**
     * Wall-clock time of the last jobs/next response that returned 200, whether or not it carried
     * a job.
     */
    @Volatile
    private var lastSyncAt: Long? = null

    /**
     * Wall-clock time of the last heartbeat that returned 2xx with a parseable body.
     */
    @Volatile
    private var lastHeartbeatAt: Long? = null

    /**
     * Cleared by a successful fetch, heartbeat or re-pair and by start; fetch errors are cut to
     * 200 characters.
     */
    @Volatile
    private var lastError: String? = null

    /**
     * Set to polling, offline or unauthorized by the pass and auth handling, and to idle by stop.
     */
    @Volatile
    private var connection = "idle"

    /**
     * Short human-readable line describing the latest step, shown through GatewayStatus.
     */
    @Volatile
    private var lastActivity = "—"

    /** Whether the engine has been started and not stopped since. */
    fun isRunning(): Boolean = running

    /**
     * Reads each volatile on its own with no lock around the set, so every value is as of the
     * moment that field is read; connection is reported as idle whenever running is false.
     */
    fun statusSnapshot(context: Context): GatewayStatus = GatewayStatus(
        running = running,
        online = online,
        connection = if (running) connection else "idle",
        sent = sentCount,
        failed = failedCount,
        lastSyncAt = lastSyncAt,
        lastHeartbeatAt = lastHeartbeatAt,
        lastActivity = lastActivity,
        lastError = lastError,
        deviceId = SecurePrefs.readDeviceId(context)
    )

    /**
     * Created on first use and never shut down. Its one non-daemon thread runs runProcess, paced
     * timers, schedule and summary syncs, push-token registration and report flushes one after
     * another, so none of these overlap; reconcileOnceBlocking and ackPresence run on other
     * threads.
     */
    private val executor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "opensms-gateway").apply { isDaemon = false }
        }
    }

    // Foreground/background state, taken from AppState on start and updated by setForeground.
    @Volatile private var foreground = true
    /**
     * True while runProcess owns a pass; requestProcess checks it to turn new requests into the
     * pending flag instead of queuing more passes.
     */
    private val inFlight = AtomicBoolean(false)
    /**
     * Set by any request arriving during a pass and consumed once in runProcess's finally, so any
     * number of such requests become a single follow-up.
     */
    private val pending = AtomicBoolean(false)
    /**
     * Keeps at most one paced timer outstanding: the first request inside the pause schedules it,
     * later ones just return.
     */
    private val paceScheduled = AtomicBoolean(false)
    /**
     * Every part of every send takes the next value, so the first 3-part message uses 1000, 1001
     * and 1002 and no two live sent intents share a request code.
     */
    private val sentRequestCode = AtomicInteger(1000)
    // Serializes whole process passes so a worker pass and a blocking
    // reconcile can never double-send.
    private val processLock = ReentrantLock()

    // Randomized pause between sends: no new pass starts before this
    // elapsedRealtime value.
    @Volatile
    private var nextSendAllowedAt: Long = 0L

    // --- Lifecycle ---

    fun start(context: Context) {
        // With no stored credentials nothing happens at all; a repeat start only asks for another
        // pass, and only the first start after stop resets state and kicks off the push-token and
        // sync work.
        val app = context.applicationContext
        if (!SecurePrefs.hasCredentials(app)) {
            Log.d(TAG, "engine start skipped: no credentials")
            return
        }
        if (running) {
            // Already running — just nudge another pass.
            requestProcess(app, "start")
            return
        }

        running = true
        foreground = AppState.isForeground()
        online = false
        connection = "polling"
        lastError = null
        lastActivity = "Gateway service started"
        Log.d(TAG, "engine started (foreground=$foreground)")
        notifyStatus(app)
        // After stop has zeroed nextSendAllowedAt, and with no pass in flight, this queues
        // runProcess at once, so on the single worker the schedule and summary syncs queued below
        // run after this first pass finishes.
        requestProcess(app, "start")
        registerCurrentPushToken(app)
        // Refresh the schedule alarm and dashboard counters on the single worker.
        executor.execute { syncSchedulesInternal(app) }
        executor.execute { syncSummaryInternal(app) }
    }

    /** Record whether the app is in the foreground. */
    @JvmStatic
    fun setForeground(context: Context, value: Boolean) {
        // Only writes the flag and logs it; no pass is requested and pacing is unchanged.
        foreground = value
        Log.d(TAG, "engine foreground=$value")
    }

    fun stop(context: Context) {
        val app = context.applicationContext
        // Queued or scheduled executor tasks are not cancelled; they still run but return early
        // because runProcess and requestProcess check running first, and a pass already mid-send
        // finishes. Credentials stay stored, so start can resume.
        running = false
        paceScheduled.set(false) // drop any pending paced retry
        // Zeroing the pause means a later start is not delayed by a pause left over from before
        // stop.
        nextSendAllowedAt = 0L
        connection = "idle"
        online = false
        // Drop any coalesced follow-up so nothing fires after Stop.
        pending.set(false)
        Log.d(TAG, "engine stopped")
        notifyStatus(app)
    }

    /**
     * Request a processing pass. Safe to call from any thread; the work runs on
     * the serialized worker. Requests during the post-send pause are deferred to
     * its end, and requests while a job is mid-send coalesce into one follow-up pass.
     */
    fun requestProcess(context: Context, trigger: String) {
        val app = context.applicationContext
        if (!running) {
            Log.d(TAG, "process request ($trigger) ignored: engine not running")
            return
        }
        // The pause is tested before inFlight, so a request during the post-send pause becomes a
        // timer rather than a pending flag. Example: nextSendAllowedAt 10_000 and now 7_500 give
        // wait 2_500, so one timer fires 2.5 s later and re-enters here with the trigger suffixed
        // -paced.
        val now = SystemClock.elapsedRealtime()
        val wait = nextSendAllowedAt - now
        if (wait > 0) {
            // In the post-send cooldown: one timer fires when it ends.
            if (paceScheduled.compareAndSet(false, true)) {
                Log.d(TAG, "process request ($trigger) paced for ${wait}ms")
                // The flag is cleared before re-entering, so if a later send has extended the
                // pause meanwhile, the re-entry can arm a fresh timer.
                executor.schedule({
                    paceScheduled.set(false)
                    requestProcess(app, "$trigger-paced")
                }, wait, TimeUnit.MILLISECONDS)
            }
            return
        }
        if (inFlight.get()) {
            // A job is mid-send: run one follow-up pass after it finishes.
            pending.set(true)
            return
        }
        // runProcess re-checks running and inFlight on the worker, since either can change between
        // this check and the task starting.
        executor.execute { runProcess(app, trigger) }
    }

    /**
     * One heartbeat plus one process pass on the CALLER's thread. Waits up to
     * [PROCESS_LOCK_TIMEOUT_MS] for a running pass and skips if the lock can't
     * be taken.
     */
    fun reconcileOnceBlocking(context: Context, trigger: String) {
        // Network calls run on the calling thread, so callers must be off the main thread. It
        // checks credentials but not running, so it works even while the engine is stopped.
        val app = context.applicationContext
        if (!SecurePrefs.hasCredentials(app)) {
            return
        }
        // Waits up to 20 s for a running pass; an interrupt during the wait restores the thread's
        // interrupt flag and is treated as not acquired.
        val acquired = try {
            processLock.tryLock(PROCESS_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (!acquired) {
            Log.w(TAG, "reconcile ($trigger) skipped: another pass is running")
            return
        }
        try {
            doHeartbeat(app)
            // The heartbeat goes first so re-pairing and online state are settled before the job
            // pass. The drain request at the end of processOnce sees inFlight false on this path
            // and, with the new pause in place, becomes a paced timer, or is ignored if the engine
            // is stopped.
            processOnce(app, trigger)
        } finally {
            processLock.unlock()
        }
    }

    /**
     * The drain request that processOnce issues at its end arrives while inFlight is still true,
     * so it only sets pending; the finally below then turns it into a coalesced requestProcess,
     * which lands inside the new pause and is deferred by a timer. That chain is how
     * one-message-per-pass keeps draining without a loop.
     */
    private fun runProcess(context: Context, trigger: String) {
        if (!running) return
        if (!inFlight.compareAndSet(false, true)) {
            pending.set(true)
            return
        }
        try {
            processLock.withLock { processOnce(context, trigger) }
        } catch (e: Exception) {
            Log.w(TAG, "process ($trigger) crashed: ${e.message}")
        } finally {
            inFlight.set(false)
            // getAndSet clears pending even when stopped, so a flag left from before stop cannot
            // fire after a later start.
            if (pending.getAndSet(false) && running) {
                // Run the follow-up a request flagged while this pass was busy.
                requestProcess(context, "coalesced")
            }
        }
    }

    /** Hold a partial wake lock for the duration of the work. */
    private fun <T> withWorkWakeLock(context: Context, block: () -> T): T {
        // The work runs whether or not the wake lock could be taken. The lock is not reference
        // counted, so one release frees it, and the 2-minute timeout frees it even if release
        // never runs; release is attempted only while still held, since the timeout may already
        // have dropped it.
        var wl: PowerManager.WakeLock? = null
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OpenSMS::Work")
            wl?.setReferenceCounted(false)
            // Bounded so a stranded acquire expires on its own; the release
            // below stays the normal path.
            wl?.acquire(WORK_WAKE_LOCK_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "could not acquire work wake lock: ${e.message}")
        }
        return try {
            block()
        } finally {
            try {
                if (wl?.isHeld == true) wl.release()
            } catch (_: Exception) {
            }
        }
    }

    // --- Main loop pass ---

    private fun processOnce(context: Context, trigger: String) = withWorkWakeLock(context) {
        // A missing token goes through handleAuthFailure as a 401, so a saved API key can still
        // re-pair the device instead of the pass simply ending.
        val deviceToken = SecurePrefs.readCredentialsToken(context)
        if (deviceToken == null) {
            Log.d(TAG, "process ($trigger) skipped: no credentials")
            handleAuthFailure(context, 401, "Missing device credentials")
            return@withWorkWakeLock
        }
        // Losing the permission does not stop the engine; the pass ends as offline, and every
        // later request repeats the check.
        if (!hasSmsPermission(context)) {
            lastError = "SEND_SMS permission not granted"
            lastActivity = "SMS permission required"
            connection = "offline"
            notifyStatus(context)
            Log.d(TAG, "process ($trigger) skipped: SEND_SMS not granted")
            return@withWorkWakeLock
        }

        val apiBase = SecurePrefs.apiBase(context)
        // Deliver any reports queued from a previous failed attempt before
        // claiming new work, so the backend is reconciled with reality first.
        flushPendingReports(context, apiBase, deviceToken)

        // Anything but an auth failure counts as unreachable: connection goes offline, online
        // keeps its previous value, and no pause is applied, so the next request is not delayed.
        val job = try {
            fetchNextJob(apiBase, deviceToken)
        } catch (auth: AuthFailure) {
            handleAuthFailure(context, auth.code, auth.message)
            return@withWorkWakeLock
        } catch (e: Exception) {
            connection = "offline"
            lastError = e.message?.take(200)
            lastActivity = "Server unreachable"
            Log.w(TAG, "process ($trigger): fetch failed: ${e.message}")
            notifyStatus(context)
            updateServiceNotification(context, "Gateway running — server unreachable")
            return@withWorkWakeLock
        }

        // Reaching here means jobs/next returned 200, so the server counts as reachable even when
        // no job came back.
        online = true
        connection = "polling"
        lastSyncAt = System.currentTimeMillis()
        lastError = null

        if (job == null) {
            // The trigger is compared literally to fcm; every other trigger reads as a poll.
            lastActivity = if (trigger == "fcm") "Push received — no job" else "Poll — no jobs"
            Log.d(TAG, "process ($trigger): no job available")
            notifyStatus(context)
            updateServiceNotification(context, "Gateway running — last check ${timeNow()}")
            return@withWorkWakeLock
        }

        Log.d(TAG, "process ($trigger): job ${job.id} claimed")
        lastActivity = "Job claimed"
        notifyStatus(context)
        // Persist the in-flight job BEFORE the (slow) send so a crash mid-send
        // still leaves a record of it.
        upsertInFlight(context, job.id, job.to, job.message)

        // Resolved once and reused for the send, the stored entry and the report, so all three
        // name the same SIM; null makes resolveSmsManager use the default manager.
        val subscriptionId = defaultSubscriptionId(context)
        try {
            sendSms(context, job.id, job.to, job.message, subscriptionId)
            // The final status is stored before reporting, so if the report fails or the process
            // dies right after, flushPendingReports resends it on a later pass.
            markInFlight(context, job.id, "sent", null, null, subscriptionId)
            reportAndSettle(context, apiBase, deviceToken, job.id, "sent", null, null, subscriptionId)
            sentCount++
            lastActivity = "SMS sent"
            Log.d(TAG, "process ($trigger): job ${job.id} sent")
            updateServiceNotification(context, "Gateway running — SMS sent")
        } catch (e: SmsSendException) {
            val error = e.message ?: "Native send failed"
            // Prefer the kind the send reported; otherwise derive it from the part counts.
            val failureKind = e.failureKind ?: SmsOutcome.failureKind(e.totalParts, e.failedParts)
            markInFlight(context, job.id, "failed", error, failureKind, subscriptionId)
            reportAndSettle(context, apiBase, deviceToken, job.id, "failed", error, failureKind, subscriptionId)
            failedCount++
            lastActivity = "SMS failed"
            Log.w(TAG, "process ($trigger): job ${job.id} failed: $error")
            updateServiceNotification(context, "Gateway running — SMS failed")
        } catch (e: Exception) {
            // Exceptions thrown by the send call itself, or a missing SmsManager, arrive here and
            // are reported as confirmed failures with the text chosen by sendErrorMessage.
            val error = sendErrorMessage(e)
            markInFlight(context, job.id, "failed", error, "confirmed", subscriptionId)
            reportAndSettle(context, apiBase, deviceToken, job.id, "failed", error, "confirmed", subscriptionId)
            failedCount++
            lastActivity = "SMS failed"
            Log.w(TAG, "process ($trigger): job ${job.id} failed: $error")
            updateServiceNotification(context, "Gateway running — SMS failed")
        }
        // The pause follows both success and failure, so a failing SIM is not retried at full
        // speed; passes that claim nothing or cannot reach the server set no pause.
        applySendPacing()
        notifyStatus(context)

        // One message per pass: re-queue instead of looping here, so the pacing
        // above spaces out the next claim.
        requestProcess(context, "drain")
    }

    /**
     * Schedule the randomized pause before the next send. Uses
     * SystemClock.elapsedRealtime so it keeps working if the app is
     * backgrounded after the send.
     */
    private fun applySendPacing() {
        // SendPacer.delayMs receives a uniform random value in [0, 1) and returns the pause in ms;
        // a returned 4_000 at elapsedRealtime 50_000 defers every request until 54_000.
        val ms = SendPacer.delayMs(Math.random())
        nextSendAllowedAt = SystemClock.elapsedRealtime() + ms
        Log.d(TAG, "send pacing: next attempt in ${ms}ms")
    }

    // --- Heartbeat ---

    private fun doHeartbeat(context: Context) = withWorkWakeLock(context) {
        // A missing token just skips the heartbeat; unlike processOnce it is not treated as an
        // auth failure.
        val deviceToken = SecurePrefs.readCredentialsToken(context) ?: return@withWorkWakeLock
        val apiBase = SecurePrefs.apiBase(context)
        try {
            // heartbeat throws on any non-2xx code and on a body that is not a JSON object, so
            // reaching the next line means the server accepted it.
            val response = heartbeat(apiBase, deviceToken, context)
            online = true
            lastHeartbeatAt = System.currentTimeMillis()
            lastError = null
            // Heartbeat may return nextScheduleAt so the alarm can follow the
            // server schedule without an extra request.
            if (response != null) {
                // optString returns an empty string when the key is absent, which takeIf turns
                // into null before parsing; the scheduler is then called with null when there is
                // no time or it cannot be parsed.
                val scheduleMs = response.optString("nextScheduleAt")
                    .takeIf { it.isNotBlank() }
                    ?.let { parseIsoMillis(it) }
                ScheduleAlarmScheduler.schedule(context, scheduleMs)
            }
            Log.d(TAG, "heartbeat ok")
            notifyStatus(context)
        } catch (auth: AuthFailure) {
            handleAuthFailure(context, auth.code, auth.message)
        } catch (e: Exception) {
            online = false
            Log.w(TAG, "heartbeat failed: ${e.message}")
            // Reflect the failure live so the UI doesn't keep showing a stale
            // "Connected" until the next summary/job update.
            notifyStatus(context)
        }
    }

    // --- Auth recovery ---

    private fun handleAuthFailure(context: Context, code: Int, message: String?) {
        // Runs on whatever thread hit the failure and may do the blocking re-pair request there.
        // When called from inside a pass, the repaired request below finds inFlight true and is
        // folded into the coalesced follow-up.
        if (reconnect(context)) {
            Log.d(TAG, "auth failure ($code): re-paired automatically")
            connection = "polling"
            lastError = null
            lastActivity = "Reconnected"
            notifyStatus(context)
            // Retry the work that hit the auth failure with the new token.
            requestProcess(context, "repaired")
        } else {
            Log.w(TAG, "auth failure ($code): gateway stopping")
            // Credentials are cleared before stop, and the status fields are written after it
            // because stop resets connection to idle.
            SecurePrefs.clearCredentials(context)
            stop(context)
            connection = "unauthorized"
            lastActivity = "Pairing required"
            lastError = "Device credential is no longer valid. Pair again with an API key."
            notifyStatus(context)
            notifyAuthFailure(code, message)
            // Stopping the service is best effort; any exception is swallowed, and the listeners
            // have already been told by then.
            try {
                GatewayService.stop(context)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Re-pair against /api/gateway/connect using the SAVED API key. Stores the
     * new device id/token on success.
     */
    private fun reconnect(context: Context): Boolean {
        // The saved API key, not the device token, is the bearer credential for connect; without a
        // saved key this returns false at once and the caller clears credentials.
        val apiKey = SecurePrefs.readCredentialsApiKey(context) ?: return false
        val apiBase = SecurePrefs.apiBase(context)
        val name = SecurePrefs.readDeviceName(context) ?: "Android Gateway"
        return try {
            val body = JSONObject()
                .put("name", name)
                .put("platform", "android")
                .put("clientId", SecurePrefs.clientId(context))
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appVersionCode", BuildConfig.VERSION_CODE)
                .put("device", deviceMetadata(context))
                .put("permissions", permissionPayload(context))

            val con = openConnection("$apiBase/api/gateway/connect", apiKey, "POST")
            try {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(con.outputStream, "UTF-8").use { it.write(body.toString()) }
                val code = con.responseCode
                // A non-2xx code, a body missing deviceId or deviceToken, or any exception all
                // count as failure; the finally still disconnects when returning from inside the
                // try.
                if (code !in 200..299) {
                    Log.w(TAG, "re-pair rejected: HTTP $code")
                    return false
                }
                val json = JSONObject(readBody(con))
                val deviceId = json.optString("deviceId")
                val deviceToken = json.optString("deviceToken")
                if (deviceId.isBlank()) {
                    return false
                }
                if (deviceToken.isBlank()) {
                    return false
                }
                // The API key is stored again with the new pair so a later rejection can re-pair
                // once more, and the push token is registered under the new device token.
                SecurePrefs.writeCredentials(context, deviceId, deviceToken, name, apiKey)
                registerCurrentPushToken(context)
                Log.d(TAG, "re-paired: new device token stored")
            } finally {
                con.disconnect()
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "re-pair failed: ${e.message}")
            false
        }
    }

    // --- Network ---

    private fun fetchNextJob(apiBase: String, deviceToken: String): WakeJob? {
        // Only exactly 200 is success; 401 and 403 become AuthFailure, and any other code becomes
        // an IOException that processOnce treats as unreachable. A 200 without a job object, or
        // with a blank id, to or message, yields null and is handled like no job.
        val con = openConnection("$apiBase/api/gateway/jobs/next", deviceToken, "GET")
        try {
            val code = con.responseCode
            if (code == 401 || code == 403) {
                throw AuthFailure(code, "Device token rejected")
            }
            if (code != 200) {
                throw java.io.IOException("jobs/next HTTP $code")
            }
            val json = JSONObject(readBody(con))
            val data = json.optJSONObject("job") ?: return null
            val id = data.optString("id")
            val to = data.optString("to")
            val message = data.optString("message")
            if (id.isNullOrBlank() || to.isNullOrBlank() || message.isNullOrBlank()) return null
            return WakeJob(id, to, message)
        } finally {
            con.disconnect()
        }
    }

    /**
     * POST /api/gateway/heartbeat with the app version, device metadata and
     * permission state. The response may include `nextScheduleAt`.
     */
    private fun heartbeat(apiBase: String, deviceToken: String, context: Context): JSONObject? {
        // Sends the same client, version, device and permission block as connect. 401 and 403
        // raise AuthFailure, other non-2xx codes raise IOException, and a 2xx body that is not a
        // JSON object makes the JSONObject constructor throw.
        val body = JSONObject()
            .put("clientId", SecurePrefs.clientId(context))
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("appVersionCode", BuildConfig.VERSION_CODE)
            .put("device", deviceMetadata(context))
            .put("permissions", permissionPayload(context))
        val con = openConnection("$apiBase/api/gateway/heartbeat", deviceToken, "POST")
        try {
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            OutputStreamWriter(con.outputStream, "UTF-8").use { it.write(body.toString()) }
            val code = con.responseCode
            if (code == 401 || code == 403) {
                throw AuthFailure(code, "Device token rejected")
            }
            if (code !in 200..299) {
                throw java.io.IOException("heartbeat HTTP $code")
            }
            return JSONObject(readBody(con))
        } finally {
            con.disconnect()
        }
    }

    /** GET /api/gateway/summary — dashboard counters plus the next schedule hint. */
    private fun syncSummaryInternal(context: Context) {
        // A missing token skips the sync, and failures are only logged; online and lastError are
        // left alone, so a summary error never changes the connection display.
        val deviceToken = SecurePrefs.readCredentialsToken(context) ?: return
        val apiBase = SecurePrefs.apiBase(context)
        try {
            val con = openConnection("$apiBase/api/gateway/summary", deviceToken, "GET")
            try {
                val code = con.responseCode
                if (code in 200..299) {
                    val json = JSONObject(readBody(con))
                    // Mirror the server's counters under `messages`.
                    val messages = json.optJSONObject("messages")
                    if (messages != null) {
                        // optInt falls back to the current local value, so a missing key keeps the
                        // device's own count while a present key replaces it entirely.
                        sentCount = messages.optInt("sent", sentCount)
                        failedCount = messages.optInt("failed", failedCount)
                    }
                    val nextRun = json.optString("nextScheduleAt").takeIf { it.isNotBlank() }
                    // An absent nextScheduleAt becomes null, which is still passed on to the
                    // scheduler.
                    ScheduleAlarmScheduler.schedule(context, nextRun?.let { parseIsoMillis(it) })
                    notifyStatus(context)
                } else {
                    Log.w(TAG, "gateway summary HTTP $code")
                }
            } finally {
                con.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "gateway summary failed: ${e.message}")
        }
    }

    /** Flush queued status reports on the worker. */
    fun retryPendingReports(context: Context) {
        // Credentials are read on the caller thread and the flush is queued on the worker under
        // processLock, so it runs between processing passes, a blocking reconcile's included, rather
        // than during one; with no token nothing is queued.
        val app = context.applicationContext
        val deviceToken = SecurePrefs.readCredentialsToken(app) ?: return
        val apiBase = SecurePrefs.apiBase(app)
        executor.execute { processLock.withLock { flushPendingReports(app, apiBase, deviceToken) } }
    }

    /** Remove all queued in-flight reports. */
    fun clearPendingReports(context: Context) {
        // Deletes the whole queue under the same key that load and save use, including claimed
        // entries that have no final status yet.
        SecurePrefs.remove(context.applicationContext, SecurePrefs.PENDING_REPORTS_KEY)
    }

    /**
     * Resync the next upcoming schedule run into [ScheduleAlarmScheduler] in one
     * background request on the worker.
     */
    fun syncSchedules(context: Context) {
        // Returns at once; the request runs later on the worker, and its failures are only logged.
        val app = context.applicationContext
        executor.execute { syncSchedulesInternal(app) }
    }

    private fun syncSchedulesInternal(context: Context) {
        // A missing token skips the sync; an empty or absent schedules array arms the scheduler
        // with null.
        val deviceToken = SecurePrefs.readCredentialsToken(context) ?: return
        val apiBase = SecurePrefs.apiBase(context)
        try {
            val con = openConnection("$apiBase/api/gateway/schedules/upcoming", deviceToken, "GET")
            try {
                val code = con.responseCode
                if (code in 200..299) {
                    val json = JSONObject(readBody(con))
                    val rows = json.optJSONArray("schedules")
                    // Only the first returned schedule's run time is armed.
                    val nextMillis = if (rows != null && rows.length() > 0)
                        // getJSONObject throws if the first element is not an object; the outer
                        // catch logs it and the scheduler is not called.
                        parseIsoMillis(rows.getJSONObject(0).optString("nextRunAt"))
                    else null
                    ScheduleAlarmScheduler.schedule(context, nextMillis)
                } else {
                    Log.w(TAG, "upcoming schedules HTTP $code")
                }
            } finally {
                con.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "schedule sync failed: ${e.message}")
        }
    }

    /** Parse an ISO-8601 instant with milliseconds to epoch millis. */
    private fun parseIsoMillis(iso: String?): Long? {
        // Blank or null input gives null. The pattern requires a three-digit fraction and a zone
        // such as Z, so a value without fractional seconds fails to parse and also gives null. A
        // new SimpleDateFormat per call avoids sharing that non-thread-safe class between threads.
        if (iso.isNullOrBlank()) return null
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
                .parse(iso)?.time
        } catch (e: Exception) {
            Log.w(TAG, "could not parse schedule time: ${e.message}")
            null
        }
    }

    /** Register this device's FCM token with the server. */
    fun registerPushToken(context: Context, fcmToken: String) {
        // The POST runs on the calling thread. A blank FCM token or a missing device token returns
        // without any request, and non-2xx codes or network errors are only logged, never retried
        // here.
        val app = context.applicationContext
        if (fcmToken.isBlank()) return
        val deviceToken = SecurePrefs.readCredentialsToken(app) ?: return
        val apiBase = SecurePrefs.apiBase(app)
        try {
            val body = JSONObject().put("fcmToken", fcmToken).toString()
            val con = openConnection("$apiBase/api/gateway/push-token", deviceToken, "POST")
            try {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(con.outputStream, "UTF-8").use { it.write(body) }
                val code = con.responseCode
                if (code in 200..299) Log.d(TAG, "FCM token registered") else Log.d(TAG, "FCM token registration HTTP $code")
            } finally {
                con.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "FCM token registration failed: ${e.message}")
        }
    }

    private fun registerCurrentPushToken(context: Context) {
        try {
            // The token arrives asynchronously in the Task's completion callback; the registration
            // is posted to the worker so its network call does not run in that callback.
            // getInstance throwing, for example when Firebase is not set up, is caught and logged.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "FCM token fetch failed", task.exception)
                    return@addOnCompleteListener
                }
                val token = task.result
                if (!token.isNullOrBlank()) executor.execute { registerPushToken(context, token) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "FCM token fetch unavailable: ${e.message}")
        }
    }

    /**
     * POST /api/gateway/jobs/:id/status (JSON body). Returns the HTTP code (or -1
     * on transport error). A single bounded retry absorbs a transient network
     * blip; anything still failing is the caller's responsibility to queue.
     */
    private fun reportStatus(
        apiBase: String,
        deviceToken: String,
        jobId: String,
        status: String,
        error: String?,
        failureKind: String?,
        subscriptionId: String?,
        deliveryFailed: Boolean = false,
    ): Int {
        // The job id is URL-encoded so it stays one path segment, and optional fields are added
        // only when present. Example: attempt 0 gets 503, waits 1.5 s, attempt 1 gets 200 and
        // returns 200; a first 400 skips the pause but the loop still makes the second attempt,
        // and the last code is returned.
        val encodedId = URLEncoder.encode(jobId, "UTF-8")
        val body = JSONObject().put("status", status)
        if (error != null) body.put("error", error)
        if (failureKind != null) body.put("failureKind", failureKind)
        if (subscriptionId != null) body.put("subscriptionId", subscriptionId)
        if (deliveryFailed) body.put("deliveryFailed", true)

        val payload = body.toString()
        var lastCode = -1
        for (attempt in 0 until 2) {
            val con = openConnection("$apiBase/api/gateway/jobs/$encodedId/status", deviceToken, "POST")
            try {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(con.outputStream, "UTF-8").use { it.write(payload) }
                val code = con.responseCode
                lastCode = code
                if (code in 200..299) return code
                Log.w(TAG, "status report HTTP $code (attempt ${attempt + 1})")
            } catch (e: Exception) {
                Log.w(TAG, "status report failed: ${e.message} (attempt ${attempt + 1})")
                lastCode = -1
            } finally {
                con.disconnect()
            }
            // isRetryable treats -1 (transport error), 408, 429 and any 5xx as transient; an
            // interrupt during the pause is swallowed, so the second attempt still happens.
            if (attempt == 0 && isRetryable(lastCode)) {
                try {
                    Thread.sleep(1_500)
                } catch (_: InterruptedException) {
                }
            }
        }
        return lastCode
    }

    /**
     * The token argument goes straight into a Bearer header: the device token for most calls, the
     * API key for connect. Connect and read timeouts are each 12 s.
     */
    private fun openConnection(urlString: String, bearerToken: String, method: String): HttpURLConnection =
        (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = HTTP_TIMEOUT_MS
            readTimeout = HTTP_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $bearerToken")
        }

    /**
     * Reads the success stream only; every caller checks for 2xx or 200 first, since
     * HttpURLConnection's inputStream throws for error codes.
     */
    private fun readBody(con: HttpURLConnection): String =
        con.inputStream.bufferedReader().use { it.readText() }

    /** The default SMS subscription id as a String, or null when none is set. */
    private fun defaultSubscriptionId(context: Context): String? = try {
        // A static lookup not tied to the context; INVALID_SUBSCRIPTION_ID and any exception both
        // become null, which later selects the default SmsManager.
        val sub = SubscriptionManager.getDefaultSmsSubscriptionId()
        if (sub == SubscriptionManager.INVALID_SUBSCRIPTION_ID) null else sub.toString()
    } catch (e: Exception) {
        Log.w(TAG, "default subscription unavailable: ${e.message}")
        null
    }

    /**
     * Permissions block sent with heartbeat/connect: whether each runtime grant
     * is currently held, plus exact-alarm and battery-optimization state.
     */
    private fun permissionPayload(context: Context): JSONObject {
        // Below Android 13 notifications need no runtime grant, so they are reported as granted.
        // batteryOptimized carries the isIgnoringBatteryOptimizations result and falls back to
        // false on any error or missing PowerManager.
        val sms = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true
        val optimized = try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        } catch (_: Exception) {
            false
        }
        return JSONObject()
            .put("sms", sms)
            .put("notifications", notifications)
            .put("exactAlarms", ScheduleAlarmScheduler.canScheduleExact(context))
            .put("batteryOptimized", optimized)
    }

    /** Device, network and app version details sent with heartbeat/connect. */
    private fun deviceMetadata(context: Context): JSONObject {
        // Null telephony values and build fields become empty strings, so every key is always
        // present in the JSON.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER ?: "")
            .put("model", Build.MODEL ?: "")
            .put("androidVersion", Build.VERSION.RELEASE ?: "")
            .put("networkOperator", tm?.networkOperatorName ?: "")
            .put("networkCountry", tm?.networkCountryIso ?: "")
            .put("locale", Locale.getDefault().toString())
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("appVersionCode", BuildConfig.VERSION_CODE)
    }

    // --- SMS send ---

    private fun hasSmsPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Messages are cut to 200 characters. A SecurityException, or any message containing
     * getGroupIdLevel1, is replaced by a fixed instruction text, and a null message becomes Native
     * send failed.
     */
    private fun sendErrorMessage(exception: Exception): String {
        val raw = exception.message?.take(200)
        if (exception is SecurityException ||
            raw?.contains("getGroupIdLevel1") == true
        ) {
            return "Android blocked the SMS while preparing it. Update OpenSMS and retry."
        }
        return raw ?: "Native send failed"
    }

    /**
     * Blocks the worker until every part's sent broadcast arrives or 30 s pass. All parts OK
     * returns normally; any non-OK part throws a confirmed SmsSendException carrying the count and
     * the last failure's description; a timeout throws ambiguous with every part counted as
     * failed.
     */
    private fun sendSms(context: Context, jobId: String, to: String, message: String, subscriptionId: String?) {
        val manager = resolveSmsManager(context, subscriptionId)
            ?: throw IllegalStateException("SmsManager is not available on this device")

        val parts = SmsSegmenter.split(message)
        Log.d(TAG, "sending SMS (${parts.size} part(s)) on SIM ${subscriptionId ?: "default"}")

        // One count per part, so 3 parts need 3 matching callbacks; callbacks for another job
        // never count down.
        val latch = CountDownLatch(parts.size)
        var failedParts = 0
        var failureMessage = "SMS failed to send"

        // Register BEFORE sending so no fast callback is missed. Callbacks are
        // matched by jobId so a stale or foreign sent-intent can never resolve
        // this job.
        val receiver = object : BroadcastReceiver() {
            // Registered without a handler, so this runs on the main thread while the worker
            // waits; the counters it changes are read after await returns.
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val cbJobId = intent?.getStringExtra("jobId")
                if (cbJobId != jobId) {
                    Log.d(TAG, "ignoring sent intent without matching job (current $jobId)")
                    return
                }
                Log.d(TAG, "sent intent for $jobId: code=$resultCode")
                if (resultCode != Activity.RESULT_OK) {
                    failedParts++
                    failureMessage = describeSmsFailure(resultCode, intent)
                }
                latch.countDown()
            }
        }
        registerSentReceiver(context, receiver)

        try {
            // With a single part the original message is sent rather than parts[0]; delivery
            // intents are null, so only the sent result is tracked.
            if (parts.size > 1) {
                val sentIntents = ArrayList<PendingIntent>(parts.size)
                repeat(parts.size) {
                    sentIntents.add(sentPendingIntent(context, jobId, sentRequestCode.getAndIncrement()))
                }
                manager.sendMultipartTextMessage(to, null, parts, sentIntents, null)
            } else {
                manager.sendTextMessage(to, null, message, sentPendingIntent(context, jobId, sentRequestCode.getAndIncrement()), null)
            }

            try {
                if (!latch.await(SMS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw SmsSendException("SMS send timed out", parts.size, parts.size, "ambiguous")
                }
                if (failedParts > 0) {
                    throw SmsSendException(failureMessage, parts.size, failedParts, "confirmed")
                }
            } catch (e: SmsSendException) {
                // Send exceptions built above pass through unchanged so the catch below does not
                // rewrap them.
                throw e
            } catch (e: Exception) {
                // An interruption or any other error while waiting becomes an ambiguous failure
                // with zero failed parts, since the radio outcome is unknown.
                throw SmsSendException(sendErrorMessage(e), parts.size, 0, "ambiguous")
            }
        } finally {
            try {
                // Unregistering in finally covers success, failure and exceptions thrown by the
                // send call itself; IllegalArgumentException for a receiver that is not registered
                // is ignored.
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {}
        }
    }

    /**
     * An errorCode extra that is absent or -1 adds nothing; any other value is appended, so
     * errorCode 42 adds (radio code 42) to the generic, modem, network and fallback texts.
     */
    private fun describeSmsFailure(resultCode: Int, intent: Intent?): String {
        val detail = intent?.getIntExtra("errorCode", -1)?.takeIf { it != -1 }?.let { " (radio code $it)" } ?: ""
        return when (resultCode) {
            SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
                "SMS failed on the phone. Common causes: no SMS balance, weak signal, or carrier blocked it$detail"
            SmsManager.RESULT_ERROR_RADIO_OFF ->
                "Mobile radio is off (airplane mode). Turn cellular back on and retry."
            SmsManager.RESULT_ERROR_NULL_PDU ->
                "Message could not be sent: invalid format or carrier issue."
            SmsManager.RESULT_ERROR_NO_SERVICE ->
                "No cellular service. Check signal and retry."
            SmsManager.RESULT_ERROR_LIMIT_EXCEEDED ->
                "Device or carrier send limit reached. Wait a few minutes or lower the send rate."
            // Short code not allowed / never allowed.
            7, 8 ->
                "This phone is not allowed to text this short code. Check Premium SMS access in Android settings."
            // Radio interface (RIL) modem, network and internal errors.
            111 ->
                "The phone's modem could not send the SMS (modem error 111). Restart the phone and retry.$detail"
            112 ->
                "The mobile network rejected the SMS (network error 112). Check signal, SIM balance and carrier SMS service, then retry.$detail"
            113 ->
                "The phone's radio hit an internal error (code 113). Restart the phone and retry.$detail"
            else ->
                "SMS failed (Android result code $resultCode). Check signal and SIM balance; if it repeats, contact support with this code.$detail"
        }
    }

    /** Pick the SmsManager for a chosen SIM; fall back to the system default. */
    private fun resolveSmsManager(context: Context, subscriptionId: String?): SmsManager? {
        // A non-numeric or negative subscription id, a null result or an exception for the chosen
        // SIM all fall back to the default manager. The result is null only when getSystemService
        // returns none on Android 12 and later, which sendSms turns into an IllegalStateException.
        val subId = subscriptionId?.toIntOrNull()
        if (subId != null && subId >= 0) {
            try {
                val subManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(SmsManager::class.java)?.createForSubscriptionId(subId)
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getSmsManagerForSubscriptionId(subId)
                }
                if (subManager != null) return subManager
            } catch (e: Exception) {
                Log.w(TAG, "subscription SmsManager unavailable: ${e.message}")
            }
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
    }

    /** Per-request sent PendingIntent, tagged with the job id. */
    private fun sentPendingIntent(context: Context, jobId: String, requestCode: Int): PendingIntent {
        // The package is set so the broadcast stays inside this app and reaches the not-exported
        // receiver; Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE. Each
        // call has its own request code, so FLAG_UPDATE_CURRENT never overwrites another part's
        // intent.
        val intent = Intent(SENT_ACTION)
            .setPackage(context.packageName)
            .putExtra("jobId", jobId)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    /**
     * ContextCompat applies the not-exported flag in a way that works across Android versions.
     */
    private fun registerSentReceiver(context: Context, receiver: BroadcastReceiver) {
        val filter = IntentFilter(SENT_ACTION)
        // The sent PendingIntents are created by this app, so their broadcasts
        // reach a receiver that is not exported to other apps.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    // --- Offline report queue ---

    private fun isRetryable(code: Int): Boolean =
        code == -1 || code == 408 || code == 429 || code >= 500

    /** A report stays queued on a retryable code or a rejected token (401/403), to be retried after a re-pair. */
    private fun staysQueued(code: Int): Boolean = isRetryable(code) || code == 401 || code == 403

    /**
     * Re-report every queued entry that has a final status, keeping those that
     * still fail with a retryable code. Entries without a status (claimed but
     * never finished) are kept until they are older than [IN_FLIGHT_MAX_AGE_MS].
     */
    private fun flushPendingReports(context: Context, apiBase: String, deviceToken: String) {
        // Final-status entries are reported in queue order with up to two attempts each, and the
        // whole queue is rewritten once at the end. An entry is dropped once the server answers
        // with any non-retryable code, 2xx and 4xx alike, but for 401 and 403: a rejected token
        // keeps it for the pass after a re-pair. Example: an unfinished entry claimed 25 hours ago
        // exceeds 86_400_000 ms and is dropped without reporting, while one claimed 2 hours ago
        // stays.
        val pending = loadPendingReports(context)
        if (pending.isEmpty()) return

        val now = System.currentTimeMillis()
        val remaining = ArrayList<JSONObject>()

        pending.forEach { report ->
            val id = report.optString("id")
            val status = report.optString("status")
            if (status.isNullOrBlank()) {
                // Claimed but never finished, measured from the claim moment.
                // Rows without claimedAt are always kept.
                val claimedAt = report.optLong("claimedAt", 0L)
                if (claimedAt == 0L || now - claimedAt < IN_FLIGHT_MAX_AGE_MS) {
                    remaining.add(report)
                }
                return@forEach
            }
            val error = report.optString("error").takeIf { it.isNotBlank() }
            val failureKind = report.optString("failureKind").takeIf { it.isNotBlank() }
            val subId = report.optString("subscriptionId").takeIf { it.isNotBlank() }
            val deliveryFailed = report.optBoolean("deliveryFailed", false)
            val code = reportStatus(apiBase, deviceToken, id, status, error, failureKind, subId, deliveryFailed)
            if (staysQueued(code)) {
                remaining.add(report)
            } else {
                Log.d(TAG, "in-flight report $id resolved (HTTP $code)")
            }
        }

        // Saved once after the loop, so a crash mid-flush leaves the full old queue to be replayed
        // next time.
        savePendingReports(context, remaining)
    }

    /** Record (or refresh) the in-flight entry for a freshly claimed job. */
    private fun upsertInFlight(context: Context, id: String, to: String, message: String) {
        // Any existing entry with the same id is removed before appending, so the queue holds at
        // most one entry per job and claimedAt restarts at this claim; the entry has no status,
        // which flushPendingReports reads as still in flight.
        val remaining = loadPendingReports(context).filter { it.optString("id") != id }.toMutableList()
        val entry = JSONObject()
            .put("id", id)
            .put("to", to)
            .put("message", message)
            .put("claimedAt", System.currentTimeMillis())
        remaining.add(entry)
        savePendingReports(context, remaining)
    }

    /** Stamp a final status onto the in-flight entry so a later pass can re-report it. */
    private fun markInFlight(
        context: Context,
        id: String,
        status: String,
        error: String?,
        failureKind: String? = null,
        subscriptionId: String? = null,
        deliveryFailed: Boolean = false,
    ) {
        val all = loadPendingReports(context)
        // If the entry is gone, for example because the queue was cleared in between, a fresh one
        // holding only the id is created so the final status is still recorded; fields already on
        // an entry are kept when the new values are null.
        val entry = all.firstOrNull { it.optString("id") == id } ?: JSONObject().put("id", id)
        entry.put("status", status)
        if (error != null) entry.put("error", error)
        if (failureKind != null) entry.put("failureKind", failureKind)
        if (subscriptionId != null) entry.put("subscriptionId", subscriptionId)
        if (deliveryFailed) entry.put("deliveryFailed", true)
        // The updated entry moves to the end of the queue, which changes the order a flush replays
        // in.
        val remaining = all.filter { it.optString("id") != id }.toMutableList()
        remaining.add(entry)
        savePendingReports(context, remaining)
    }

    /** Drop the in-flight entry once its status is at the server. */
    private fun removeInFlight(context: Context, id: String) {
        // Filtering by id removes every entry for that job; with no match the queue is rewritten
        // unchanged.
        val remaining = loadPendingReports(context).filter { it.optString("id") != id }
        savePendingReports(context, remaining)
    }

    /**
     * Report a job immediately and drop its in-flight entry, unless the failure
     * is retryable — then the stored entry stays for a later flush.
     */
    private fun reportAndSettle(
        context: Context,
        apiBase: String,
        deviceToken: String,
        id: String,
        status: String,
        error: String?,
        failureKind: String?,
        subscriptionId: String?,
        deliveryFailed: Boolean = false,
    ) {
        // Codes -1, 401, 403, 408, 429 and 5xx leave the entry queued with its final status, and
        // the next pass's flush retries it before claiming new work.
        val code = reportStatus(apiBase, deviceToken, id, status, error, failureKind, subscriptionId, deliveryFailed)
        // Settled when delivered (2xx), already-final at the server (404), or not
        // retryable (permanent client error); a rejected token (401/403) is not permanent.
        if (!staysQueued(code)) {
            removeInFlight(context, id)
        } else {
            Log.w(TAG, "report for $id queued (HTTP $code)")
        }
    }

    /**
     * Returns a fresh mutable list on each call. A missing key, unparseable JSON or a non-object
     * element all give an empty list, and the next save then replaces the stored value.
     */
    private fun loadPendingReports(context: Context): MutableList<JSONObject> {
        val raw = SecurePrefs.read(context, SecurePrefs.PENDING_REPORTS_KEY) ?: return mutableListOf()
        return try {
            val array = JSONArray(raw)
            val copy = ArrayList<JSONObject>(array.length())
            for (i in 0 until array.length()) copy.add(array.getJSONObject(i))
            copy
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * Always writes the full array, so an empty list stores an empty JSON array rather than
     * removing the key.
     */
    private fun savePendingReports(context: Context, reports: List<JSONObject>) {
        val array = JSONArray()
        reports.forEach { array.put(it) }
        SecurePrefs.write(context, SecurePrefs.PENDING_REPORTS_KEY, array.toString())
    }

    // --- Notifications / status ---

    private fun updateServiceNotification(context: Context, text: String) {
        GatewayService.updateStatus(context, text)
    }

    /**
     * Hour and minute from the device clock, shown in the notification after a check that found no
     * job.
     */
    private fun timeNow(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    /**
     * Builds one snapshot and hands the same object to every listener; a failing listener does not
     * stop the others.
     */
    private fun notifyStatus(context: Context) {
        val status = statusSnapshot(context)
        listeners.forEach {
            try {
                it.onStatus(status)
            } catch (e: Exception) {
                Log.w(TAG, "status listener failed: ${e.message}")
            }
        }
    }

    /**
     * Called only after credentials are cleared and the engine has stopped, so listeners can send
     * the user back to pairing.
     */
    private fun notifyAuthFailure(code: Int, message: String?) {
        listeners.forEach {
            try {
                it.onAuthFailure(code, message)
            } catch (e: Exception) {
                Log.w(TAG, "auth listener failed: ${e.message}")
            }
        }
    }

    // --- Types ---

    private data class WakeJob(val id: String, val to: String, val message: String)

    /**
     * Carries the HTTP status so handleAuthFailure can pass it on to listeners; only 401 and 403
     * responses create it.
     */
    private class AuthFailure(val code: Int, message: String?) : Exception(message)

    /**
     * sendSms always sets failureKind: confirmed when callbacks reported failed parts, ambiguous
     * on a timeout or an error while waiting.
     */
    private class SmsSendException(
        message: String,
        val totalParts: Int,
        val failedParts: Int,
        val failureKind: String? = null,
    ) : Exception(message)

    /**
     * Used for both the connect and the read timeout of every request.
     */
    private const val HTTP_TIMEOUT_MS = 12_000
    // How long to wait for the sent callbacks before the send counts as
    // ambiguous, so a stalled radio cannot wedge the one-job-at-a-time queue.
    private const val SMS_TIMEOUT_SECONDS = 30L
    /**
     * Private action for sent-result broadcasts; sentPendingIntent and registerSentReceiver must
     * use the same value for callbacks to arrive.
     */
    private const val SENT_ACTION = "com.syrador.app.SMS_SENT_GATEWAY"

    // Upper bound on the work wake lock so a stuck pass cannot hold it forever.
    private const val WORK_WAKE_LOCK_TIMEOUT_MS = 120_000L
    /**
     * Longest time reconcileOnceBlocking blocks its caller waiting for a running pass before it
     * gives up.
     */
    private const val PROCESS_LOCK_TIMEOUT_MS = 20_000L

    // Claimed-but-unfinished entries older than this (from their claim) are
    // dropped from the queue.
    private const val IN_FLIGHT_MAX_AGE_MS = 24L * 60 * 60 * 1_000
}
