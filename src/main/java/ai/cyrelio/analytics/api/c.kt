package ai.cyrelio.analytics.api

/**
 * Holds the one [d]: c.j.a() gives it.
 */
class c private constructor() {
    private val timers = d()

    fun a(): d = timers

    companion object {
        @JvmField
        val j = c()
    }
}
