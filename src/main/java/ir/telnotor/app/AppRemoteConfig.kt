/*
 * Holds the app's settings as one immutable value, each with a default; push settings sit in a
 * nested PushConfigMeta.
 */
package ir.telnotor.app

/**
 * Because every parameter has a default, AppRemoteConfig() yields a complete value and copy()
 * overrides single fields.
 */
data class AppRemoteConfig(
    val enabled: Boolean = true,
    val siteUrl: String = "https://shop.example",
    val uaToken: String = "ExampleShopApp",
    val appName: String = "قطعه نمونه",
    val minVersion: String = "1.0.0",
    val apkUrl: String = "",
    val systemBarColor: String = "#000000",
    val allowLocation: Boolean = true,
    val allowFile: Boolean = true,
    val allowCamera: Boolean = true,
    val allowNotifications: Boolean = true,
    val allowDownloads: Boolean = true,
    val forceHttps: Boolean = true,
    val pullRefresh: Boolean = true,
    val showLoading: Boolean = true,
    val splash: SplashConfig = SplashConfig(),
    val offlineHtml: String = "",
    val cacheSec: Int = 60,
    val pushReady: Boolean = false,
    val pushConfig: PushConfigMeta = PushConfigMeta(),
)
