/*
 * Exposes methods to page JavaScript through a WebView interface. getDeviceInfo returns app and
 * device identifiers as a JSON string. Page messages are forwarded to onEvent, and any positive
 * user id they carry is stored in AppPreferences.
 */
package ir.telnotor.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * پل وب↔اپ
 */
@Suppress("unused")
class WebAppJsBridge(
    private val onEvent: (type: String, payload: JSONObject) -> Unit = { _, _ -> },
) {
    @JavascriptInterface
    fun getDeviceInfo(): String = JSONObject().apply {
        put("platform", "android")
        put("app", "TelnoTorApp")
        put("version", BuildConfig.VERSION_NAME)
        put("versionCode", BuildConfig.VERSION_CODE)
        put("deviceUuid", AppPreferences.deviceUuid())
        put("package", BuildConfig.APPLICATION_ID)
    }.toString()

    @JavascriptInterface
    fun postMessage(payload: String) {
        // Malformed JSON or an exception thrown by onEvent is swallowed silently. A link_user
        // message whose user_id is missing or not positive is still forwarded but not stored.
        runCatching {
            val json = JSONObject(payload)
            val type = json.optString("type", "message")
            if (type == "link_user") {
                val uid = json.optLong("user_id", 0L)
                if (uid > 0) AppPreferences.setLinkedUserId(uid)
            }
            onEvent(type, json)
        }
    }

    @JavascriptInterface
    fun linkUser(userId: Long) {
        if (userId > 0) AppPreferences.setLinkedUserId(userId)
    }
}
