/*
 * On app start, initialises preferences and then registers the shared notification channel.
 */
package ir.telnotor.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class TelnoTorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "اعلان‌های فروشگاه نمونه",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "اعلان‌های اپلیکیشن فروشگاه نمونه"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Notifications posted with this ID use the channel registered in
         * createNotificationChannel.
         */
        const val NOTIFICATION_CHANNEL_ID = "telnotor_general"
    }
}
