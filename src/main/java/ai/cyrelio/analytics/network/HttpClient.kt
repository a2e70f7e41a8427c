/*
 * Opens one HttpURLConnection per call and writes the body if one is given. It reads the status,
 * message, Location, Date and body into an HttpResponse, and the connection is disconnected
 * whether the call succeeds or throws.
 */
package ai.cyrelio.analytics.network

import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one request on HttpURLConnection. Redirects are not followed: HttpRequest retries at the
 * redirect URL itself. Any exception comes back as an error response.
 */
class HttpClient {

    fun sendPost(url: String?, body: String?, contentType: String?, headers: Map<String, String>?): HttpResponse {
        return send(url, "POST", body, contentType, headers)
    }

    fun sendGet(url: String?, headers: Map<String, String>?): HttpResponse {
        return send(url, "GET", null, null, headers)
    }

    private fun send(url: String?, method: String, body: String?, contentType: String?, headers: Map<String, String>?): HttpResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                instanceFollowRedirects = false
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                // The Content-Type header is set only when one is given.
                contentType?.let { setRequestProperty("Content-Type", it) }
                headers?.forEach { (key, value) -> setRequestProperty(key, value) }
            }
            // Only a request with a body opens the output stream, so GET sends none.
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            HttpResponse().apply {
                statusCode = connection.responseCode
                message = connection.responseMessage
                // A relative Location is resolved against the connection's URL, e.g. "/b" on a
                // request to "/a/x" gives "/b" on the same host.
                redirectUrl = connection.getHeaderField("Location")?.let { URL(connection.url, it).toString() }
                serverTime = connection.date
                // At 400 and above the body is on errorStream, and reading inputStream would
                // throw.
                val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
                result = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // A body of "120" gives 120; "ok" or "" gives 0.
                longValue = result.trim().toLongOrNull() ?: 0L
            }
        } catch (e: Exception) {
            HttpRequest().errorResponse(e)
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * In ms, used for both the connect and the read timeout.
         */
        private const val TIMEOUT = 15000
    }
}
