package com.syrador.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID
import org.json.JSONObject

/**
 * Encrypted key/value store for all gateway state: long-lived credentials,
 * the configurable API base, the install identifier, the schedule-alarm
 * fire time, and the unsent-reports queue.
 *
 * Backed by EncryptedSharedPreferences (AndroidX Security), which keeps an
 * AES key in the Android Keystore and transparently encrypts both the
 * file's keys and values — so the bearer token never touches plain storage.
 *
 * All access goes through this one object so the rest of the codebase never
 * deals with the encryption library directly.
 */
object SecurePrefs {
  private const val TAG = "OpenSMS"
  const val FILE_NAME = "opensms_secure_store"

  const val CREDENTIALS_KEY = "opensms.gateway.credentials"
  const val API_BASE_KEY = "opensms.gateway.apiBase"
  const val CLIENT_ID_KEY = "opensms.gateway.clientId"
  const val NEXT_SCHEDULE_AT_KEY = "opensms.gateway.nextScheduleAt"
  const val PENDING_REPORTS_KEY = "opensms.gateway.pendingReports"

  // Default API host, used when no API base has been stored.
  const val DEFAULT_API_BASE = "https://gateway.example"

  fun prefs(context: Context): SharedPreferences {
    // The Keystore alias is created once and returned on later calls. The preferences themselves
    // are reopened on every access.
    val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
      FILE_NAME,
      masterKeyAlias,
      context.applicationContext,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  }

  // Both read() and write()/remove() tolerate an EncryptedSharedPreferences failure (e.g. a Keystore
  // glitch): read() returns null — the same value as "no such key", which callers already handle —
  // and write()/remove() drop the operation, so a transient storage problem never throws to callers.
  fun read(context: Context, key: String): String? {
    return try {
      prefs(context).getString(key, null)
    } catch (e: Exception) {
      Log.w(TAG, "secure read failed: ${e.message}")
      null
    }
  }

  fun write(context: Context, key: String, value: String) {
    try {
      // apply() commits to disk asynchronously, so a disk failure after this point is not reported
      // here.
      prefs(context).edit().putString(key, value).apply()
    } catch (e: Exception) {
      Log.w(TAG, "secure write failed: ${e.message}")
    }
  }

  fun remove(context: Context, key: String) {
    try {
      prefs(context).edit().remove(key).apply()
    } catch (e: Exception) {
      Log.w(TAG, "secure remove failed: ${e.message}")
    }
  }

  // --- Credentials -------------------------------------------------------

  fun hasCredentials(context: Context): Boolean = readCredentialsToken(context) != null

  fun readCredentialsToken(context: Context): String? {
    // Credentials are one JSON object under a single key. Malformed JSON is logged and treated as
    // absent.
    val raw = read(context, CREDENTIALS_KEY) ?: return null
    return try {
      // optString yields "" for a missing field, and ifBlank maps that and whitespace-only tokens
      // to null. hasCredentials is therefore false for them.
      JSONObject(raw).optString("deviceToken").ifBlank { null }
    } catch (e: Exception) {
      Log.w(TAG, "could not parse credentials")
      null
    }
  }

  /** The registered device's id, or null if unset. */
  fun readDeviceId(context: Context): String? {
    val raw = read(context, CREDENTIALS_KEY) ?: return null
    return try {
      JSONObject(raw).optString("deviceId").ifBlank { null }
    } catch (e: Exception) {
      null
    }
  }

  /** The device name the user set at registration. Returns null if unset. */
  fun readDeviceName(context: Context): String? {
    val raw = read(context, CREDENTIALS_KEY) ?: return null
    return try {
      JSONObject(raw).optString("deviceName").ifBlank { null }
    } catch (e: Exception) {
      null
    }
  }

  /** The stored API key. Returns null when no API key has been set. */
  fun readCredentialsApiKey(context: Context): String? {
    val raw = read(context, CREDENTIALS_KEY) ?: return null
    return try {
      JSONObject(raw).optString("apiKey").ifBlank { null }
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Persists the device credentials as one JSON object. `deviceName` and
   * `apiKey` are optional and only stored when non-blank.
   */
  fun writeCredentials(
    context: Context,
    deviceId: String,
    deviceToken: String,
    deviceName: String?,
    apiKey: String?,
  ) {
    // deviceId and deviceToken are always written, even when blank. A blank token still reads back
    // as null.
    val obj = JSONObject()
      .put("deviceId", deviceId)
      .put("deviceToken", deviceToken)
    if (!deviceName.isNullOrBlank()) obj.put("deviceName", deviceName)
    if (!apiKey.isNullOrBlank()) obj.put("apiKey", apiKey)
    // The whole object is replaced, so fields omitted here read back as null afterwards.
    write(context, CREDENTIALS_KEY, obj.toString())
  }

  // --- API base -----------------------------------------------------------

  fun apiBase(context: Context): String {
    // A stored blank value falls back to DEFAULT_API_BASE, as if nothing were stored.
    return read(context, API_BASE_KEY)?.takeIf { it.isNotBlank() } ?: DEFAULT_API_BASE
  }

  // --- Install identifier --------------------------------------------------

  /**
   * A stable per-install identifier, generated once and persisted in the
   * encrypted store, so the same install always reports the same clientId.
   */
  fun clientId(context: Context): String {
    val existing = read(context, CLIENT_ID_KEY)?.trim()
    if (!existing.isNullOrBlank()) return existing
    val generated = UUID.randomUUID().toString()
    // write() swallows storage errors. If this write fails, the id is not kept and the next call
    // generates a different one.
    write(context, CLIENT_ID_KEY, generated)
    return generated
  }

  // --- Schedule alarm -----------------------------------------------------

  fun nextScheduleAt(context: Context): Long? {
    // A value that is not a valid Long reads as null, the same as no scheduled time.
    return read(context, NEXT_SCHEDULE_AT_KEY)?.toLongOrNull()
  }

  fun writeNextScheduleAt(context: Context, epochMs: Long?) {
    if (epochMs == null) {
      // Null removes the key instead of storing a placeholder.
      remove(context, NEXT_SCHEDULE_AT_KEY)
    } else {
      write(context, NEXT_SCHEDULE_AT_KEY, epochMs.toString())
    }
  }

  // --- Clear (unregister) -------------------------------------------------

  fun clearCredentials(context: Context) {
    // Only the credentials are removed; the client id, API base, schedule time and pending reports
    // stay.
    remove(context, CREDENTIALS_KEY)
  }
}
