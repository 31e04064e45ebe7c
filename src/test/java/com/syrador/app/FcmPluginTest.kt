/*
 * Checks that the Fcm plugin passes through the Play Services availability check and keeps one
 * token across calls until deleteToken.
 */
package com.syrador.app

import com.google.android.gms.common.GoogleApiAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FcmPluginTest {
    private val web = Web(Host.launch())

    @Test
    fun isSupportedFollowsPlayServicesCheck() {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Host.app)
        val answer = web.ask("Fcm", "isSupported")
        // The status code comes through unchanged, and supported is true only when it is 0,
        // ConnectionResult.SUCCESS.
        assertEquals(status, answer.getInt("status"))
        assertEquals(status == 0, answer.getBoolean("supported"))
    }

    @Test
    fun tokenIsKeptUntilDeleted() {
        val first = web.ask("Fcm", "getToken").getString("token")
        assertEquals(first, web.ask("Fcm", "getToken").getString("token"))
        web.ask("Fcm", "deleteToken")
        // After deleteToken, getToken must produce a different token.
        assertNotEquals(first, web.ask("Fcm", "getToken").getString("token"))
    }
}
