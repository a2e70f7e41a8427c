package ai.cyrelio.analytics

/**
 * CyreLio ID 监听类，获取成功后的回调
 */
interface OnCyreLioIdListener {
    /**
     * cyreLioId is typed non-null, so Kotlin implementations need no null check.
     */
    fun onCyreLioIdCompleted(cyreLioId: String)

}
