/*
 * Checks RemoteConfigFetcher against a local ShopSite server: a fetch persists the config and its
 * derived preferences, a fresh cache is reused unless forced, HTTP errors and disabled apps throw
 * IllegalStateException with a code, and cachedOrDefault falls back to preferences.
 */
package ir.telnotor.app

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopSite

@RunWith(RobolectricTestRunner::class)
class RemoteConfigFetcherTest {
    private val site = ShopSite()

    @Before
    fun pointAtSite() = AppPreferences.setSiteUrl(site.url)

    @After
    fun stopSite() = site.close()

    @Test
    fun fetchStoresAndPersistsTheSiteConfig() = runBlocking {
        val before = System.currentTimeMillis()
        val cfg = RemoteConfigFetcher.fetch()
        assertEquals("${site.url}/public/api/app_push.php", cfg.pushConfig.api)
        assertEquals(cfg, RemoteConfigFetcher.parse(AppPreferences.configJson()))
        // The fetch time is stored in milliseconds, no earlier than the test's start.
        assertTrue(AppPreferences.configFetchedAt() >= before)
        assertEquals("ShopStandInApp", AppPreferences.uaToken())
        assertFalse(AppPreferences.feature("camera"))
        // This cache window is what lets the next test's repeat fetch skip the network.
        assertEquals(300, AppPreferences.cacheSec())
    }

    @Test
    fun aFreshCacheAsksNothingUntilForced() = runBlocking {
        RemoteConfigFetcher.fetch()
        site.config.put("app_name", "changed")
        // The name from the first fetch is still returned, so the second call never reached the
        // server.
        assertEquals("قطعه نمونه", RemoteConfigFetcher.fetch().appName)
        assertEquals("changed", RemoteConfigFetcher.fetch(force = true).appName)
    }

    @Test
    fun httpErrorsAndSwitchedOffAppsThrow() {
        AppPreferences.setSiteUrl("${site.url}/missing")
        // A non-2xx answer throws, with the status code in the message.
        assertEquals("config_http_404", fetchError())
        AppPreferences.setSiteUrl(site.url)
        site.config.put("enabled", false)
        // A 200 answer with "ok": false throws with the server's error string.
        assertEquals("app_disabled", fetchError())
    }

    private fun fetchError() =
        assertThrows(IllegalStateException::class.java) { runBlocking { RemoteConfigFetcher.fetch() } }.message

    @Test
    fun cachedOrDefaultFallsBackToThePreferences() {
        AppPreferences.setUaToken("FromPreferences")
        val defaults = RemoteConfigFetcher.cachedOrDefault()
        assertEquals(site.url, defaults.siteUrl)
        assertEquals("FromPreferences", defaults.uaToken)
        AppPreferences.setConfigJson("{not json")
        // Unparsable cached JSON yields the same defaults built from preferences.
        assertEquals(defaults, RemoteConfigFetcher.cachedOrDefault())
    }
}
