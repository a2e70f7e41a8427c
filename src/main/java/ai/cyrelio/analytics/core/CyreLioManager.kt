package ai.cyrelio.analytics.core

import ai.cyrelio.analytics.OnCyreLioIdListener
import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.taskqueue.FirstQueue
import ai.cyrelio.analytics.taskqueue.MonitorQueue
import ai.cyrelio.analytics.utils.AndroidIdProvider
import ai.cyrelio.analytics.utils.DataStoreUtil
import ai.cyrelio.analytics.utils.EventHub
import ai.cyrelio.analytics.utils.IdHasher
import ai.cyrelio.analytics.utils.LogUtils
import ai.cyrelio.analytics.utils.LooperUtil
import ai.cyrelio.analytics.utils.NetworkUtil
import ai.cyrelio.analytics.utils.PresetEvent
import ai.cyrelio.analytics.utils.SessionIdGenerator
import ai.cyrelio.analytics.utils.ThirdPartyIdStore
import ai.cyrelio.quality.QualityAction
import ai.cyrelio.quality.QualityReporter
import ai.cyrelio.quality.QualityTracker
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * SDK Data Manager for handling SDK-level data operations.
 * Manages SDK state, device IDs, sessions and core operations.
 */
class CyreLioManager private constructor() {
    private var dataManager: DataHub? = null
    private var isLimitAdTracking = false
    private var sessionStartTime: Long = 0
    private var sessionEndTime: Long = 0
    
    // Thread-safe queue of listeners waiting for the CyreLio ID
    private val idListeners = ConcurrentLinkedQueue<OnCyreLioIdListener>()
    
    companion object {
        // SYNCHRONIZED guarantees a single instance even when first accessed from several threads.
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CyreLioManager() }

