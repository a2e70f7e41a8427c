/*
 * Groups the app channel string constants in one object.
 */
package ai.cyrelio.analytics

/**
 * 应用渠道
 */
object DTChannel {
    /**
     * A compile-time constant, so its value is inlined where it is used.
     */
    const val GP = "gp"
}
