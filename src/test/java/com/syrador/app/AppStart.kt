package com.syrador.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric and prints what came up: `mvn -q test -Dtest=AppStart`. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val bridge = Host.launch().bridge
        println("MainActivity up; the bridge loaded ${shadowOf(bridge.webView).lastLoadedUrl}")
        for (id in listOf("Sms", "SecureStore", "DeviceInfo", "Fcm", "Gateway")) println("plugin $id: ${bridge.getPlugin(id)?.instance?.javaClass?.name}")
    }
}
