/*
 * Abstract holder of mutable settings: cache limit, retry and flush values, identifiers, tracking
 * switches and extra JSON info.
 */
package ai.cyrelio.analytics.config

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

abstract class BaseConfig {
    
    // 32 MB
    var maxCacheSize = 33554432L
    var retryCount = 2
    var retryDelay = 0
    var flushCount = 0
    var flushInterval = 0
    lateinit var mContext: Context
    var appId: String? = null
    var deviceId = ""
    var autoTrack = true
    var reportEnabled = true
    var channel = ""

    var enabled = false

    /**
     * Starts true; atomic so updates are visible across threads.
     */
    var running = AtomicBoolean(true)
    var extraInfo: JSONObject? = null
}
