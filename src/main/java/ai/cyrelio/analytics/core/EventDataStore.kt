package ai.cyrelio.analytics.core

import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.network.HttpRequest
import ai.cyrelio.analytics.network.RequestMethod
import ai.cyrelio.analytics.taskqueue.ThirdQueue
import ai.cyrelio.analytics.utils.ServerTimeSync
import kotlinx.coroutines.runBlocking

/**
 * The uploader: sends the stored events to the collector as one JSON array and deletes them once
 * the server has taken them. Uploads run one at a time on ThirdQueue.
 */
class EventDataStore private constructor() {

    // The collector URL, which the server time sync POSTs to as well
    val serverUrl: String?
        get() = SdkConfig.instance.serverUrl

    /**
     * Sends nothing while there is no CyreLio ID or no server time yet: the corrector would drop
     * the events, so they wait in storage.
     */
    fun flush() = ThirdQueue.execute {
        val dataHub = DataHub.instance ?: return@execute
        if (CyreLioManager.instance.getCyreLioId().isEmpty() || ServerTimeSync.getInstance().getServerTime() == ServerTimeSync.NO_TIME) {
            return@execute
        }
        val events = runBlocking { dataHub.readEvents().await() }
        if (events.isEmpty()) return@execute
        EventCorrector.get().correctEvents(events.joinToString(",", "[", "]") { it.second }) { data ->
            HttpRequest.RequestBuilder(RequestMethod.POST_SYNC, serverUrl)
                .setData(data)
                .setRetryCount(SdkConfig.current().retryCount)
                .executeSync()
                // executeSync gives null unless the server answered 200 or 204
                ?.let { dataHub.deleteEvents(events.last().first) }
        }
    }

    companion object {
        @Volatile
        var instance: EventDataStore? = null
            private set

        fun init() {
            if (instance == null) instance = EventDataStore()
        }
    }
}