        val instance: CyreLioManager
            get() = lazyInstance.value
    }

    /**
     * Initializes the SDK: storage, stored IDs, device IDs, looper and network listener
     */
    suspend fun initialize(context: Context, config: SdkConfig?) {
        try {
            // dataManager must be set before initCyreLioId, because its queued task reads
            // storedCyreLioId.
            dataManager = DataHub.getInstance(context)
            // EventHub must exist before any preset value is written. setPresetValue and the
            // property setters silently drop writes while EventHub.current() is null.
            initAnalyticsStorage(context)
            DataStoreUtil.prepare(context)
            ThirdPartyIdStore.restore()
            initDataStore(context)
            initWithConfig(context, config)
            initCyreLioId(context)
            prepareLooper()
            registerNetworkListener(context)
        } catch (e: Exception) {
            LogUtils.e(e)
        }
    }

    /**
     * Fetches CyreLio ID asynchronously (public API)
     *
     * If the ID is already available it is delivered on the main thread,
     * otherwise the callback is queued until the ID has been generated.
     *
     * @param callBack Callback to receive the CyreLio ID
     */
    fun getCyreLioIdAsync(callBack: OnCyreLioIdListener) {
        QualityTracker.track(QualityAction.GETDTIDBEGIN, System.currentTimeMillis())
        // Registration is queued rather than run here, so it is serialized with the ID-loading
        // tasks on FirstQueue.
        FirstQueue.getInstance().execute(Runnable { addIdListener(callBack) })
    }
    
    private fun addIdListener(listener: OnCyreLioIdListener) {
        // This runs on FirstQueue, so the check is ordered with the queued saveCyreLioId tasks.
        if (getCyreLioId().isNotEmpty()) {
            Handler(Looper.getMainLooper()).post {
                QualityTracker.track(QualityAction.GETDTIDEND, System.currentTimeMillis())
                listener.onCyreLioIdCompleted(getCyreLioId())
            }
        } else {
            idListeners.add(listener)
        }
    }

    /**
     * Loads the stored CyreLio ID and initializes device IDs (GAID, Android ID)
     */
    fun initCyreLioId(context: Context) {
        QualityTracker.track(QualityAction.GETDTIDBEGIN, System.currentTimeMillis())
        FirstQueue.getInstance().execute(Runnable {
            var hasCyreLioId = false
            // This blocks the FirstQueue thread until the stored ID has been loaded. If
            // dataManager is null the result is null, and the ID is derived from device IDs
            // instead.
            val storedId = runBlocking { dataManager?.storedCyreLioId?.deferred?.await() }
            if (storedId != null && storedId.isNotEmpty()) {
                saveCyreLioId(storedId)
                notifyIdListeners(storedId)
                hasCyreLioId = true
            }
            // Device IDs are tracked whether or not a stored ID exists. hasCyreLioId only
            // decides whether a hashed ID is generated and sent to listeners.
            initDeviceIds(context, hasCyreLioId)
        })
    }

    /**
     * Initializes device IDs (GAID, Android ID)
     */
    fun initDeviceIds(context: Context, hasCyreLioId: Boolean) {
        try {
            var gaid = ""
            try {
                // getAdvertisingIdInfo blocks and cannot be called on the main thread. It runs
                // here on FirstQueue. Any exception leaves gaid empty, which selects the Android
                // ID branch.
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                gaid = advertisingIdInfo.id ?: ""
                isLimitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled
            } catch (e: Exception) {
                // GAID not available
                gaid = ""
            }
            
            // Logic for GAID reporting
            if (gaid.isNotEmpty() && !isLimitAdTracking && gaid != "00000000-0000-0000-0000-000000000000") {
                trackGaid(gaid)
            } else {
                MonitorQueue.getOrCreateInstance()?.checkAdTracking(context)
                // Fallback to Android ID
                val androidId = AndroidIdProvider.get(context)
                trackAndroidId(androidId)
                gaid = androidId // Use hash of Android ID if GAID not usable
            }
            
            // If no CyreLio ID was found in storage, generate one from IDs
            if (!hasCyreLioId) {
                // If neither GAID nor Android ID is available, hashDeviceId returns "" and waiting
                // listeners receive an empty string.
                notifyIdListeners(hashDeviceId(gaid))
            }
            
        } catch (e: Exception) {
            // Any failure while reading device IDs is reported with code 1003 and does not
            // propagate.
            QualityReporter.getInstance().report(1003, e.message, "throw exception when sdk init ")
        }
    }

    fun hashDeviceId(baseId: String): String {
        try {
            // An empty base never produces an ID, so nothing is saved.
            if (baseId.isEmpty()) return ""
            // Create composite key with salt ONLY for local ID generation
            val salt = SdkConfig.current().appId
            // '+' separates both parts so that different splits of the same characters hash differently
            val compositeKey = "$baseId+$salt"
            // Example: baseId "abc" with appId "x1" hashes the key "abc+x1". The same device
            // therefore gets a different ID under each appId.
            val generatedId = IdHasher.instance().hash(compositeKey)
            saveCyreLioId(generatedId)
            return generatedId
        } catch (e: Exception) {
            // A hashing failure is reported with code 1004, and the ID becomes "".
            QualityReporter.getInstance().report(1004, e.message, "throw exception when sdk init ")
        }
        return ""
    }

    /**
     * Initializes the Android ID and derives the CyreLio ID from it if none is stored
     */
    fun initAndroidId(context: Context, hasCyreLioId: Boolean) {
        val androidId = AndroidIdProvider.get(context)
        trackAndroidId(androidId)
        if (!hasCyreLioId) {
            notifyIdListeners(hashDeviceId(androidId))
        }
    }

    fun notifyIdListeners(id: String) {
        QualityTracker.track(QualityAction.GETDTIDEND, System.currentTimeMillis())
        // Queued behind the saveCyreLioId task, so a listener registered before the ID is published
        // is waiting by then, and one registered after it gets the ID from addIdListener.
        FirstQueue.getInstance().execute(Runnable {
            // Notify listeners on main thread
            Handler(Looper.getMainLooper()).post {
                // Listeners are cleared after delivery, so each one is called at most once.
                for (listener in idListeners) {
                    listener.onCyreLioIdCompleted(id)
                }
                idListeners.clear()
            }
        })
    }
    
    // Persistent storage using DataStore
    private suspend fun initDataStore(context: Context) {
        // Initialize DataStore and load properties
        DataStoreUtil.initDataStore(context, dataManager)
    }

    /**
     * Initialize analytics storage with application context
     */
    fun initAnalyticsStorage(context: Context) {
        EventHub.initialize(context)
    }

    fun setPresetValue(key: String, value: String) {
        EventHub.current()?.globalMaps?.set(key, value)
    }
    
    /**
     * Initialize SDK with configuration
     * @param context Application context (required)
     * @param config SDK configuration
     */
    fun initWithConfig(context: Context, config: SdkConfig?) {
        // Initialize storage
        DataStoreUtil.prepare(context)
        config?.let { SdkConfig.instance = it }
    }

    /**
     * Put a single property
     */
    fun putProperty(key: String, value: Any) {
        EventHub.current()?.userSetMaps?.set(key, value)
    }

    /**
     * Remove a property
     */
    fun removeProperty(key: String) {
        // Removal is expressed as writing null under the key.
        EventHub.current()?.userSetMaps?.set(key, null)
    }

    /**
     * Prepare Looper for current thread
     */
    fun prepareLooper() {
        // Looper.prepare() throws if the thread already has a looper, hence the check.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }
        LooperUtil.start(0L)
    }

    /**
     * Register network listener
     */
    fun registerNetworkListener(context: Context) {
        // This cast requires the application context to be an Application.
        val application = context.applicationContext as Application
        NetworkUtil.getInstance(application).registerNetworkStatusChangedListener(object : NetworkUtil.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
                onNetworkChanged(NetworkUtil.NetworkType.NETWORK_NO)
            }

            override fun onConnected(networkType: NetworkUtil.NetworkType?) {
                LogUtils.d("onNetConnChanged", networkType)
                onNetworkChanged(networkType)
                // Buffered session data is flushed whenever connectivity returns.
                EventDataStore.instance?.flush()
            }
        })
    }

    /**
     * Save CyreLio ID from external source
     */
    fun saveCyreLioId(id: String) {
        if (id.isEmpty()) return
        // Storing and publishing happen later on FirstQueue. getCyreLioId() can still return ""
        // right after this call.
        FirstQueue.getInstance().execute(Runnable {
            dataManager?.storeCyreLioId(id)
            setPresetValue("#dt_id", id)
        })
    }

    /**
     * Track GAID
     */
    fun trackGaid(gaid: String) {
        // With limit ad tracking enabled the GAID is never stored, even if one was read.
        if (gaid.isEmpty() || isLimitAdTracking) return
        setPresetValue("#gaid", gaid)
        EventHub.current()?.activeMaps?.set("#active_gaid", gaid)
    }

    /**
     * Track Android ID
     */
    fun trackAndroidId(androidId: String) {
        if (androidId.isEmpty()) return
        setPresetValue("#android_id", androidId)
        EventHub.current()?.activeMaps?.set("#active_android_id", androidId)
    }
    
    /**
     * Gets global properties map
     */
    fun getGlobalProperties(): Map<String, Any> = EventHub.current()?.globalMaps?.map ?: emptyMap()

    /**
     * Gets user set properties map
     */
    fun getUserSetProperties(): Map<String, Any> = EventHub.current()?.userSetMaps?.map ?: emptyMap()

    /**
     * Gets active-user properties map
     * Includes: active GAID, active Android ID, SDK info, etc.
     */
    fun getActiveProperties(): Map<String, Any> = EventHub.current()?.activeMaps?.map ?: emptyMap()

    /**
     * Adds active-user SDK info properties
     * Extracts SDK info from getUserSetProperties()
     */
    fun addActiveSdkInfo(activeMaps: EventHub.PropertyMaps) {
        // Only non-empty SDK type and version values are copied into the active map.
        getUserSetProperties()["#sdk_type"]?.toString()?.let {
            if (it.isNotEmpty()) activeMaps.set("#active_sdk_type", it)
        }
        getUserSetProperties()["#sdk_version_name"]?.toString()?.let {
            if (it.isNotEmpty()) activeMaps.set("#active_sdk_version_name", it)
        }
    }

    
    fun onSessionChanged(isForeground: Boolean, hasEntryEvent: Boolean, entryReason: String? = "") {
        // The timestamp is captured at call time, so a queue delay does not shift it.
        val timestamp = SystemClock.elapsedRealtime()
        FirstQueue.getInstance().execute(Runnable { onForegroundChanged(isForeground, timestamp, hasEntryEvent, entryReason) })
    }


    /**
     * Get CyreLio ID
     */
    fun getCyreLioId(): String = getGlobalProperties()["#dt_id"] as String? ?: ""
    
    /**
     * Get GAID
     */
    fun getGaid(): String = getGlobalProperties()["#gaid"] as String? ?: ""

    /**
     * Get SDK Version Name
     */
    fun getSdkVersionName(): String = getUserSetProperties()["#sdk_version_name"] as String? ?: ""

    /**
     * Get SDK Type
     */
    fun getSdkType(): String = getUserSetProperties()["#sdk_type"] as String? ?: ""

    /**
     * Get Android ID
     */
    fun getAndroidId(): String = getGlobalProperties()["#android_id"] as String? ?: ""
    
    /**
     * Handle network change
     */
    fun onNetworkChanged(networkType: NetworkUtil.NetworkType?) {
        putProperty("#network_type", NetworkUtil.convertNetworkType(networkType))
    }


    /**
     * Set account ID for attribution.
     */
    fun setAcid(acid: String) {
        // A blank account ID is normalized to "" and still saved and published.
        val safeAcid = if (acid.isBlank()) "" else acid
        FirstQueue.getInstance().execute(Runnable {
            DataHub.getInstance()?.saveAcid(safeAcid)
            setPresetValue("#acid", safeAcid)
        })
    }

    /**
     * Get account ID for attribution.
     */
    fun getAcid(): String = (getGlobalProperties()["#acid"] as String?) ?: ""

    /**
     * Report Firebase iid to SDK.
     */
    fun reportFirebaseIid(iid: String?) {
        // Only an empty string is ignored. A null ID is still saved and reported as "".
        if (iid != null && iid.isEmpty()) return
        val timestamp = SystemClock.elapsedRealtime()

        FirstQueue.getInstance().execute(Runnable { ThirdPartyIdStore.save("#firebase_iid", iid) })
        // Here the user-set event is queued too, so it runs after the save above.
        FirstQueue.getInstance().execute(Runnable {
            EventTracker.getInstance().addUserSet("#user_set", timestamp, JSONObject().apply {
                put("#latest_firebase_iid", iid ?: "")
            })
        })
    }

    /**
     * Report AppsFlyer ID to SDK.
     */
    fun reportAppsflyerId(appsflyerId: String?) {
        if (appsflyerId != null && appsflyerId.isEmpty()) return
        val timestamp = SystemClock.elapsedRealtime()

        FirstQueue.getInstance().execute(Runnable { ThirdPartyIdStore.save("#appsflyer_id", appsflyerId) })
        
        EventTracker.getInstance().addUserSet("#user_set", timestamp, JSONObject().apply {
            put("#latest_appsflyer_id", appsflyerId ?: "")
        })
    }

    /**
     * Report Kochava Device ID to SDK.
     */
    fun reportKochavaId(kochavaId: String?) {
        if (kochavaId != null && kochavaId.isEmpty()) return
        val timestamp = SystemClock.elapsedRealtime()

        FirstQueue.getInstance().execute(Runnable { ThirdPartyIdStore.save("#kochava_id", kochavaId) })
        
        EventTracker.getInstance().addUserSet("#user_set", timestamp, JSONObject().apply {
            put("#latest_kochava_id", kochavaId ?: "")
        })
    }

    /**
     * Report Adjust ID to SDK.
     */
    fun reportAdjustId(adjustId: String?) {
        if (adjustId != null && adjustId.isEmpty()) return
        val timestamp = SystemClock.elapsedRealtime()

        FirstQueue.getInstance().execute(Runnable { ThirdPartyIdStore.save("#adjust_id", adjustId) })
        
        EventTracker.getInstance().addUserSet("#user_set", timestamp, JSONObject().apply {
            put("#latest_adjust_id", adjustId ?: "")
        })
    }

    /**
     * Report Tenjin Device ID to SDK.
     */
    fun reportTenjinId(tenjinId: String?) {
        if (tenjinId != null && tenjinId.isEmpty()) return
        val timestamp = SystemClock.elapsedRealtime()

        FirstQueue.getInstance().execute(Runnable { ThirdPartyIdStore.save("#tenjin_id", tenjinId) })
        
        EventTracker.getInstance().addUserSet("#user_set", timestamp, JSONObject().apply {
            put("#latest_tenjin_id", tenjinId ?: "")
        })
    }

    /**
     * This runs on FirstQueue. The timestamp comes from elapsedRealtime at the moment of the
     * session change.
     */
    private fun onForegroundChanged(isForeground: Boolean, timestamp: Long, hasEntryEvent: Boolean, entryReason: String?) {
        putProperty("#is_foreground", isForeground)
        if (isForeground) {
            sessionStartTime = timestamp
            
            // Generate and set a new session_id
            val sessionId = SessionIdGenerator.generate()
            putProperty("#session_id", sessionId)
            // Send session_start event once the stored first-time flag is read
            dataManager?.firstTime?.chain { firstTimeStored ->
                FirstQueue.getInstance().execute(Runnable { sendSessionStart(firstTimeStored, timestamp, hasEntryEvent, entryReason) })
            }
        } else {
            // Send session_end event (if preset is ON)
            if (!PresetEvent.SessionEnd.isOn) {
                return
            }
            EventTracker.getInstance().trackEvent("#session_end", timestamp, JSONObject().apply {
                if (sessionStartTime != 0L) {
                    // The duration ends at the passed timestamp, so a queue delay does not add to
                    // it. Example: start 10000, end 25000 gives 15000 ms.
                    sessionEndTime = timestamp
                    val duration = timestamp - sessionStartTime
                    // This falls back to a plain JSON put when EventHub is not available.
                    EventHub.current()?.setValue(this, "#session_duration", duration) ?: run {
                        put("#session_duration", duration)
                    }
                    // Resetting the start to 0 means a second background without a foreground in
                    // between sends no duration.
                    sessionStartTime = 0L
                }
            }) { code, _ ->
                // Clear session_id once #session_end was tracked successfully
                if (code == 0) {
                    // session_id is removed only when tracking succeeded. Otherwise it stays set.
                    removeProperty("#session_id")
                }
            }
        }
    }
    
    /**
     * Sends the session start event.
     * Called from FirstQueue once the stored first-time flag is read.
     */
    private fun sendSessionStart(
        firstTimeStored: Boolean,
        timestamp: Long,
        hasEntryEvent: Boolean,
        entryReason: String?
    ) {
        if (!PresetEvent.SessionStart.isOn) {
            return
        }

        // #is_first_time is the negation of the stored first-time flag.
        val isFirst = !firstTimeStored
        val eventObject = JSONObject()
        val eventHub = EventHub.current()
        if (eventHub != null) {
            eventHub.setValue(eventObject, "#is_first_time", isFirst)
            eventHub.setValue(eventObject, "#resume_from_background", hasEntryEvent)
            // An empty reason or "{}" is omitted from the event.
            if (entryReason != "" && entryReason != "{}") {
                eventHub.setValue(eventObject, "#start_reason", entryReason)
            }
            // Both times are elapsedRealtime milliseconds. Example: previous end 25000 and new
            // start 40000 give 15000.
            if (hasEntryEvent && sessionEndTime != 0L) {
                eventHub.setValue(eventObject, "#background_duration", sessionStartTime - sessionEndTime)
            }
        } else {
            // Fallback: add to JSON
            eventObject.put("#is_first_time", isFirst)
            eventObject.put("#resume_from_background", hasEntryEvent)
            if (entryReason != "" && entryReason != "{}") {
                eventObject.put("#start_reason", entryReason)
            }
            if (hasEntryEvent && sessionEndTime != 0L) {
                eventObject.put("#background_duration", sessionStartTime - sessionEndTime)
            }
        }
        EventTracker.getInstance().trackEvent("#session_start", timestamp, eventObject) { code, _ ->
            if (code == 0 && isFirst) {
                // The first-time flag is persisted only after a successful first session_start.
                DataHub.getInstance()?.setFirstTime(true)
            }
        }
    }
}
