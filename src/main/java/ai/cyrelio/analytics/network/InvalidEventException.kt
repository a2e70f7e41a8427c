package ai.cyrelio.analytics.network

/**
 * 事件非法异常
 *
 * @param statusCode HTTP状态码
 * @param response 返回内容
 *
 */
class InvalidEventException(val statusCode: Int, val response: String) : NetworkException("Event is not valid (remote), response code: $statusCode, response: $response")
