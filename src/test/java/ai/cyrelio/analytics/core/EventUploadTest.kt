/*
 * Covers the server time sync, the periodic and failed uploads, and EventCorrector's calibration
 * of stored event times. Uploads go to a local TestServer. pending() counts the events DataHub
 * still stores, and the tests poll it until uploads have removed them. The corrector tests skip
 * the full start: they restart the SDK, set an ID and a server time by hand, and pass hand-built
 * stored records.
 */
package ai.cyrelio.analytics.core

import ai.cyrelio.TestSdk
import ai.cyrelio.TestServer
import ai.cyrelio.analytics.DTAnalytics
import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.utils.EventHub
import ai.cyrelio.analytics.utils.ServerTimeSync
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class EventUploadTest {
    private val sync get() = ServerTimeSync.getInstance()

    private fun pending() = runBlocking { DataHub.instance!!.getEventCount().await() }

    @Test
    fun anEventTrackedBeforeTheSyncIsUploadedOnTheServerClock() {
        val syncAnswered = CountDownLatch(1)
        // Every request waits on the latch, so the sync stays unanswered until it is counted down.
        // Once counted down, the latch stays open.
        TestServer { exchange, _ -> syncAnswered.await(); exchange.sendResponseHeaders(200, -1) }.use { server ->
            TestSdk.start(serverUrl = server.url)
            // Tracked while the sync is still unanswered.
            DTAnalytics.trackInternal("early", JSONObject().put("k", "v"))
            TestSdk.drain()
            syncAnswered.countDown()
            TestSdk.awaitServerTime()
            while (pending() != 0) Thread.sleep(20)

            // The first request the server sees is the sync, with body "[]".
            assertEquals("[]", server.bodies.first())
            val event = JSONArray(server.bodies.last()).getJSONObject(0)
            assertEquals("early", event.getString("#event_name"))
            assertEquals(CyreLioManager.instance.getCyreLioId(), event.getString("#dt_id"))
            // The early event takes the synced server time exactly.
            assertEquals(sync.getServerTime(), event.getLong("#event_time"))
            assertEquals("v", event.getJSONObject("properties").getString("k"))
        }
    }

    @Test
    fun theSyncTakesTheServersClockAndARestartWithoutServerRestoresIt() {
        TestServer().use { server ->
            val before = System.currentTimeMillis()
            TestSdk.start(serverUrl = server.url)
            TestSdk.awaitServerTime()
            val serverTime = sync.getServerTime()
            // The synced time must fall between a second before start and now.
            assertTrue(serverTime in before - 1000..System.currentTimeMillis())
            SystemClock.sleep(1500)
            // The current time advances from the synced time with the elapsed clock: 1500 ms of
            // sleep gives serverTime + 1500.
            assertEquals(serverTime + 1500, sync.getCurrentTime())
            DTAnalytics.trackInternal("after", JSONObject())
            assertEquals(serverTime + 1500, TestSdk.storedEvent("after").getLong("#event_time"))

            TestSdk.start()
            TestSdk.awaitServerTime()
            // Without a server URL, the stored server time is restored.
            assertEquals(serverTime, sync.getServerTime())
        }
    }

    @Test
    fun theRepeatingUploadSendsWhatWasStored() {
        TestServer().use { server ->
            TestSdk.start(serverUrl = server.url)
            TestSdk.awaitServerTime()
            DTAnalytics.trackInternal("later", JSONObject())
            TestSdk.drain()
            assertEquals(1, pending())
            // Advancing the main looper by 15 s runs its delayed tasks, which include the
            // repeating upload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            while (pending() != 0) Thread.sleep(20)
            assertTrue(server.bodies.last().contains("later"))
        }
    }

    @Test
    fun nothingIsDeletedWhenTheUploadFails() {
        // Only the root path answers 200, so the sync succeeds and uploads to /fail get 500.
        TestServer { exchange, _ -> exchange.sendResponseHeaders(if (exchange.requestURI.path == "/") 200 else 500, -1) }.use { server ->
            TestSdk.start(serverUrl = server.url)
            TestSdk.awaitServerTime()
            // The uploads go to a path that fails
            SdkConfig.current().serverUrl = server.url + "fail"
            DTAnalytics.trackInternal("kept", JSONObject())
            TestSdk.flush()
            assertTrue(server.bodies.last().contains("kept"))
            // The body reached the server, yet the failed upload leaves the event stored.
            assertEquals(1, pending())
        }
    }

    /**
     * Only EventHub is initialised, with #dt_id set as a preset and the server time set an hour
     * ahead of the device clock.
     */
    private fun startCorrector(): Long {
        TestSdk.restart()
        EventHub.initialize(RuntimeEnvironment.getApplication())
        CyreLioManager.instance.setPresetValue("#dt_id", "id-1")
        // An hour from the device clock, so the sync is not a recent one
        val serverTime = System.currentTimeMillis() + 3_600_000
        sync.updateServerTime(serverTime)
        return serverTime
    }

    /**
     * A stored record as correctEvents reads it: a calibration flag, the device time, the session
     * id and the event body.
     */
    private fun stored(calibrated: Boolean, eventTime: Long, sessionId: String, timeDevice: Long) = JSONObject()
        .put("time_calibrated", calibrated)
        .put("time_device", timeDevice)
        .put("time_session_id", sessionId)
        .put("body", JSONObject().put("#event_name", "e").put("#event_time", eventTime).put("properties", JSONObject()))

    private fun correct(vararg events: JSONObject): JSONArray {
        var corrected = ""
        // The callback is expected to run before correctEvents returns, otherwise corrected stays
        // empty.
        EventCorrector.get().correctEvents(JSONArray(events.toList()).toString()) { corrected = it }
        return JSONArray(corrected)
    }

    @Test
    fun theCorrectorCalibratesByTheEventsSession() {
        val serverTime = startCorrector()
        val base = sync.getElapsedBase()
        val atSync = sync.getLocalTimeAtSync()

        // A calibrated event keeps its time and gains #dt_id.
        val kept = correct(stored(true, 123L, sync.uuid, atSync)).getJSONObject(0)
        assertEquals(123L, kept.getLong("#event_time"))
        assertEquals("id-1", kept.getString("#dt_id"))

        val sameSession = correct(stored(false, base - 1000, sync.uuid, atSync)).getJSONObject(0)
        // In the sync's own session an uncalibrated time is read against the elapsed base: base -
        // 1000 becomes serverTime - 1000.
        assertEquals(serverTime - 1000, sameSession.getLong("#event_time"))

        val aligned = correct(stored(false, base - 60_000, "earlier", atSync - 60_000)).getJSONObject(0)
        // The elapsed offset (-60000) matches the device-time offset from the sync (-60000), so
        // the server-based time is used with no time_trusted flag.
        assertEquals(serverTime - 60_000, aligned.getLong("#event_time"))
        assertFalse(aligned.getJSONObject("properties").has("time_trusted"))

        val notAligned = correct(stored(false, base - 60_000, "earlier", atSync + 60_000)).getJSONObject(0)
        assertEquals(atSync + 60_000, notAligned.getLong("#event_time"))
        // The elapsed offset is -60000 but the device offset is +60000. They disagree, so the
        // device time is kept and time_trusted is set to false.
        assertFalse(notAligned.getJSONObject("properties").getBoolean("time_trusted"))
    }

    @Test
    fun theCorrectorDropsEventsWithoutACyreLioId() {
        startCorrector()
        CyreLioManager.instance.setPresetValue("#dt_id", "")
        // With an empty #dt_id the corrector returns an empty array.
        assertEquals(0, correct(stored(true, 123L, sync.uuid, 1L)).length())
    }
}
