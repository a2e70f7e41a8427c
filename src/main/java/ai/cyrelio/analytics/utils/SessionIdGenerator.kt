package ai.cyrelio.analytics.utils

import ai.cyrelio.ad.utils.generateUUID

object SessionIdGenerator {
    // A new random UUID for each session
    fun generate(): String = generateUUID()
}
