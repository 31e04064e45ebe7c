package com.syrador.app

import android.Manifest
import com.syrador.app.host.GatewayServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithPluginsAndTracksForeground() {
        val activity = Host.launch()
        for (id in listOf("Sms", "SecureStore", "DeviceInfo", "Fcm", "Gateway")) assertNotNull(id, activity.bridge.getPlugin(id))
        assertEquals("https://localhost", shadowOf(activity.bridge.webView).lastLoadedUrl)
        assertTrue(AppState.isForeground())
        activity.onPause()
        assertFalse(AppState.isForeground())

        // use closes the server at the end; the service is stopped first, so nothing keeps talking
        // to a closed server.
        GatewayServer("api-key").use { server ->
            Web(activity).pair(server)
            shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
            activity.onResume()
            assertTrue(AppState.isForeground())
            Host.await { Host.service(GatewayService::class.java) != null }
            GatewayService.stop(activity)
            Host.idle()
        }
    }
}
