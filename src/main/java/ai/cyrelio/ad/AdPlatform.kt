package ai.cyrelio.ad

/**
 * The ad networks that AdIdResolver recognises by name; IDLE when none is known.
 */
enum class AdPlatform(val value: Int) {
    IDLE(-1),
    ADMOB(1),
    APPLOVIN(2),
    FACEBOOK(3),
    UNITY(4),
    IRONSOURCE(5),
    PANGLE(6),
    MINTEGRAL(7)
}
