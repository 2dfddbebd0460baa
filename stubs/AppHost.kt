// Stand-in for the Android device, which isn't here: Robolectric hosts the app from its manifest,
// TelnoTorApplication first, then the launcher activity, against the ShopSite stand-in on loopback,
// and this prints what the screen shows. Run by the README's start command (not part of `mvn test`).
package stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import ir.telnotor.app.AppPreferences
import ir.telnotor.app.R
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val site = ShopSite()
        println("site: ${site.url}")
        site.queue(JSONObject().put("channel", "shop").put("title", "خوش آمدید").put("body", "پیام نمونهٔ سایت"))
        AppPreferences.setSiteUrl(site.url)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(launcher, launch).setup()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val screen = controller.get()
        println("app: ${app.javaClass.simpleName}, screen: ${launcher.simpleName}")
        println("webView url: ${shadowOf(screen.requireViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        for ((name, id) in listOf("splash" to R.id.splashOverlay, "loading" to R.id.loadingOverlay, "offline" to R.id.offlineBox)) {
            println("$name: " + if (screen.requireViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden")
        }
        for (shown in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${shown.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        controller.destroy()
        site.close()
    }
}
