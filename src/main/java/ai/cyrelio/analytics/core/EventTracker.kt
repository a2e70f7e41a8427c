package ai.cyrelio.analytics.core

import ai.cyrelio.analytics.DTAnalytics
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.utils.EventHub
import ai.cyrelio.analytics.utils.ServerTimeSync
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Builds the stored form of each event and hands it to DataHub:
 * {"time_calibrated", "time_device", "time_session_id", "body": {"#event_name", "#event_type",
 * "#event_time", "#dt_id", "properties"}}. With a server time held, #event_time is already on the
 * server's clock; otherwise it is the elapsedRealtime timestamp and EventCorrector converts it at
 * upload.
 */
class EventTracker private constructor() {

    companion object {
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EventTracker() }

        fun getInstance() = lazyInstance.value
    }

    /**
     * callback gets code 0 once the event is stored, -1 when it could not be.
     */
    fun trackEvent(name: String, elapsedRealtime: Long, properties: JSONObject, callback: ((Int, String) -> Unit)? = null) {
        store(name, "track", elapsedRealtime, properties, callback)
    }

    fun addUserSet(type: String, elapsedRealtime: Long, properties: JSONObject) {
        store(type, type, elapsedRealtime, properties, null)
    }

    private fun store(name: String, type: String, elapsedRealtime: Long, properties: JSONObject, callback: ((Int, String) -> Unit)?) {
        val sync = ServerTimeSync.getInstance()
        val calibrated = sync.getServerTime() != ServerTimeSync.NO_TIME
        EventHub.current()?.putCommon(properties)
        val body = JSONObject()
            .put("#event_name", name)
            .put("#event_type", type)
            .put("#event_time", if (calibrated) sync.estimateServerTime(elapsedRealtime) else elapsedRealtime)
            .put("properties", properties)
        CyreLioManager.instance.getCyreLioId().let { if (it.isNotEmpty()) body.put("#dt_id", it) }
        val event = JSONObject()
            .put("time_calibrated", calibrated)
            .put("time_device", System.currentTimeMillis())
            .put("time_session_id", sync.uuid)
            .put("body", body)
        // Common properties loaded later are put in at upload
        if (!DTAnalytics.isSDKInitSuccess()) {
            event.put("temp_extra_delay_insert_common", true)
        }
        val stored = DataHub.instance?.insertEvent(event.toString()) ?: return
        // A callback is called on the caller's thread once stored, so session changes on
        // FirstQueue stay in order
        callback?.invoke(if (runBlocking { stored.await() } == -1L) -1 else 0, "")
    }
}
