/*
 * Turns an HttpResponse into a typed value and delivers it on the thread of a shared handler,
 * which defaults to the main looper. Subclasses supply parseResult; onResult parses on the
 * caller's thread and then posts onSuccess, while onError picks a message and posts onFailure.
 * onFinish always runs after either one, in the same posted runnable.
 */
package ai.cyrelio.analytics.network

import ai.cyrelio.analytics.utils.LogUtils
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

abstract class ResponseCallback<T> {

    interface ResponseKeys {

        companion object INSTANCE {
            const val CODE_KEY = "code"
            const val MSG_KEY = "msg"
            const val DATA_KEY = "data"
        }
    }

    /**
     * mainHandler lives in the companion, so replacing this var changes the callback thread for
     * every instance from then on.
     */
    companion object {
        /**
         * ResponseCallback是在post针对的Handler的那个Looper中回调的
         */
        var mainHandler: Handler = Handler(Looper.getMainLooper())
    }

    /**
     * The message falls back in order: body, then message, then exception text, then a fixed
     * string; an empty body with message "timeout" gives "timeout".
     */
    fun onError(response: HttpResponse) {
        val errorMessage: String = if (!TextUtils.isEmpty(response.result)) {
            response.result
        } else if (!TextUtils.isEmpty(response.message)) {
            response.message
        } else if (response.exception != null) {
            response.exception!!.toString()
        } else {
            "unknown error"
        }
        mainHandler.post {
            onFailure(response.statusCode, errorMessage)
            onFinish()
        }
    }

    fun onResult(response: HttpResponse) {
        val result: String = response.result
        // An exception thrown by parseResult escapes onResult, and then nothing is posted, so
        // neither onSuccess nor onFinish runs.
        val finalResult = parseResult(response, result)
        mainHandler.post {
            onSuccess(finalResult)
            onFinish()
        }
    }

    abstract fun parseResult(response: HttpResponse, result: String): T

    abstract fun onSuccess(result: T)

    abstract fun onFailure(code: Int, errorMessage: String?)

    abstract fun onFinish()

    /**
     * long类型的回调
     */
    abstract class LongCallback : ResponseCallback<Long>() {
        // The body is ignored; the value comes from response.longValue.
        override fun parseResult(response: HttpResponse, result: String): Long {
            return response.longValue
        }

        override fun onFinish() {}
    }

    /**
     * String类型的回调
     */
    abstract class StringCallback : ResponseCallback<String>() {
        /**
         * StringCallback does not implement onFinish, so its subclasses must.
         */
        override fun parseResult(response: HttpResponse, result: String): String {
            return result
        }
    }

    /**
     * 返回Json类型的回调
     */
    abstract class JsonCallback : ResponseCallback<JSONObject?>() {
        @Suppress("SpellCheckingInspection")
        override fun parseResult(response: HttpResponse, result: String): JSONObject? {
            return try {
                // An empty or malformed body becomes null, which still goes to onSuccess, not
                // onFailure.
                if (TextUtils.isEmpty(result)) {
                    null
                } else {
                    JSONObject(result)
                }
            } catch (ex: JSONException) {
                LogUtils.e(ex)
                null
            }

        }

        override fun onFinish() {}

    }
}
