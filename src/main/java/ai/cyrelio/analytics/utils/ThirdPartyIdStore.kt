package ai.cyrelio.analytics.utils

import ai.cyrelio.analytics.core.CyreLioManager
import org.json.JSONObject

/**
 * Keeps the IDs that other SDKs give the app (Firebase, AppsFlyer, Kochava, Adjust, Tenjin) and
 * publishes them as common properties.
 */
object ThirdPartyIdStore {

    // A null ID is kept as ""
    fun save(key: String, value: String?) {
        DataStoreUtil.propertyStore?.edit()?.putString(key, value ?: "")?.apply()
        CyreLioManager.instance.setPresetValue(key, value ?: "")
    }

    // Publishes the stored IDs again at start
    fun restore() {
        DataStoreUtil.propertyStore?.all?.forEach { (key, value) ->
            CyreLioManager.instance.setPresetValue(key, value.toString())
        }
    }

    /**
     * For an event tracked before the start had loaded the common properties: puts them in now.
     */
    object PropertySanitizer {
        fun sanitize(properties: JSONObject) {
            EventHub.current()?.putCommon(properties)
        }
    }
}
