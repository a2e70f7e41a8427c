/*
 * Keeps one EventTimer per event name in a process-wide singleton map, and every method locks that
 * map. A timer is started under its name, may be paused, resumed or given an end time, and is
 * taken out by getAndRemoveTimer or dropped by removeTimer or clearTimers.
 */
package ai.cyrelio.analytics.core

import ai.cyrelio.analytics.utils.LogUtils
import java.util.HashMap

class EventTimerManager {
    /** Guard with synchronized(eventTimers) */
    val eventTimers: MutableMap<String, EventTimer> = HashMap()

    fun startTimer(eventName: String, eventTimer: EventTimer) {
        synchronized(eventTimers) {
            // A second start under the same name replaces the earlier timer.
            eventTimers[eventName] = eventTimer
            LogUtils.d(TAG, "$eventName start timer")
        }
    }

    fun removeTimer(eventName: String) {
        synchronized(eventTimers) {
            eventTimers.remove(eventName)
        }
    }

    fun endTimer(eventName: String, endTime: Long) {
        synchronized(eventTimers) {
            val timer = eventTimers[eventName]
            if (timer != null) {
                timer.endTime = endTime
            }
            LogUtils.d(TAG, "$eventName end timer")
        }
    }

    fun setTimerPaused(eventName: String, pauseTime: Long, paused: Boolean) {
        try {
            synchronized(eventTimers) {
                val timer = eventTimers[eventName]
                // Only a change of state reaches pause, so repeated pause or resume calls are
                // no-ops.
                if(timer != null && timer.paused != paused ) {
                    timer.pause(paused, pauseTime)
                    LogUtils.d(TAG, "$eventName update Timer State, isPause :$paused")
                }
            }
        } catch (e: Exception) {

        }
    }

    fun getAndRemoveTimer(eventName: String): EventTimer? {
        synchronized(eventTimers) {
            // Read and removal happen under one lock, so two callers can't both get the same
            // timer.
            val timer = eventTimers[eventName]
            eventTimers.remove(eventName)
            return timer
        }
    }

    fun clearTimers() {
        try {
            synchronized(eventTimers) {
                eventTimers.clear()
            }
        } catch (e: Exception) {

        }
    }

    companion object {
        const val TAG = "CyreLio"
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EventTimerManager() }

        fun get() = instance
    }
}
