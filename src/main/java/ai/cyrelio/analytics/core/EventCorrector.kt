package ai.cyrelio.analytics.core

import ai.cyrelio.analytics.utils.ServerTimeSync
import ai.cyrelio.analytics.utils.ThirdPartyIdStore
import android.os.SystemClock
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Event Correction Handler
 *
 * Fills in the #dt_id of stored events and converts their event time
 * to server time where possible.
 */
class EventCorrector {

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EventCorrector() }

        fun get() = instance
    }

    /**
     * Correct a JSON array of events.
     *
     * @param data JSON array string of events
     * @param correctFinish Callback with corrected JSON array string
     */
    fun correctEvents(data: String, correctFinish: (String) -> Unit) {
        try {
            val events = JSONArray(data)
            val eventCount: Int = events.length()
            if (eventCount == 0) {
                // Both an empty array and a parse failure report "", never "[]". A non-object
                // element throws and aborts the whole batch.
                correctFinish("")
                return
            }

            val correctedEvents = JSONArray()

            for (i in 0 until eventCount) {
                var obj = events.getJSONObject(i) ?: continue

                // Steps run in this order on the wrapper. Any step returning null drops only that
                // event, not the batch.
                obj = handleExtraDelayFlag(obj)
                obj = fillDtId(obj) ?: continue
                val corrected = correctEvent(obj) ?: continue
                correctedEvents.put(corrected)
            }

            correctFinish(correctedEvents.toString())
        } catch (ex: JSONException) {
            correctFinish("")
        }
    }

    /**
     * Correct a single event based on its scenario.
     */
    fun correctEvent(obj: JSONObject): JSONObject? {
        try {
            return when {
                // Order matters: any event with calibration fields also has a body wrapper, so
                // this test must come first.
                hasCalibrationFields(obj) -> correctWithSession(obj)
                hasBodyWrapper(obj) -> calibrateFromBody(obj)
                else -> obj
            }
        } catch (ex: JSONException) {
            return null
        }
    }

    /**
     * Fill in #dt_id if missing.
     */
    fun fillDtId(obj: JSONObject): JSONObject? {
        try {
            val dtId = CyreLioManager.instance.getCyreLioId()
            // Without a CyreLio id every event is dropped.
            if (dtId.isEmpty()) return null

            val body: JSONObject? = if (hasBodyWrapper(obj)) obj.optJSONObject("body") else obj
            if (body == null) return null

            val bodyDtId = body.optString("#dt_id")
            if (bodyDtId.isEmpty()) {
                body.put("#dt_id", dtId)
            }
            return obj
        } catch (ex: JSONException) {
            return null
        }
    }

    /**
     * Event with a body wrapper but without session information.
     * Converts the stored elapsed time to server time.
     */
    fun calibrateFromBody(obj: JSONObject): JSONObject? {
        val body = obj.optJSONObject("body") ?: return null

        // A missing #event_time defaults to the current elapsed time.
        var eventTime = body.optLong("#event_time", SystemClock.elapsedRealtime())

        // If has calibration flag, use pre-calculated time
        if (obj.optBoolean("time_calibrated")) {
            body.put("#event_time", eventTime)
            // Returns the unwrapped body. The wrapper fields are not sent.
            return body
        }

        // Fallback to current server time sync
        val serverTime = ServerTimeSync.getInstance().getServerTime()
        val elapsedBase = ServerTimeSync.getInstance().getElapsedBase()

        // Without a completed server time sync the event is dropped rather than sent with device
        // time.
        if (serverTime == ServerTimeSync.NO_TIME || elapsedBase == 0L) {
            return null
        }

        eventTime = eventTime - elapsedBase + serverTime
        body.put("#event_time", eventTime)
        return body
    }

    /**
     * Local calibration using elapsedRealtime.
     * Uses time_session_id to determine the correct offset to apply.
     */
    fun correctWithSession(obj: JSONObject): JSONObject? {
        var timeDevice = obj.optLong("time_device", 0L)
        val sessionId = obj.optString("time_session_id")

        // Without device time or session ID the event can't be calibrated
        if (timeDevice == 0L || sessionId.isEmpty()) return null

        val body = obj.optJSONObject("body") ?: return null
        val localTime = body.optLong("#event_time", 0L)

        // If has calibration flag, use pre-calculated time
        if (obj.optBoolean("time_calibrated")) {
            body.put("#event_time", localTime)
            return body
        }

        // Get current elapsedRealtime offset
        val serverTime = ServerTimeSync.getInstance().getServerTime()
        val elapsedBase = ServerTimeSync.getInstance().getElapsedBase()

        if (serverTime == ServerTimeSync.NO_TIME || elapsedBase == 0L) {
            return null
        }

        val currentSessionId = ServerTimeSync.getInstance().uuid
        val currentDeviceDt = elapsedBase - localTime
        var saveNotAligned = false

        // Case 1: Same session - perfect calibration
        if (sessionId == currentSessionId) {
            // Same session: shift elapsed time onto the server clock. Example: localTime 45000,
            // elapsedBase 50000, serverTime 90000 gives 85000.
            timeDevice = localTime - elapsedBase + serverTime
        } else {
            // Case 2: Different session - check if aligned event
            val syncDeviceDt = ServerTimeSync.getInstance().getLocalTimeAtSync() - timeDevice
            if (ServerTimeSync.getInstance().isRecentlySynced()) {
                // Elapsed and device time differences agree within 5 minutes
                if (currentDeviceDt * syncDeviceDt > 0 && abs(currentDeviceDt - syncDeviceDt) < 300000L) {
                    timeDevice = localTime - elapsedBase + serverTime
                }
            } else {
                if (currentDeviceDt * syncDeviceDt > 0 && abs(currentDeviceDt - syncDeviceDt) < 300000L) {
                    timeDevice = localTime - elapsedBase + serverTime
                } else {
                    // This event was not aligned. Mark as untrusted.
                    saveNotAligned = true
                }
            }
        }

        if (saveNotAligned) {
            val properties = body.optJSONObject("properties")
            // If the body has no properties object, the untrusted mark is skipped.
            properties?.put("time_trusted", false)
        }

        // If no case above matched, the stored time_device is written unchanged.
        body.put("#event_time", timeDevice)
        return body
    }

    /**
     * Check if event has calibration fields.
     */
    fun hasCalibrationFields(obj: JSONObject): Boolean {
        return obj.has("time_calibrated") && obj.has("body") &&
               obj.has("time_device") && obj.has("time_session_id")
    }

    /**
     * Check if event has body wrapper.
     */
    fun hasBodyWrapper(obj: JSONObject): Boolean {
        return obj.has("time_calibrated") && obj.has("body")
    }

    /**
     * Handle temp_extra_delay_insert_common flag.
     */
    fun handleExtraDelayFlag(obj: JSONObject): JSONObject {
        if (obj.optBoolean("temp_extra_delay_insert_common", false)) {
            // Sanitizing applies only to track events with properties. The flag is removed either
            // way.
            obj.remove("temp_extra_delay_insert_common")
            val body = obj.optJSONObject("body")
            if (body != null && body.optString("#event_type", "") == "track") {
                val properties = body.optJSONObject("properties")
                if (properties != null) {
                    ThirdPartyIdStore.PropertySanitizer.sanitize(properties)
                }
            }
        }
        return obj
    }
}
