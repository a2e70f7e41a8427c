/*
 * Drives the SDK end to end inside a Robolectric test: it initialises against the collector URL,
 * brings an activity to the foreground, reports one ad's lifecycle, a timed event and IDs, sends
 * the app to the background and back, and then pumps the main looper and Robolectric's clock until
 * DataHub holds no unsent events. SystemClock.sleep only moves Robolectric's clock, while
 * Thread.sleep lets real time pass for work on other threads.
 */
package ai.cyrelio.example

import ai.cyrelio.ad.api.AdEventTracker
import ai.cyrelio.analytics.DTAnalytics
import ai.cyrelio.analytics.DTAnalyticsUtils
import ai.cyrelio.analytics.OnCyreLioIdListener
import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.core.CyreLioManager
import ai.cyrelio.analytics.data.DataHub
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An app's part, run under Robolectric against the collector named by -Dcollector.url (see README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A fixed ANDROID_ID, so AndroidIdProvider reads the same value on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-android-id")
        DTAnalytics.init(app, SdkConfig().apply {
            appId = "example-app"
            serverUrl = System.getProperty("collector.url")
        })
        // setup() creates, starts and resumes the activity after init has begun watching
        // activities, so this first start is seen.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        val ads = AdEventTracker.getInstance()
        ads.reportShow("ad-1", 1, 1, "home", "seq-1", null, "banner", 0, "")
        SystemClock.sleep(3000)
        ads.reportClick("ad-1", 1, 1, "home", "seq-1", null, "banner", 0, "")
        ads.reportLeftApp("ad-1", 1, 1, "home", "seq-1", null, "banner", 0, "")
        // The same seq as the show, so all four reports concern one ad; here it earned 0.02 USD at
        // exact precision.
        ads.reportPaid("ad-1", 1, 1, "home", "seq-1", 0.02, "USD", "exact", null, "banner", 0, "")

        DTAnalyticsUtils.trackTimerStart("level_play")
        SystemClock.sleep(2000)
        // Only Robolectric's clock moved since the start, so the event carries a #duration of
        // about 2000 ms along with level 3.
        DTAnalyticsUtils.trackTimerEnd("level_play", mapOf<String, Any>("level" to 3))

        CyreLioManager.instance.setAcid("account-42")
        CyreLioManager.instance.reportAdjustId("adjust-123")
        CyreLioManager.instance.getCyreLioIdAsync(object : OnCyreLioIdListener {
            override fun onCyreLioIdCompleted(cyreLioId: String) {
                println("CyreLio ID: $cyreLioId")
            }
        })

        activity.pause().stop()
        Thread.sleep(500)
        // Five seconds in the background, on Robolectric's clock
        SystemClock.sleep(5000)
        activity.start().resume()

        // Until every stored event is sent: the main looper delivers the callbacks, and the clock
        // moves on to the repeating upload.
        while (runBlocking { DataHub.instance?.getEventCount()?.await() } != 0) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
            SystemClock.sleep(1000)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("all events sent")
    }
}
