/*
 * Holds one ad's fields as plain mutable properties; unset means empty strings, zeros, false and
 * the IDLE values of AdType and AdPlatform.
 */
package ai.cyrelio.ad.utils

import ai.cyrelio.ad.AdPlatform
import ai.cyrelio.ad.AdType

/**
 * What AdEventTracker knows of one ad, keyed by its seq.
 */
class AdRecord {
    var id = ""
    var type = AdType.IDLE.value
    var platform = AdPlatform.IDLE.value
    var location = ""
    var seq = ""
    var properties: MutableMap<String, Any?>? = null
    var entrance = ""
    var mediation = 0
    var mediationId = ""
    var showTime = 0L
    var clickTime = 0L
    var leftAppTime = 0L
    var returnAppTime = 0L
    var isLeftApp = false
    var value = 0.0
    var currency = ""
    var precision = ""
    var country = ""
}
