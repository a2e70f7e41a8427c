package ai.cyrelio.analytics

/**
 * 三方数据回传的类型
 */
object DTThirdPartyShareType {
    /**
     * 使用Adjust作为数据回传的通道
     */
    const val ADJUST = 1
}
