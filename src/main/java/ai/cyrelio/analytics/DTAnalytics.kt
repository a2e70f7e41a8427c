package ai.cyrelio.analytics

import ai.cyrelio.ad.api.AdEventTracker
import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.core.CyreLioManager
import ai.cyrelio.analytics.core.EventDataStore
import ai.cyrelio.analytics.core.EventTracker
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.taskqueue.FirstQueue
import ai.cyrelio.analytics.taskqueue.MonitorQueue
import ai.cyrelio.analytics.taskqueue.launchTask
import ai.cyrelio.analytics.utils.AppLifecycleHelper
import ai.cyrelio.analytics.utils.ServerTimeSync
import android.app.Application
import android.content.Context
import android.os.SystemClock
import org.json.JSONObject

/**
 * The SDK's start: an app calls init once, e.g. in Application.onCreate.
 */
object DTAnalytics {
    @Volatile
    private var initSuccess = false

    /**
     * Watches the app's activities at once, so that the first start is seen; its session task
     * queues behind the start on FirstQueue.
     */
    @JvmStatic
    fun init(context: Context, config: SdkConfig) {
        val application = context.applicationContext as Application
        AppLifecycleHelper().register(application, object : AppLifecycleHelper.OnAppStatusListener {
            private var wasInBackground = false

            override fun onAppForeground() {
                CyreLioManager.instance.onSessionChanged(true, wasInBackground)
                AdEventTracker.getInstance().flush()
            }

            override fun onAppBackground() {
                wasInBackground = true
                CyreLioManager.instance.onSessionChanged(false, false)
            }
        })
        // Storage is open at once, so that events tracked during the start are kept; they get the
        // common properties at upload
        DataHub.getInstance(application)
        FirstQueue.getInstance().launchTask {
            CyreLioManager.instance.initialize(application, config)
            EventDataStore.init()
            ServerTimeSync.getInstance().startSyncThread()
            MonitorQueue.getOrCreateInstance()?.schedule()
            initSuccess = true
        }
    }

    @JvmStatic
    fun isSDKInitSuccess(): Boolean = initSuccess

    // Tracks an event of the SDK's own, stamped now
    @JvmStatic
    fun trackInternal(event: String, properties: JSONObject) {
        EventTracker.getInstance().trackEvent(event, SystemClock.elapsedRealtime(), properties)
    }
}
