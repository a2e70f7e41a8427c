/*
 * Drives a named timer through DTAnalyticsUtils with start, pause, resume and end. The end stores
 * an event whose #duration is compared to the millisecond, since SystemClock.sleep advances
 * Robolectric's clock exactly.
 */
package ai.cyrelio.analytics

import ai.cyrelio.TestSdk
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTimerTest {

    @Before
    fun start() {
        TestSdk.start()
    }

    /**
     * Gives every stored duration for the name, in order, so a second end would show up as a
     * second entry.
     */
    private fun durations(name: String) =
        TestSdk.storedEvents().filter { it.getString("#event_name") == name }.map { it.getJSONObject("properties").getLong("#duration") }

    @Test
    fun aTimedEventCountsOnlyItsRunningTime() {
        DTAnalyticsUtils.trackTimerStart("level")
        SystemClock.sleep(1000)
        DTAnalyticsUtils.trackTimerPause("level")
        SystemClock.sleep(5000)
        DTAnalyticsUtils.trackTimerResume("level")
        SystemClock.sleep(2000)
        DTAnalyticsUtils.trackTimerEnd("level", mapOf<String, Any>("k" to "v"))

        val event = TestSdk.storedEvent("level").getJSONObject("properties")
        // 1000 ms before the pause plus 2000 ms after the resume; the 5000 paused ms are left out.
        assertEquals(3000, event.getLong("#duration"))
        assertEquals("v", event.getString("k"))
    }

    @Test
    fun repeatedPausesRestartsAndEndsKeepTheirRules() {
        DTAnalyticsUtils.trackTimerStart("paused")
        SystemClock.sleep(1000)
        DTAnalyticsUtils.trackTimerPause("paused")
        SystemClock.sleep(1000)
        DTAnalyticsUtils.trackTimerPause("paused")
        SystemClock.sleep(1000)
        DTAnalyticsUtils.trackTimerResume("paused")
        DTAnalyticsUtils.trackTimerEnd("paused")
        DTAnalyticsUtils.trackTimerEnd("paused")
        // The second pause adds nothing and the second end stores nothing, so only the first 1000
        // ms is counted, once.
        assertEquals(listOf(1000L), durations("paused"))

        DTAnalyticsUtils.trackTimerStart("restarted")
        SystemClock.sleep(1000)
        DTAnalyticsUtils.trackTimerStart("restarted")
        SystemClock.sleep(500)
        DTAnalyticsUtils.trackTimerEnd("restarted")
        // Starting again resets the timer, so only the 500 ms after the second start is counted.
        assertEquals(listOf(500L), durations("restarted"))
    }
}
