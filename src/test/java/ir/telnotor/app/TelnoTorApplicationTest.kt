/*
 * Checks that Robolectric starts TelnoTorApplication, that the device UUID exists, and that the
 * notification channel was created.
 */
package ir.telnotor.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelnoTorApplicationTest {
    @Test
    fun startKeepsTheDeviceUuidAndCreatesTheChannel() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TelnoTorApplication)
        val uuid = AppPreferences.deviceUuid()
        assertTrue(uuid.isNotBlank())
        // A second init keeps the stored UUID rather than making a new one.
        AppPreferences.init(app)
        assertEquals(uuid, AppPreferences.deviceUuid())
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel(TelnoTorApplication.NOTIFICATION_CHANNEL_ID))
    }
}
