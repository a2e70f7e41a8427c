/*
 * Keeps a clock anchored to the server: a background sync posts an empty batch, takes the server
 * time from the response, and pairs it with the device's elapsed-realtime reading so that later
 * reads can advance server time by elapsed time. A read-write lock guards the time fields, and an
 * atomic flag keeps sync runs from overlapping. DataHub persists the pair, so a cached value can
 * replace a fresh one that is not more than five seconds newer, or be restored when no server URL
 * is configured.
 */
package ai.cyrelio.analytics.utils

import ai.cyrelio.ad.utils.generateUUID
import ai.cyrelio.analytics.DTAnalytics
import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.core.EventDataStore
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.network.HttpRequest
import ai.cyrelio.analytics.network.RequestMethod
import ai.cyrelio.quality.QualityAction
import ai.cyrelio.quality.QualityTracker
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.LazyThreadSafetyMode
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.abs
import kotlinx.coroutines.runBlocking

class ServerTimeSync {

    companion object {
        /**
         * SYNCHRONIZED lazy creates a single shared instance even when several threads call
         * getInstance at once.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ServerTimeSync() }
        
        /**
         * Zero is the sentinel for "not synced"; every getter returns it until a time is set or
         * restored.
         */
        const val NO_TIME: Long = 0L
        
        fun getInstance(): ServerTimeSync {
            return lazyInstance.value
        }
        
        /**
         * Runs on the thread started by startSyncThread and does nothing once a server time is
         * known.
         */
        private fun runSync(serverTimeSync: ServerTimeSync) {
            if (serverTimeSync.serverTime == NO_TIME) {
                // Checks and sets the flag in one step, so only one thread gets past it.
                if (!serverTimeSync.syncing.compareAndSet(false, true)) return
                    
                QualityTracker.track(QualityAction.GETSRVTIMEBEGIN, System.currentTimeMillis())
                
                // With no configured server URL, the cached pair is restored instead and the flag
                // is cleared before returning.
                if (StringUtils.isNotEmpty(SdkConfig.instance.serverUrl)) {
                    HttpRequest.RequestBuilder(RequestMethod.POST_SYNC, EventDataStore.instance?.serverUrl)
                        .apply {
                            jsonData = "[]"
                            retryCount = 3
                        }
                        .executeSync()
                        ?.let { response ->
                            if (response.serverTime != NO_TIME) {
                                serverTimeSync.updateServerTime(response.serverTime)
                                // Queued events are flushed only after SDK init has succeeded, now
                                // that timestamps can be derived.
                                if (DTAnalytics.isSDKInitSuccess()) {
                                    EventDataStore.instance?.flush()
                                }
                            }
                        }
                } else {
                    serverTimeSync.restoreFromCache()
                    serverTimeSync.syncing.set(false)
                    return
                }
                
                // Cleared on every network path, including failure, so the next startSyncThread
                // call is not blocked.
                serverTimeSync.syncing.set(false)
                QualityTracker.track(QualityAction.GETSRVTIMEEND, System.currentTimeMillis())
            }
        }
    }

    val uuid: String = generateUUID()
    
    @Volatile
    private var serverTime: Long = NO_TIME
    
    @Volatile
    private var elapsedBase: Long = 0L
    
    private val lock = ReentrantReadWriteLock()
    private val syncing = AtomicBoolean(false)

    init {
        if (StringUtils.isNotEmpty(SdkConfig.instance.serverUrl)) {
            // Resets the persisted pair to unsynced values whenever a server URL is configured.
            DataHub.instance?.setServerTime(NO_TIME)
            DataHub.instance?.setElapsedBase(0L)
        }
    }
    private var localTimeAtSync: Long = 0L

    /**
     * Example: serverTime 1,000,000, elapsedBase 5,000 and elapsed now 8,000 give 1,003,000.
     */
    fun getCurrentTime(): Long = lock.read {
        when {
            serverTime == NO_TIME -> NO_TIME
            // Without a base the stored server time is returned without advancing.
            elapsedBase == 0L -> serverTime
            else -> SystemClock.elapsedRealtime() - elapsedBase + serverTime
        }
    }

    // Maps an elapsed-realtime moment before the sync point onto server time.
    fun estimateServerTime(elapsedRealtime: Long): Long = lock.read {
        if (elapsedBase == 0L) {
            elapsedBase = SystemClock.elapsedRealtime()
        }

        // Zero stands for "now".
        val realtime = if (elapsedRealtime == 0L) {
            SystemClock.elapsedRealtime()
        } else {
            elapsedRealtime
        }

        // Example: base 10,000, moment 7,000 and serverTime 1,000,000 give 997,000; later moments
        // fall back to getCurrentTime, which the reentrant read lock allows to nest.
        if (elapsedBase - realtime > 0) {
            serverTime - (elapsedBase - realtime)
        } else {
            getCurrentTime()
        }
    }

    fun getServerTime(): Long = lock.read { serverTime }

    fun getElapsedBase(): Long = lock.read { elapsedBase }

    fun getLocalTimeAtSync(): Long = lock.read { localTimeAtSync }

    // True once synced and the server time differs from the local clock at sync by under five minutes.
    fun isRecentlySynced(): Boolean {
        lock.read {
            if (elapsedBase == 0L) return false
            return abs(serverTime - localTimeAtSync) < 300000L
        }
    }

    fun getElapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /**
     * Acts only while unsynced. Example: new 1,010,000 against cached 1,000,000 differs by 10,000
     * > 5,000, so it is adopted and persisted; a gap of 5,000 or less, or a negative one, keeps
     * the cached pair.
     */
    fun updateServerTime(serverTime: Long) = lock.write {
        if (this.serverTime == NO_TIME) {
            // runBlocking blocks the caller while holding the write lock until DataHub answers.
            val lastServerTime = runBlocking {
                DataHub.instance?.getServerTime()?.deferred?.await()
            } ?: NO_TIME
            val lastElapsedBase = runBlocking {
                DataHub.instance?.getElapsedBase()?.deferred?.await()
            } ?: 0L
            
            if (serverTime - lastServerTime > 5 * 1000) {
                this.serverTime = serverTime
                // Set only here; isRecentlySynced compares it with the server time.
                this.localTimeAtSync = System.currentTimeMillis()
                this.elapsedBase = SystemClock.elapsedRealtime()
                DataHub.instance?.setServerTime(this.serverTime)
                DataHub.instance?.setElapsedBase(elapsedBase)
            } else {
                this.serverTime = lastServerTime
                this.elapsedBase = lastElapsedBase
            }
        }
    }

    /**
     * Overwrites both fields unconditionally; an empty cache yields NO_TIME and 0.
     */
    fun restoreFromCache() = lock.write {
        val lastServerTime = runBlocking {
            DataHub.instance?.getServerTime()?.deferred?.await()
        } ?: NO_TIME
        val lastElapsedBase = runBlocking {
            DataHub.instance?.getElapsedBase()?.deferred?.await()
        } ?: 0L
        
        this.serverTime = lastServerTime
        this.elapsedBase = lastElapsedBase
    }

    fun startSyncThread() {
        // Starts a new thread on each call; the syncing flag in runSync keeps runs from
        // overlapping.
        Thread {
            runSync(this)
        }.start()
    }
}
