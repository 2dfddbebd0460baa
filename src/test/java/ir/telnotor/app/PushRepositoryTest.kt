/*
 * Checks PushRepository against a local ShopSite server: that the derived endpoints gate all push
 * traffic, that registration carries the user id, and that markDelivered advances the poll cursor.
 * The config is parsed directly from the site's JSON, so no fetch is involved.
 */
package ir.telnotor.app

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopSite

@RunWith(RobolectricTestRunner::class)
class PushRepositoryTest {
    private val site = ShopSite()
    private val config = RemoteConfigFetcher.parse(site.config.toString())

    @After
    fun stopSite() = site.close()

    private fun message(title: String) = JSONObject().put("channel", "shop").put("title", title)

    @Test
    fun pushIsOffUnlessReadyEnabledAndAllowed() = runBlocking {
        assertTrue(PushRepository.endpointsFromConfig(config).enabled)
        // A waiting message proves that the empty polls below come from the gate, not from an
        // empty queue.
        site.queue(message("waiting"))
        // Each copy clears exactly one of the three switches, so each must disable push alone.
        val offs = listOf(
            config.copy(pushReady = false),
            config.copy(pushConfig = config.pushConfig.copy(enabled = false)),
            config.copy(allowNotifications = false),
        )
        for (off in offs) {
            val endpoints = PushRepository.endpointsFromConfig(off)
            assertFalse(endpoints.enabled)
            assertFalse(PushRepository.register(endpoints))
            assertTrue(PushRepository.poll(endpoints).isEmpty())
        }
        // No disabled register call reached the server.
        assertTrue(site.devices.isEmpty())
    }

    @Test
    fun registerRecordsTheDeviceAndItsUser() = runBlocking {
        assertTrue(PushRepository.register(PushRepository.endpointsFromConfig(config), userId = 42))
        assertEquals(42L, site.devices.getValue(AppPreferences.deviceUuid()).getLong("user_id"))
    }

    @Test
    fun pollReturnsOnlyMessagesNotYetDelivered() = runBlocking {
        val endpoints = PushRepository.endpointsFromConfig(config)
        site.queue(message("first"))
        site.queue(message("second"))
        // waitSeconds = 0 makes the server answer at once instead of holding the long poll.
        val delivered = PushRepository.poll(endpoints, waitSeconds = 0)
        assertEquals(listOf("first", "second"), delivered.map { it.title })
        PushRepository.markDelivered(delivered)
        site.queue(message("third"))
        // After markDelivered, only ids above the last delivered one come back.
        assertEquals(listOf("third"), PushRepository.poll(endpoints, waitSeconds = 0).map { it.title })
    }
}
