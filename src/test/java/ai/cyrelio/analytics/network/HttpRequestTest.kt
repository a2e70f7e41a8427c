/*
 * Runs HttpRequest against a local TestServer. Async requests go through call(), which waits for
 * the callback on the main looper. Sync requests use executeSync, which gives an HttpResponse or
 * null. The tests cover query and body encoding, which status codes succeed, redirects, retries
 * and how onError picks its message.
 */
package ai.cyrelio.analytics.network

import ai.cyrelio.TestServer
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {

    private fun HttpExchange.answer(status: Int, body: String = "") {
        val bytes = body.toByteArray()
        // A length of -1 sends no body, so writing the empty array afterwards adds nothing.
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }

    // Answers with the query, else the body
    private fun echo() = TestServer { exchange, body ->
        exchange.answer(200, exchange.requestURI.rawQuery ?: body)
    }

    /**
     * Runs the main looper until the callback has finished; the result is what onSuccess got, or
     * "code: message" from onFailure.
     */
    private fun <T> call(builder: HttpRequest.RequestBuilder, callback: ResponseCallback<T>): Any? {
        var outcome: Any? = null
        var finished = false
        val deadline = System.currentTimeMillis() + 10_000
        builder.setCallBack(object : ResponseCallback<T>() {
            // Parsing is delegated to the given callback, so that callback type's parsing is
            // tested while the outcome is caught here.
            override fun parseResult(response: HttpResponse, result: String) = callback.parseResult(response, result)
            override fun onSuccess(result: T) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                outcome = result
            }
            override fun onFailure(code: Int, errorMessage: String?) {
                outcome = "$code: $errorMessage"
            }
            override fun onFinish() {
                finished = true
            }
        }).execute()
        // The callbacks are posted to the main looper, so it must be idled in the loop. The
        // deadline fails the test after 10 s.
        while (!finished) {
            assertTrue("no callback within 10 s", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return outcome
    }

    /**
     * Through call() only this callback's parsing is used; its own handlers do nothing.
     */
    private val string = object : ResponseCallback.StringCallback() {
        override fun onSuccess(result: String) {}
        override fun onFailure(code: Int, errorMessage: String?) {}
        override fun onFinish() {}
    }

    @Test
    fun asyncRequestsDeliverStringJsonAndLongResultsOnTheMainLooper() {
        echo().use { server ->
            val json = object : ResponseCallback.JsonCallback() {
                override fun onSuccess(result: JSONObject?) {}
                override fun onFailure(code: Int, errorMessage: String?) {}
            }
            val long = object : ResponseCallback.LongCallback() {
                override fun onSuccess(result: Long) {}
                override fun onFailure(code: Int, errorMessage: String?) {}
            }
            val post = { HttpRequest.RequestBuilder(RequestMethod.POST_ASYNC, server.url) }
            // A JSON body parses into a JSONObject, and "42" parses into a Long.
            assertEquals(1, (call(post().setData("{\"a\":1}"), json) as JSONObject).getInt("a"))
            assertEquals(42L, call(post().setData("42"), long))
            // POST params become a form-encoded body, with the space written as '+'.
            assertEquals("q=a+b", call(post().setParams(mapOf("q" to "a b")), string))
            // GET params go into the query in map order, which linkedMapOf keeps.
            assertEquals("q=1&r=2", call(HttpRequest.RequestBuilder(RequestMethod.GET_ASYNC, server.url).setParams(linkedMapOf("q" to "1", "r" to "2")), string))
        }
    }

    @Test
    fun syncRequestsReturnTheResponse() {
        echo().use { server ->
            val get = HttpRequest.RequestBuilder(RequestMethod.GET_SYNC, server.url + "?a=1").setParams(mapOf("b" to "2")).executeSync()
            assertEquals(200, get.statusCode)
            // The params are appended with '&' after the query already in the URL.
            assertEquals("a=1&b=2", get.result)
            val reserved = HttpRequest.RequestBuilder(RequestMethod.GET_SYNC, server.url).setParams(mapOf("q" to "a b&c=d")).executeSync()
            // '&' and '=' inside a value are percent-encoded, so they don't split the query.
            assertEquals("q=a+b%26c%3Dd", reserved.result)
            val post = HttpRequest.RequestBuilder(RequestMethod.POST_SYNC, server.url).setData("[1]").executeSync()
            assertEquals("[1]", post.result)
        }
    }

    @Test
    fun onlyTwoHundredAndTwoHundredFourSucceed() {
        // The status code is taken from the request body.
        TestServer { exchange, body -> exchange.answer(body.toInt(), if (body == "204") "" else "body $body") }.use { server ->
            val post = { data: String -> HttpRequest.RequestBuilder(RequestMethod.POST_ASYNC, server.url).setData(data) }
            // 204 succeeds with an empty result.
            assertEquals("", call(post("204"), string))
            // 201 fails, with the code and the response body.
            assertEquals("201: body 201", call(post("201"), string))
            // 201 gives null from executeSync.
            assertNull(HttpRequest.RequestBuilder(RequestMethod.POST_SYNC, server.url).setData("201").executeSync())
        }
    }

    @Test
    fun aRedirectIsFollowedOnceAtItsLocation() {
        // /moved redirects to /final, while /again redirects to /moved, which redirects once more.
        TestServer { exchange, _ ->
            when (exchange.requestURI.path) {
                "/final" -> exchange.answer(200, "arrived")
                "/again" -> exchange.responseHeaders.add("Location", "/moved").also { exchange.answer(302) }
                else -> exchange.responseHeaders.add("Location", "/final").also { exchange.answer(302) }
            }
        }.use { server ->
            val moved = HttpRequest.RequestBuilder(RequestMethod.GET_SYNC, server.url + "moved").executeSync()
            assertEquals("arrived", moved.result)
            // Two requests reached the server: the first and the one redirect.
            assertEquals(2, server.bodies.size)
            // A second redirect is not followed, so the result is null.
            assertNull(HttpRequest.RequestBuilder(RequestMethod.GET_SYNC, server.url + "again").executeSync())
        }
    }

    @Test
    fun exhaustedRetriesGiveNullOrOnFailure() {
        TestServer { exchange, _ -> exchange.answer(500, "down") }.use { server ->
            assertNull(HttpRequest.RequestBuilder(RequestMethod.POST_SYNC, server.url).setData("x").setRetryCount(3).executeSync())
            // Three attempts for a count of 3.
            assertEquals(3, server.bodies.size)
            assertEquals("500: down", call(HttpRequest.RequestBuilder(RequestMethod.POST_ASYNC, server.url).setData("x").setRetryCount(2), string))
            // Two more for a count of 2 (5 in all), with the failure message taken from the body.
            assertEquals(5, server.bodies.size)
            // A count of zero or less gives a single attempt
            assertNull(HttpRequest.RequestBuilder(RequestMethod.POST_SYNC, server.url).setData("x").setRetryCount(0).executeSync())
            assertEquals("500: down", call(HttpRequest.RequestBuilder(RequestMethod.POST_ASYNC, server.url).setData("x").setRetryCount(0), string))
            // One attempt each for the two zero counts, 7 in all.
            assertEquals(7, server.bodies.size)
        }
    }

    @Test
    fun onErrorTakesTheBodyThenTheMessageThenTheException() {
        val messages = mutableListOf<String?>()
        val callback = object : ResponseCallback.StringCallback() {
            override fun onSuccess(result: String) {}
            override fun onFailure(code: Int, errorMessage: String?) {
                messages.add(errorMessage)
            }
            override fun onFinish() {}
        }
        val failure = IOException("refused")
        // Each response lacks one more source than the one before.
        callback.onError(HttpResponse().apply { result = "body"; message = "msg"; exception = failure })
        callback.onError(HttpResponse().apply { message = "msg"; exception = failure })
        callback.onError(HttpResponse().apply { exception = failure })
        callback.onError(HttpResponse())
        // The failures arrive only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("body", "msg", failure.toString(), "unknown error"), messages)
    }
}
