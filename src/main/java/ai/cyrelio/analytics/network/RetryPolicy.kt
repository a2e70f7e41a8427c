package ai.cyrelio.analytics.network

/**
 * The statuses that HttpRequest retries once at the response's redirect URL.
 */
object RetryPolicy {
    private val redirectStatuses = setOf(301, 302, 303, 307, 308)

    @JvmStatic
    fun shouldRetry(statusCode: Int): Boolean = statusCode in redirectStatuses
}
