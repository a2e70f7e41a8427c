package ai.cyrelio.analytics.utils

import ai.cyrelio.analytics.core.CyreLioManager
import ai.cyrelio.analytics.data.DataHub
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Readies the SDK's storage at start and checks the properties an event may carry.
 */
object DataStoreUtil {
    private const val PROPERTY_STORE = "cyrelio_properties"

    // The stored third-party IDs (ThirdPartyIdStore), open once prepare has run
    @Volatile
    var propertyStore: SharedPreferences? = null
        private set

    fun prepare(context: Context) {
        if (propertyStore == null) {
            propertyStore = context.getSharedPreferences(PROPERTY_STORE, Context.MODE_PRIVATE)
        }
    }

    // Loads the stored account ID back into the common properties
    suspend fun initDataStore(context: Context, dataHub: DataHub?) {
        val acid = dataHub?.getAcid()?.await() ?: return
        if (acid.isNotEmpty()) {
            CyreLioManager.instance.setPresetValue("#acid", acid)
        }
    }

    /**
     * False when a key is blank or a value is not one an event can carry (text, number, boolean,
     * JSON object or array).
     */
    fun checkProperties(properties: JSONObject): Boolean {
        for (key in properties.keys()) {
            if (key.isBlank()) return false
            when (properties.opt(key)) {
                is String, is Number, is Boolean, is JSONObject, is JSONArray -> {}
                else -> return false
            }
        }
        return true
    }
}
