package ai.cyrelio.analytics.utils

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The properties the SDK holds in memory: globalMaps (IDs), userSetMaps (what putProperty set,
 * the session, the network and the SDK's own info) and activeMaps (the active user's device IDs).
 * The first two are the common properties that travel with every event.
 */
class EventHub private constructor() {

    class PropertyMaps {
        val map: MutableMap<String, Any> = ConcurrentHashMap()

        // A null value removes the key
        fun set(key: String, value: Any?) {
            if (value == null) map.remove(key) else map[key] = value
        }
    }

    val globalMaps = PropertyMaps()
    val userSetMaps = PropertyMaps()
    val activeMaps = PropertyMaps()

    fun setValue(json: JSONObject, key: String, value: Any?) {
        json.put(key, value)
    }

    /**
     * Puts each common property that the event's properties don't hold yet, so the event's own
     * values win.
     */
    fun putCommon(properties: JSONObject) {
        for (maps in listOf(globalMaps, userSetMaps)) {
            for ((key, value) in maps.map) {
                if (!properties.has(key)) properties.put(key, value)
            }
        }
    }

    companion object {
        const val SDK_TYPE = "Android"
        const val SDK_VERSION_NAME = "1.0.0"

        @Volatile
        private var instance: EventHub? = null

        // Starts empty but for the SDK's own type and version
        fun initialize(context: Context) {
            instance = EventHub().apply {
                userSetMaps.set("#sdk_type", SDK_TYPE)
                userSetMaps.set("#sdk_version_name", SDK_VERSION_NAME)
            }
        }

        fun current(): EventHub? = instance
    }
}
