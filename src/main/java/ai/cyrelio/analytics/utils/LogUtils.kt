/*
 * Thin wrappers over android.util.Log; d and warn take the caller's tag, while error and e use the
 * tag "CyreLio".
 */
package ai.cyrelio.analytics.utils

import android.util.Log

object LogUtils {
    private const val TAG = "CyreLio"

    @JvmStatic
    fun d(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun error(msg: String?) {
        Log.e(TAG, msg ?: "")
    }

    @JvmStatic
    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
