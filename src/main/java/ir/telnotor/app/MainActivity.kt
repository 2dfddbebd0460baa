/*
 * Hosts the shop site in a WebView and shapes it with remote config. The cached config is applied
 * first and the first page loaded, then a background fetch reapplies the config and reloads only
 * if the site URL changed. applyConfig is the single place that sets the shared `config`, the user
 * agent and the push state; it restarts the long-poll loop only when the derived endpoints differ.
 * Push messages become notifications whose taps return here through onNewIntent. Bridge events
 * re-register the device for push, and PageClient toggles the splash, loading and offline views
 * around each load.
 */
package ir.telnotor.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.telnotor.app.databinding.ActivityMainBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The app's screen: the shop site in a WebView, set up by the remote config, with push. */
class MainActivity : Activity() {
    /**
     * Its coroutines run on the main thread, and all launched work (config fetch, push loop,
     * registrations) is cancelled together in onDestroy.
     */
    private val scope = MainScope()
    private lateinit var binding: ActivityMainBinding
    private lateinit var config: AppRemoteConfig
    /**
     * Saved before any token is appended, so each applyConfig builds from the stock agent instead
     * of stacking tokens.
     */
    private lateinit var baseUserAgent: String
    /**
     * The endpoints last applied, compared in applyConfig to decide whether to restart the loop
     * and read by onBridgeEvent; null until the first applyConfig.
     */
    private var pushEndpoints: PushEndpoints? = null
    private var pushJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val web = binding.webView
        web.settings.javaScriptEnabled = true
        baseUserAgent = web.settings.userAgentString.orEmpty()
        web.addJavascriptInterface(WebAppJsBridge(::onBridgeEvent), "TelnoTorApp")
        web.webViewClient = PageClient()
        binding.swipeRefresh.setOnRefreshListener { web.reload() }
        binding.retryButton.setOnClickListener {
            binding.offlineBox.show(false)
            web.reload()
        }
        // Must run before loadUrl and any PageClient callback, because both read the lateinit
        // `config`, which would throw if unset.
        applyConfig(RemoteConfigFetcher.cachedOrDefault())
        binding.splashOverlay.show(config.splash.enabled)
        // A data URI on the launching intent, such as a notification tap, takes precedence over
        // the configured site.
        web.loadUrl(intent.dataString ?: config.siteUrl)
        scope.launch {
            // A failed fetch is dropped and the cached config stays in force.
            runCatching { RemoteConfigFetcher.fetch() }.onSuccess { fetched ->
                val siteChanged = fetched.siteUrl != config.siteUrl
                applyConfig(fetched)
                if (siteChanged) web.loadUrl(fetched.siteUrl)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without data leaves the current page as it is.
        intent.dataString?.let(binding.webView::loadUrl)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun applyConfig(cfg: AppRemoteConfig) {
        config = cfg
        binding.swipeRefresh.isEnabled = cfg.pullRefresh
        // trim removes the trailing space when the token is empty: base "Mozilla/5.0" with token
        // "X" gives "Mozilla/5.0 X", and with "" gives "Mozilla/5.0".
        binding.webView.settings.userAgentString = "$baseUserAgent ${cfg.uaToken}".trim()
        val endpoints = PushRepository.endpointsFromConfig(cfg)
        // Equal endpoints keep the running loop and skip re-registration; the refresh and
        // user-agent settings above were still applied.
        if (endpoints == pushEndpoints) return
        pushEndpoints = endpoints
        // The old loop is cancelled before a new one starts, so disabled endpoints leave no loop
        // running.
        pushJob?.cancel()
        if (endpoints.enabled) pushJob = listenForPush(endpoints)
    }

    private fun listenForPush(endpoints: PushEndpoints): Job {
        // From API 33 the notification permission is asked for at runtime; the request is not
        // awaited and polling starts regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        return scope.launch {
            // A failed registration is ignored and polling still proceeds.
            runCatching { PushRepository.register(endpoints, AppPreferences.linkedUserId()) }
            while (isActive) {
                // A failed poll counts as an empty answer, which triggers the pause below.
                val messages = runCatching { PushRepository.poll(endpoints) }.getOrDefault(emptyList())
                messages.forEach(::notify)
                PushRepository.markDelivered(messages)
                // An empty answer after the long poll, or a failed one, waits before asking again.
                if (messages.isEmpty()) delay(2_000)
            }
        }
    }

    private fun notify(message: PushMessage) {
        val open = Intent(this, MainActivity::class.java)
            .setData(Uri.parse(message.url.ifBlank { config.siteUrl }))
        // The message id, cut to its low 32 bits, is the request code, so each message gets its
        // own PendingIntent rather than reusing another message's.
        val tap = PendingIntent.getActivity(
            this, message.id.toInt(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, TelnoTorApplication.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.title)
            .setContentText(message.body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Reusing the id means the same message shown again replaces its earlier notification.
        NotificationManagerCompat.from(this).notify(message.id.toInt(), notification)
    }

    private fun onBridgeEvent(type: String, payload: JSONObject) {
        if (type != "link_user") return
        // optLong gives 0 when "user_id" is absent, and that 0 is what gets registered.
        val endpoints = pushEndpoints ?: return
        scope.launch {
            runCatching { PushRepository.register(endpoints, payload.optLong("user_id")) }
        }
    }

    private fun View.show(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    private inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Whether a load shows the overlay is up to the config.
            binding.loadingOverlay.show(config.showLoading)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            binding.loadingOverlay.show(false)
            // Hiding the splash on every finish means it appears only until the first page
            // completes.
            binding.splashOverlay.show(false)
            binding.swipeRefresh.isRefreshing = false
        }

        // WebView calls this form for main-frame errors only.
        @Deprecated("Overrides the platform's main-frame error callback")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // The config's offline HTML replaces the page when present; otherwise the native box
            // with its retry button is shown.
            if (config.offlineHtml.isNotBlank()) {
                view.loadDataWithBaseURL(null, config.offlineHtml, "text/html", "utf-8", null)
            } else {
                binding.offlineBox.show(true)
            }
        }
    }
}
