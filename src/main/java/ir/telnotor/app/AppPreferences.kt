/*
 * Keeps the app's settings in one private SharedPreferences file as getter/setter pairs, with
 * getters falling back to built-in defaults when a key is missing. init must run before any other
 * member, because prefs is lateinit and using it earlier throws. Setters write with apply, so they
 * return at once and save in the background, and several clean their input before saving.
 */
package ir.telnotor.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object AppPreferences {
    private const val PREF = "telnotor_app"
    private lateinit var prefs: SharedPreferences

    /**
     * Uses the application context so the preferences don't hold on to an Activity.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A device ID is created only when none is stored, so it stays the same on later launches.
        if (deviceUuid().isBlank()) {
            prefs.edit().putString("device_uuid", UUID.randomUUID().toString()).apply()
        }
    }

    fun deviceUuid(): String = prefs.getString("device_uuid", "") ?: ""

    fun siteUrl(): String = prefs.getString("site_url", "https://parts-shop.example") ?: "https://parts-shop.example"

    fun setSiteUrl(url: String) {
        prefs.edit().putString("site_url", url.trim().trimEnd('/')).apply()
    }

    /**
     * With nothing stored, this returns the token built into the app.
     */
    fun uaToken(): String = prefs.getString("ua_token", BuildConfig.UA_TOKEN) ?: BuildConfig.UA_TOKEN

    fun setUaToken(token: String) {
        prefs.edit().putString("ua_token", token).apply()
    }

    fun configJson(): String = prefs.getString("config_json", "") ?: ""

    fun setConfigJson(json: String) {
        prefs.edit().putString("config_json", json).apply()
    }

    fun configFetchedAt(): Long = prefs.getLong("config_fetched_at", 0L)

    fun setConfigFetchedAt(ts: Long) {
        prefs.edit().putLong("config_fetched_at", ts).apply()
    }

    /**
     * Each flag is stored as "feature_" plus its key, and a flag never set counts as enabled.
     */
    fun feature(key: String, default: Boolean = true): Boolean = prefs.getBoolean("feature_$key", default)

    fun setFeature(key: String, enabled: Boolean) {
        prefs.edit().putBoolean("feature_$key", enabled).apply()
    }

    fun offlineHtml(): String = prefs.getString("offline_html", "") ?: ""

    fun setOfflineHtml(html: String) {
        prefs.edit().putString("offline_html", html).apply()
    }

    fun cacheSec(): Int = prefs.getInt("cache_sec", 60)

    fun setCacheSec(sec: Int) {
        // Limits the value to 0–3600, so 5000 is saved as 3600 and -5 as 0.
        prefs.edit().putInt("cache_sec", sec.coerceIn(0, 3600)).apply()
    }

    fun splashImageUrl(): String = prefs.getString("splash_image_url", "") ?: ""

    fun setSplashImageUrl(url: String) {
        prefs.edit().putString("splash_image_url", url.trim()).apply()
    }

    fun splashBg(): String = prefs.getString("splash_bg", "#000000") ?: "#000000"

    fun setSplashBg(color: String) {
        // Blank input is saved as "#000000", never as an empty string.
        prefs.edit().putString("splash_bg", color.trim().ifBlank { "#000000" }).apply()
    }

    fun systemBarColor(): String = prefs.getString("system_bar_color", "#000000") ?: "#000000"

    fun setSystemBarColor(color: String) {
        prefs.edit().putString("system_bar_color", color.trim().ifBlank { "#000000" }).apply()
    }

    fun apkUrl(): String = prefs.getString("apk_url", "") ?: ""

    fun setApkUrl(url: String) {
        prefs.edit().putString("apk_url", url.trim()).apply()
    }

    fun minVersion(): String = prefs.getString("min_version", "1.0.0") ?: "1.0.0"

    fun setMinVersion(version: String) {
        prefs.edit().putString("min_version", version.trim().ifBlank { "1.0.0" }).apply()
    }

    /**
     * Returns 0 until an ID has been stored.
     */
    fun lastPushMsgId(): Long = prefs.getLong("last_push_msg_id", 0L)

    fun setLastPushMsgId(id: Long) {
        prefs.edit().putLong("last_push_msg_id", id).apply()
    }

    fun linkedUserId(): Long = prefs.getLong("linked_user_id", 0L)

    fun setLinkedUserId(id: Long) {
        prefs.edit().putLong("linked_user_id", id).apply()
    }
}
