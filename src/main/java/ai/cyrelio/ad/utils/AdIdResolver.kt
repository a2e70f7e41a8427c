package ai.cyrelio.ad.utils

import ai.cyrelio.ad.AdPlatform

/**
 * Derives the ad id and network of a paid event reported with a mediation's names.
 */
object AdIdResolver {
    private const val ADMOB_ID_PREFIX = "ca-app-pub-"

    // The network's own placement id, else the mediation's ad unit id
    fun resolveAdId(mediationId: String, id: String, adgroupType: String): String {
        return id.ifEmpty { mediationId }
    }

    /**
     * Matches the network name, else the ad group name, against the known networks, e.g.
     * "Google AdMob" gives ADMOB; an AdMob ad unit id gives ADMOB too.
     */
    fun resolvePlatform(mediation: Int, platform: String, id: String, adgroupName: String, adgroupType: String): AdPlatform {
        val names = "$platform $adgroupName".lowercase().replace(" ", "")
        return AdPlatform.values().firstOrNull { it != AdPlatform.IDLE && names.contains(it.name.lowercase()) }
            ?: if (id.startsWith(ADMOB_ID_PREFIX)) AdPlatform.ADMOB else AdPlatform.IDLE
    }
}
