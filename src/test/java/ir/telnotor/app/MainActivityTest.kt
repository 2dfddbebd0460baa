/*
 * Robolectric tests of MainActivity against a local ShopSite server. Each test caches that site's
 * config first, so onCreate starts with it. waitFor repeatedly idles the main looper until a
 * condition holds, because the activity's coroutines resume only when the looper runs while
 * network calls finish on other threads.
 */
package ir.telnotor.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ShopSite

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets its own server on a free port, closed in stop.
     */
    private val site = ShopSite()
    private var controller: ActivityController<MainActivity>? = null

    /** The site's config is cached as on a later launch, so the activity's own fetch changes nothing. */
    @Before
    fun cacheTheSiteConfig() {
        AppPreferences.setSiteUrl(site.url)
        // This stores the config in preferences, so cachedOrDefault in onCreate returns it and the
        // activity's own fetch finds nothing new.
        runBlocking { RemoteConfigFetcher.fetch() }
    }

    @After
    fun stop() {
        // The activity is destroyed first, which cancels its scope and push loop before the server
        // goes away.
        controller?.destroy()
        site.close()
    }

    /**
     * setup drives create, start and resume, so onCreate has loaded the first page when this
     * returns.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    private fun waitFor(done: () -> Boolean) {
        // Ten seconds, checked after each failed try; the sleep gives background network threads
        // time to answer.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun screenLoadsTheSiteAndFollowsThePage() {
        val activity = start()
        val web = activity.requireViewById<WebView>(R.id.webView)
        val page = shadowOf(web)
        assertEquals(site.url, page.lastLoadedUrl)
        assertTrue(page.getJavascriptInterface("TelnoTorApp") is WebAppJsBridge)
        // The site config's UA token is appended after a space.
        assertTrue(web.settings.userAgentString.endsWith(" ShopStandInApp"))
        val splash = activity.requireViewById<View>(R.id.splashOverlay)
        val loading = activity.requireViewById<View>(R.id.loadingOverlay)
        assertEquals(View.VISIBLE, splash.visibility)
        // The client callbacks are called directly, since no real page loads under Robolectric.
        page.webViewClient.onPageStarted(web, site.url, null)
        assertEquals(View.VISIBLE, loading.visibility)
        page.webViewClient.onPageFinished(web, site.url)
        assertEquals(View.GONE, splash.visibility)
        assertEquals(View.GONE, loading.visibility)

        @Suppress("DEPRECATION")
        page.webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", site.url)
        val offline = activity.requireViewById<View>(R.id.offlineBox)
        assertEquals(View.VISIBLE, offline.visibility)
        activity.requireViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, offline.visibility)
        // Exactly one reload, from the retry click, because pull-to-refresh was never triggered.
        assertEquals(1, page.reloadInvocations)
    }

    @Test
    fun aFailedLoadShowsTheSitesOfflinePageWhenItHasOne() {
        site.config.put("offline_html", "<p>offline</p>")
        // force refetches despite the fresh cache, so the activity starts with the offline HTML.
        runBlocking { RemoteConfigFetcher.fetch(force = true) }
        val activity = start()
        val web = activity.requireViewById<WebView>(R.id.webView)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", site.url)
        assertEquals("<p>offline</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
        // The native box stays hidden when the site's HTML is shown instead.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.offlineBox).visibility)
    }

    @Test
    fun bridgeLinksTheUserForPushAndTellsTheDevice() {
        val web = start().requireViewById<WebView>(R.id.webView)
        val bridge = shadowOf(web).getJavascriptInterface("TelnoTorApp") as WebAppJsBridge
        val uuid = AppPreferences.deviceUuid()
        assertEquals(uuid, JSONObject(bridge.getDeviceInfo()).getString("deviceUuid"))
        // The device appears only after the push loop's first registration reaches the server.
        waitFor { site.devices.containsKey(uuid) }
        bridge.postMessage("""{"type": "link_user", "user_id": 7}""")
        // Checked right after postMessage, so the bridge must store the id before returning; the
        // server record follows later via onBridgeEvent.
        assertEquals(7L, AppPreferences.linkedUserId())
        waitFor { site.devices.getValue(uuid).optLong("user_id") == 7L }
    }

    @Test
    fun aQueuedMessageBecomesANotification() {
        val message = JSONObject().put("channel", "shop").put("title", "Sale").put("body", "Today only")
        // Queued before start, so the first poll finds it without waiting.
        val id = site.queue(message.put("url", "${site.url}/sale"))
        val notifications = shadowOf(start().getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertEquals(TelnoTorApplication.NOTIFICATION_CHANNEL_ID, shown.channelId)
        assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Today only", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("${site.url}/sale", shadowOf(shown.contentIntent).savedIntent.dataString)
        // The stored cursor equals the id once markDelivered has run after notifying.
        assertEquals(id, AppPreferences.lastPushMsgId())
    }
}
