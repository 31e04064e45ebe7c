/*
 * Checks the SecureStore plugin's set, get and remove round trip. It also checks that the gateway
 * credentials and API-base keys written through the plugin are what SecurePrefs reads, and that
 * blank or missing arguments come back as errors.
 */
package com.syrador.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStorePluginTest {
    private val web = Web(Host.launch())

    @Test
    fun setGetRemove() {
        web.ask("SecureStore", "set", """{"key":"k","value":"v1"}""")
        assertEquals("v1", web.ask("SecureStore", "get", """{"key":"k"}""").getString("value"))
        web.ask("SecureStore", "remove", """{"key":"k"}""")
        // After removal, get answers without a value field.
        assertFalse(web.ask("SecureStore", "get", """{"key":"k"}""").has("value"))
    }

    @Test
    fun credentialsAndApiBaseReachSecurePrefs() {
        assertFalse(SecurePrefs.hasCredentials(Host.app))
        // The credentials are stored as a JSON string under this key, and SecurePrefs reads
        // deviceId from it.
        web.ask("SecureStore", "set", """{"key":"opensms.gateway.credentials","value":"{\"deviceId\":\"d1\",\"deviceToken\":\"t1\"}"}""")
        web.ask("SecureStore", "set", """{"key":"opensms.gateway.apiBase","value":"http://127.0.0.1:1"}""")
        assertTrue(SecurePrefs.hasCredentials(Host.app))
        assertEquals("d1", SecurePrefs.readDeviceId(Host.app))
        assertEquals("http://127.0.0.1:1", SecurePrefs.apiBase(Host.app))
    }

    @Test
    fun rejectsBlankKeyOrMissingValue() {
        // A key of only spaces counts as blank, and validation failures come back in the answer's
        // error field.
        assertEquals("key and value are required", web.ask("SecureStore", "set", """{"key":" ","value":"v"}""").getString("error"))
        assertEquals("key and value are required", web.ask("SecureStore", "set", """{"key":"k"}""").getString("error"))
        assertEquals("key is required", web.ask("SecureStore", "get", """{"key":""}""").getString("error"))
        // None of the rejected calls wrote anything under k.
        assertNull(SecurePrefs.read(Host.app, "k"))
    }
}
