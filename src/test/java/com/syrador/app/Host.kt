package com.syrador.app

import android.app.Service
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.startup.InitializationProvider
import com.syrador.app.host.AndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/**
 * Android's part under Robolectric: the WebView package, the device keystore, the androidx.startup
 * provider that starts WorkManager, the services that the app starts and stops, and MainActivity's
 * launch.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    fun boot() {
        services.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
        app.applicationInfo.processName = app.packageName
        AndroidKeyStore.install()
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
}
