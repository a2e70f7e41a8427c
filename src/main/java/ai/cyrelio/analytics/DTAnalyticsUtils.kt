package ai.cyrelio.analytics

import ai.cyrelio.analytics.api.c
import org.json.JSONObject

open class DTAnalyticsUtils {
    companion object {
        /**
         * 开启事件计时器
         * @param eventName  事件名称
         */
        @JvmStatic
        fun trackTimerStart(eventName: String) {
            c.j.a().a(eventName)
        }

        /**
         * 暂停事件计时
         * @param eventName  事件名称
         */
        @JvmStatic
        fun trackTimerPause(eventName: String) {
            c.j.a().e(eventName)
        }

        /**
         * 恢复事件计时
         * @param eventName  事件名称
         */
        @JvmStatic
        fun trackTimerResume(eventName: String) {
            c.j.a().i(eventName)
        }

        /**
         * 结束计时并触发调用track事件，获取自计时开始或恢复开始的总时长
         * @param eventName 事件名称
         * @param properties 事件属性
         */
        @JvmStatic
        @JvmOverloads
        fun trackTimerEnd(eventName: String, properties: JSONObject = JSONObject()) {
            // Without properties, a new empty JSONObject is built on each call. @JvmOverloads also
            // gives Java callers a one-argument form.
            c.j.a().a(eventName, properties)
        }

        /**
         * 结束计时并触发调用track事件，获取自计时开始或恢复开始的总时长
         * @param eventName 事件名称
         * @param properties 事件属性
         */
        @JvmStatic
        fun trackTimerEnd(eventName: String, properties: Map<String, Any>) {
            // The map is copied into a JSONObject so this overload reaches the same end-timer call
            // as the JSONObject version.
            c.j.a().a(eventName, JSONObject(properties.toMutableMap()))
        }
    }
}
