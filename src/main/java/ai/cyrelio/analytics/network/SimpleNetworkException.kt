package ai.cyrelio.analytics.network

/**
 * 简单网络异常
 *
 * @param msg 错误信息
 */
class SimpleNetworkException(msg: String) : NetworkException(msg)
