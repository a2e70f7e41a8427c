package ai.cyrelio.analytics.network

/**
 * 网络异常基类
 */
abstract class NetworkException(msg: String) : Exception(msg)
