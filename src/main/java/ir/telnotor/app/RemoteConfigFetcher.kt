/*
 * Fetches the app's remote configuration as JSON from the stored site URL. The raw body and its
 * fetch time are cached in AppPreferences and reused while younger than the stored cache seconds.
 * A successful fetch stores the raw body, parses it with parse, and then has persist copy single
 * fields into preferences. cachedOrDefault parses the stored body without any network call and
 * falls back to defaultConfig, which rebuilds a config from the same preference fields that
 * persist writes.
 */
package ir.telnotor.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object RemoteConfigFetcher {

    /**
     * The cache window comes from the cacheSec that the previous config persisted. For example,
     * with cacheSec 60 and a fetch 45 s ago, age 45000 is below 60000 and the cache is used; at 61
     * s the network is hit. A cacheSec of 0 or less, or force, always refetches.
     */
    suspend fun fetch(force: Boolean = false): AppRemoteConfig = withContext(Dispatchers.IO) {
        val cacheSec = AppPreferences.cacheSec()
        val age = System.currentTimeMillis() - AppPreferences.configFetchedAt()
        // Cached config is still fresh
        if (!force && cacheSec > 0 && age < cacheSec * 1000L && AppPreferences.configJson().isNotBlank()) {
            // Parse errors on the cached body, including a server error object, propagate to the
            // caller instead of triggering a refetch.
            return@withContext parse(AppPreferences.configJson())
        }

        // The base comes from the siteUrl that persist stored, so the next fetch targets whatever
        // site_url the last config returned.
        val conn = (URL(AppPreferences.siteUrl() + "/public/api/android_app_config.php").openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 12000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            setRequestProperty("X-Device-Uuid", AppPreferences.deviceUuid())
        }

        try {
            val code = conn.responseCode
            // errorStream can be null, and in that case the body becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // On a non-2xx status the body is read but discarded, and the cached JSON and
            // timestamp stay unchanged.
            if (code !in 200..299) throw IllegalStateException("config_http_$code")
            // The body and timestamp are written before parsing, so a body that fails to parse is
            // what the cache path and cachedOrDefault read until the next successful fetch.
            AppPreferences.setConfigJson(body)
            AppPreferences.setConfigFetchedAt(System.currentTimeMillis())
            val cfg = parse(body)
            persist(cfg)
            cfg
        } finally {
            // The connection is disconnected whether the fetch returns or throws.
            conn.disconnect()
        }
    }

    /**
     * This never throws on bad data: a blank or unparsable stored body yields defaultConfig.
     */
    fun cachedOrDefault(): AppRemoteConfig {
        val json = AppPreferences.configJson()
        return if (json.isBlank()) defaultConfig() else runCatching { parse(json) }.getOrElse { defaultConfig() }
    }

    /**
     * Missing features, push or splash objects act as empty objects, so every field falls back to
     * its default. It throws only when ok is false and an error key exists; for example,
     * {"ok":false,"error":"x"} throws "x", while ok false without error still parses.
     */
    internal fun parse(json: String): AppRemoteConfig {
        val root = JSONObject(json)
        if (!root.optBoolean("ok", true) && root.has("error")) {
            throw IllegalStateException(root.optString("error", "config_error"))
        }
        val features = root.optJSONObject("features") ?: JSONObject()
        val push = root.optJSONObject("push") ?: JSONObject()
        val splash = root.optJSONObject("splash") ?: JSONObject()
        val site = root.optString("site_url", "https://shop.example")
            .trim()
            .ifBlank { "https://shop.example" }
        val pushApi = push.optString("api", "$site/public/api/app_push.php").ifBlank { "$site/public/api/app_push.php" }

        // A root-level show_loading overrides the one under features. The splash enabled flag uses
        // splash.enabled when that key exists and otherwise uses features.splash.
        return AppRemoteConfig(
            enabled = root.optBoolean("enabled", true),
            siteUrl = site,
            uaToken = root.optString("ua_token", "YadakiMashhadApp").ifBlank { "YadakiMashhadApp" },
            appName = root.optString("app_name", "\u06cc\u062f\u06a9\u06cc \u0645\u0634\u0647\u062f")
                .ifBlank { "\u06cc\u062f\u06a9\u06cc \u0645\u0634\u0647\u062f" },
            minVersion = root.optString("min_version", "1.0.0"),
            apkUrl = root.optString("apk_url", ""),
            systemBarColor = root.optString("system_bar_color", "").ifBlank { "" },
            allowLocation = features.optBoolean("location", true),
            allowFile = features.optBoolean("file_upload", true),
            allowCamera = features.optBoolean("camera", true),
            allowNotifications = features.optBoolean("notifications", true),
            allowDownloads = features.optBoolean("downloads", true),
            forceHttps = features.optBoolean("force_https", true),
            pullRefresh = features.optBoolean("pull_refresh", true),
            showLoading = root.optBoolean("show_loading", features.optBoolean("show_loading", true)),
            splash = SplashConfig(
                enabled = if (splash.has("enabled")) splash.optBoolean("enabled", true)
                else features.optBoolean("splash", true),
                imageUrl = splash.optString("image_url", ""),
                bgColor = splash.optString("bg_color", "").ifBlank { "" },
            ),
            offlineHtml = root.optString("offline_html", ""),
            cacheSec = root.optInt("cache_sec", 60),
            pushReady = root.optBoolean("push_ready", false),
            pushConfig = PushConfigMeta(
                enabled = push.optBoolean("enabled", false),
                channel = push.optString("channel", "yadakimashhad").ifBlank { "yadakimashhad" },
                api = pushApi,
                pollUrl = push.optString("poll_url", "$pushApi?action=poll"),
                registerUrl = push.optString("register_url", pushApi),
            ),
        )
    }

    /**
     * persist stores the fields that defaultConfig reads back. appName, enabled, pushReady and the
     * push settings are not stored. The stored siteUrl and cacheSec steer the next fetch's
     * endpoint and freshness check.
     */
    internal fun persist(cfg: AppRemoteConfig) {
        AppPreferences.setSiteUrl(cfg.siteUrl)
        AppPreferences.setUaToken(cfg.uaToken)
        AppPreferences.setFeature("location", cfg.allowLocation)
        AppPreferences.setFeature("file_upload", cfg.allowFile)
        AppPreferences.setFeature("camera", cfg.allowCamera)
        AppPreferences.setFeature("notifications", cfg.allowNotifications)
        AppPreferences.setFeature("downloads", cfg.allowDownloads)
        AppPreferences.setFeature("force_https", cfg.forceHttps)
        AppPreferences.setFeature("pull_refresh", cfg.pullRefresh)
        AppPreferences.setFeature("show_loading", cfg.showLoading)
        AppPreferences.setFeature("splash", cfg.splash.enabled)
        AppPreferences.setSplashImageUrl(cfg.splash.imageUrl)
        AppPreferences.setSplashBg(cfg.splash.bgColor)
        AppPreferences.setSystemBarColor(cfg.systemBarColor)
        AppPreferences.setApkUrl(cfg.apkUrl)
        AppPreferences.setMinVersion(cfg.minVersion)
        AppPreferences.setOfflineHtml(cfg.offlineHtml)
        AppPreferences.setCacheSec(cfg.cacheSec)
    }

    /**
     * This rebuilds the config from persisted preferences. Unlike parse's defaults, pushReady and
     * push enabled are always true here, and the push URLs are derived from the stored site URL.
     */
    private fun defaultConfig(): AppRemoteConfig {
        val siteUrl = AppPreferences.siteUrl()
        val pushApi = "$siteUrl/public/api/app_push.php"
        return AppRemoteConfig(
            siteUrl = siteUrl,
            uaToken = AppPreferences.uaToken(),
            appName = "\u06cc\u062f\u06a9\u06cc \u0645\u0634\u0647\u062f",
            minVersion = AppPreferences.minVersion(),
            apkUrl = AppPreferences.apkUrl(),
            systemBarColor = AppPreferences.systemBarColor(),
            allowLocation = AppPreferences.feature("location", true),
            allowFile = AppPreferences.feature("file_upload", true),
            allowCamera = AppPreferences.feature("camera", true),
            allowNotifications = AppPreferences.feature("notifications", true),
            allowDownloads = AppPreferences.feature("downloads", true),
            forceHttps = AppPreferences.feature("force_https", true),
            pullRefresh = AppPreferences.feature("pull_refresh", true),
            showLoading = AppPreferences.feature("show_loading", true),
            splash = SplashConfig(
                enabled = AppPreferences.feature("splash", true),
                imageUrl = AppPreferences.splashImageUrl(),
                bgColor = AppPreferences.splashBg(),
            ),
            offlineHtml = AppPreferences.offlineHtml(),
            cacheSec = AppPreferences.cacheSec(),
            pushReady = true,
            pushConfig = PushConfigMeta(
                enabled = true,
                channel = "yadakimashhad",
                api = pushApi,
                pollUrl = "$pushApi?action=poll",
                registerUrl = pushApi,
            ),
        )
    }
}
