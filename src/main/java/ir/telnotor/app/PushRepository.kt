package ir.telnotor.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Registers the device and polls push messages from the site's push API. */
object PushRepository {
    /**
     * Getter forwarding to AppPreferences, which holds the device UUID and the last delivered
     * message id that register, poll and markDelivered all read or write.
     */
    private val prefs get() = AppPreferences

    /**
     * Push counts as enabled only when pushReady, the push section's enabled flag and
     * allowNotifications are all true. A blank channel falls back to "telnotor". A blank api falls
     * back to siteUrl with trailing slashes trimmed plus the push script path, so a site URL
     * ending in '/' does not produce a double slash.
     */
    fun endpointsFromConfig(cfg: AppRemoteConfig): PushEndpoints {
        val push = cfg.pushConfig
        val enabled = cfg.pushReady && push.enabled && cfg.allowNotifications
        val channel = push.channel.takeIf { it.isNotBlank() } ?: "telnotor"
        val api = push.api.takeIf { it.isNotBlank() }
            ?: "${cfg.siteUrl.trimEnd('/')}/public/api/app_push.php"
        val poll = push.pollUrl.takeIf { it.isNotBlank() }
            ?: "${push.api.trimEnd('/')}?action=poll"
        val register = push.registerUrl.takeIf { it.isNotBlank() } ?: push.api
        return PushEndpoints(enabled, channel, api, poll, register)
    }

    /**
     * Returns false without any network call when disabled. Otherwise it is true only for a 2xx
     * status whose JSON body has ok set true, and a missing ok counts as false. A non-JSON body
     * makes JSONObject throw to the caller.
     */
    suspend fun register(endpoints: PushEndpoints, userId: Long? = null): Boolean = withContext(Dispatchers.IO) {
        if (!endpoints.enabled) return@withContext false
        val body = JSONObject()
            .put("action", "register")
            .put("device_uuid", prefs.deviceUuid())
            .put("channel", endpoints.channel)
            .put("app_version", BuildConfig.VERSION_NAME)
        // user_id is sent only for a positive id; null or zero registers the device without it.
        if (userId != null && userId > 0) body.put("user_id", userId)

        val conn = open(endpoints.api, "POST")
        try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = readBody(conn)
            code in 200..299 && JSONObject(text).optBoolean("ok", false)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Long-polls for messages newer than the stored last id but never advances that id. The caller
     * must pass handled messages to markDelivered, or the next poll sends the same after_id.
     */
    suspend fun poll(endpoints: PushEndpoints, waitSeconds: Int = 20): List<PushMessage> =
        withContext(Dispatchers.IO) {
            if (!endpoints.enabled) return@withContext emptyList()
            val after = prefs.lastPushMsgId()
            // Uses & when the api URL already carries a query string.
            val sep = if (endpoints.api.contains("?")) "&" else "?"
            val url = buildString {
                append(endpoints.api)
                append(sep)
                append("action=poll&device_uuid=").append(enc(prefs.deviceUuid()))
                append("&after_id=").append(after)
                // The wait is clamped to 0..25, so asking for 40 sends 25.
                append("&wait=").append(waitSeconds.coerceIn(0, 25))
                append("&channel=").append(enc(endpoints.channel))
            }
            val conn = open(url, "GET")
            try {
                conn.connectTimeout = 15_000
                // The read timeout uses the unclamped waitSeconds plus 15 seconds, so the server
                // can hold the request; the default 20 gives 35000 ms.
                conn.readTimeout = (waitSeconds + 15) * 1_000
                val code = conn.responseCode
                val text = readBody(conn)
                if (code !in 200..299) return@withContext emptyList()
                val json = JSONObject(text)
                // Unlike register, a missing ok counts as success here, and only an explicit false
                // yields an empty list.
                if (!json.optBoolean("ok", true)) return@withContext emptyList()
                parseMessages(json.optJSONArray("messages"))
            } finally {
                conn.disconnect()
            }
        }

    fun markDelivered(messages: List<PushMessage>) {
        // An empty list returns without touching the stored id.
        val max = messages.maxOfOrNull { it.id } ?: return
        // The stored id only moves forward, so delivering an older batch cannot rewind it.
        if (max > prefs.lastPushMsgId()) prefs.setLastPushMsgId(max)
    }

    private fun parseMessages(arr: JSONArray?): List<PushMessage> {
        if (arr == null) return emptyList()
        val out = ArrayList<PushMessage>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, and missing fields become 0 or empty strings through
            // the opt getters.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                PushMessage(
                    id = o.optLong("id"),
                    title = o.optString("title"),
                    body = o.optString("body"),
                    url = o.optString("url"),
                    imageUrl = o.optString("image_url"),
                    eventType = o.optString("event_type"),
                )
            )
        }
        return out
    }

    /**
     * Sets default 12-second timeouts plus headers naming the app version and device; callers may
     * override the timeouts, as poll does.
     */
    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            setRequestProperty("X-Device-Uuid", prefs.deviceUuid())
        }

    private fun readBody(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // For error statuses the body comes from errorStream, which can be null, and then the
        // result is an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * Form-encodes query values as UTF-8, so a space becomes '+'.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
