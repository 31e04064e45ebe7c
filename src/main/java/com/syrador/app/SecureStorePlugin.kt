/*
 * Exposes a Capacitor plugin named SecureStore whose set, get and remove calls store, read and
 * delete string secrets in an encrypted SharedPreferences file. Each method checks its arguments,
 * opens the store through prefs(), does one operation, then resolves the call. Errors are logged
 * under TAG and returned as rejections carrying the exception message.
 */
package com.syrador.app

import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Bridges the TypeScript layer onto EncryptedSharedPreferences so secrets
 * live in an AndroidKeyStore-backed encrypted store.
 */
@CapacitorPlugin(name = "SecureStore")
class SecureStorePlugin : Plugin() {

    companion object {
        private const val TAG = "OpenSMS"
        private const val FILE_NAME = "opensms_secure_store"
    }

    private fun prefs(): SharedPreferences {
        // getOrCreate reuses the Keystore key under this spec's alias, creating it on first use,
        // so every call opens the same store.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // Keys use deterministic AES256_SIV so a given name always finds its entry; values use
        // AES256_GCM.
        return EncryptedSharedPreferences.create(
            FILE_NAME,
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    @PluginMethod
    fun set(call: PluginCall) {
        val key = call.getString("key")
        val value = call.getString("value")
        // A blank key is rejected, but an empty-string value is accepted.
        if (key.isNullOrBlank() || value == null) {
            call.reject("key and value are required")
            return
        }
        try {
            // apply() updates memory at once and writes to disk in the background, so the call
            // resolves before the write is durable.
            prefs().edit().putString(key, value).apply()
            call.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "SecureStore.set failed", e)
            call.reject("Failed to store secret: ${e.message}", e)
        }
    }

    @PluginMethod
    fun get(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrBlank()) {
            call.reject("key is required")
            return
        }
        try {
            val value = prefs().getString(key, null)
            val result = JSObject()
            // A missing key resolves with an empty object, so callers test for an absent value
            // property.
            if (value != null) result.put("value", value)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "SecureStore.get failed", e)
            call.reject("Failed to read secret: ${e.message}", e)
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrBlank()) {
            call.reject("key is required")
            return
        }
        try {
            // Removing a key that does not exist still resolves.
            prefs().edit().remove(key).apply()
            call.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "SecureStore.remove failed", e)
            call.reject("Failed to remove secret: ${e.message}", e)
        }
    }
}
