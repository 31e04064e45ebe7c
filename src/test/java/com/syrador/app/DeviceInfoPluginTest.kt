/*
 * Checks that the DeviceInfo plugin builds its device name from the shadowed Build manufacturer
 * and model, and that it reports the android platform and the app version.
 */
package com.syrador.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceInfoPluginTest {
    @Test
    fun nameJoinsManufacturerAndModel() {
        // The Build values are set before the plugin is asked, so its answer reflects them.
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("X1")
        val info = Web(Host.launch()).ask("DeviceInfo", "getDeviceInfo")
        assertEquals("Acme X1", info.getString("name"))
        assertEquals("android", info.getString("platform"))
        assertEquals("3.3.4", info.getString("appVersion"))
    }
}
