package com.syrador.app

import android.app.Service
import android.content.pm.PackageInfo
import android.os.Looper
import android.telephony.SmsManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.syrador.app.host.AndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/**
 * Android's part under Robolectric: a new process for each test, the WebView package, the device
 * keystore, the androidx.startup provider that starts WorkManager, the services that the app starts
 * and stops, the radio's sent results, and MainActivity's launch.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    fun boot() {
        services.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
        app.applicationInfo.processName = app.packageName
        AndroidKeyStore.install()
        // The installer grants the app's own signature permission (ContextCompat's, below Android 13).
        shadowOf(app).grantPermissions("${app.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")
        // A new process: Robolectric keeps statics between tests, so the engine and WorkManager
        // that an earlier test in this JVM left are stopped and dropped.
        GatewayEngine.stop(app)
        WorkManagerImpl.getInstance()?.cancelAllWork()
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.syrador.app.androidx-startup")
    }

    fun launch(): MainActivity {
        boot()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper's due tasks, and starts and stops the services the app asked for. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            looper.idle()
            val shadow = shadowOf(app)
            var moved = false
            while (true) {
                val intent = shadow.nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
                    .withIntent(intent).startCommand(0, 1)
                moved = true
            }
            while (true) {
                val intent = shadow.nextStoppedService ?: break
                services.remove(intent.component!!.className)?.destroy()
                moved = true
            }
            services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        } while (moved || !looper.isIdle)
    }

    fun service(type: Class<out Service>): Service? = services[type.name]?.get()

    /** The system destroys a running service, as when it reclaims memory. */
    fun kill(type: Class<out Service>) = services.remove(type.name)?.destroy()

    /** Runs the host until [until] holds, failing after 20 seconds. */
    fun await(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (until()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Waits for the next SMS the app sends and fires its sent intent with [code], as the radio does. */
    fun radioSends(code: Int): String {
        val radio = shadowOf(app.getSystemService(SmsManager::class.java))
        await { radio.lastSentTextMessageParams != null }
        val sms = radio.lastSentTextMessageParams
        radio.clearLastSentTextMessageParams()
        sms.sentIntent.send(app, code, null)
        return sms.text
    }
}
