/*
 * Exercises the SDK's start, its CyreLio ID, stored identifiers, properties, sessions and network
 * handling through CyreLioManager and DTAnalytics. A second TestSdk.start acts as a new process
 * that keeps only what storage holds. The ID is expected to be IdHasher's hash of the device id
 * and the app id joined by "+". The device id is the GAID when ad tracking is not limited, else
 * the Android ID.
 */
package ai.cyrelio.analytics

import ai.cyrelio.TestSdk
import ai.cyrelio.TestServer
import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.core.CyreLioManager
import ai.cyrelio.analytics.taskqueue.FirstQueue
import ai.cyrelio.analytics.taskqueue.SecondQueue
import ai.cyrelio.analytics.utils.DataStoreUtil
import ai.cyrelio.analytics.utils.IdHasher
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Date
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val manager get() = CyreLioManager.instance

    /**
     * Asks for the ID, runs asked, then drains the queues and the main looper so the listener has
     * fired before the ID is returned. If the listener never fires, the result is "".
     */
    private fun cyreLioId(asked: () -> Unit = {}): String {
        var id = ""
        manager.getCyreLioIdAsync(object : OnCyreLioIdListener {
            override fun onCyreLioIdCompleted(cyreLioId: String) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                id = cyreLioId
            }
        })
        asked()
        TestSdk.drain()
        return id
    }

    @Test
    fun initKeepsTheConfigAndSucceeds() {
        TestSdk.start(appId = "app-7")
        assertTrue(DTAnalytics.isSDKInitSuccess())
        assertEquals("app-7", SdkConfig.current().appId)
    }

    @Test
    fun cyreLioIdIsTheAndroidIdHashAndSurvivesARestart() {
        TestSdk.start()
        val id = cyreLioId()
        assertEquals(IdHasher.instance().hash("android-1+test-app"), id)

        TestSdk.start(androidId = "android-2")
        // Even with a different Android ID the ID stays the same, so it is read from storage, not
        // recomputed.
        assertEquals(id, cyreLioId())
    }

    @Test
    fun anIdAskedForWhileTheStoredOneLoadsArrives() {
        val app = TestSdk.start()
        val id = cyreLioId()
        // This clears memory but not the stored ID.
        TestSdk.restart()
        // Storage holds the start until a second hold stands before the stored ID's read. The
        // request waits until the main thread has handled what the read's task sent.
        val start = CountDownLatch(1)
        val read = CountDownLatch(1)
        val loaded = CountDownLatch(1)
        val asked = CountDownLatch(1)
        // Holding SecondQueue keeps init's storage work waiting.
        SecondQueue.execute { start.await() }
        DTAnalytics.init(app, SdkConfig().apply { appId = "test-app" })
        // The inner execute runs only when FirstQueue reaches this task, so the read hold lands on
        // SecondQueue behind what FirstQueue's earlier tasks handed it.
        FirstQueue.execute { SecondQueue.execute { read.await() } }
        start.countDown()
        // Init is expected to report success while the stored ID's read is still held.
        while (!DTAnalytics.isSDKInitSuccess()) Thread.sleep(10)
        // This task blocks FirstQueue until the ID has been requested and the read's results
        // handled.
        FirstQueue.execute { loaded.countDown(); asked.await() }
        // The request is made before the lambda runs. The lambda releases the read, waits for
        // FirstQueue to reach the blocking task, runs what the read posted to the main looper, and
        // then frees FirstQueue. The ID asked for mid-load must still be the stored one.
        assertEquals(id, cyreLioId {
            read.countDown()
            loaded.await()
            shadowOf(Looper.getMainLooper()).idle()
            asked.countDown()
        })
    }

    @Test
    fun theSameDeviceAndAppIdGiveTheSameIdAndAnotherAppIdAnother() {
        val app = TestSdk.start()
        val id = cyreLioId()
        // hashDeviceId uses the app ID from the current config, so re-initialising with
        // "other-app" changes its result.
        assertEquals(id, manager.hashDeviceId("android-1"))
        manager.initWithConfig(app, SdkConfig().apply { appId = "other-app" })
        assertNotEquals(id, manager.hashDeviceId("android-1"))
    }

    @Test
    fun aUsableGaidGivesTheId() {
        TestSdk.start(adInfo = AdvertisingIdClient.Info("gaid-1", false))
        assertEquals(IdHasher.instance().hash("gaid-1+test-app"), cyreLioId())
        // When the limit flag is false the GAID is used and reported.
        assertEquals("gaid-1", manager.getGaid())
    }

    @Test
    fun limitedAdTrackingFallsBackToTheAndroidId() {
        TestSdk.start(adInfo = AdvertisingIdClient.Info("gaid-1", true))
        assertEquals(IdHasher.instance().hash("android-1+test-app"), cyreLioId())
        // With limited tracking the GAID is reported as empty and the Android ID is used.
        assertEquals("", manager.getGaid())
        assertEquals("android-1", manager.getAndroidId())
    }

    @Test
    fun acidIsKeptAcrossARestartAndABlankOneIsStoredEmpty() {
        TestSdk.start()
        manager.setAcid("account-1")
        TestSdk.start()
        assertEquals("account-1", manager.getAcid())

        // A blank-only acid is expected back as an empty string after the restart.
        manager.setAcid("  ")
        TestSdk.start()
        assertEquals("", manager.getAcid())
    }

    @Test
    fun thirdPartyIdIsSentSavedAndRestored() {
        TestSdk.start()
        manager.reportAdjustId("adjust-1")
        manager.reportTenjinId("")
        val userSet = TestSdk.storedEvent("#user_set")
        assertEquals("#user_set", userSet.getString("#event_type"))
        assertEquals("adjust-1", userSet.getJSONObject("properties").getString("#latest_adjust_id"))
        // The empty Tenjin ID stores nothing, so the Adjust #user_set is the only event.
        assertEquals(1, TestSdk.storedEvents().size)

        TestSdk.start()
        // After the restart the saved ID comes back as the global property #adjust_id.
        assertEquals("adjust-1", manager.getGlobalProperties()["#adjust_id"])
    }

    @Test
    fun userPropertiesTravelWithEveryEventUntilRemoved() {
        TestSdk.start()
        assertEquals("Android", manager.getSdkType())
        assertEquals("1.0.0", manager.getSdkVersionName())
        manager.putProperty("level", 3)
        DTAnalytics.trackInternal("one", JSONObject())
        manager.removeProperty("level")
        DTAnalytics.trackInternal("two", JSONObject())

        // level was set before "one" and removed before "two", so only "one" carries it.
        val one = TestSdk.storedEvent("one").getJSONObject("properties")
        assertEquals(3, one.getInt("level"))
        assertEquals("android-1", one.getString("#android_id"))
        assertFalse(TestSdk.storedEvent("two").getJSONObject("properties").has("level"))
    }

    @Test
    fun checkPropertiesRefusesWhatAnEventCannotCarry() {
        // Keys starting with '#' and string or number values pass. Empty or blank keys and Date
        // values fail.
        assertTrue(DataStoreUtil.checkProperties(JSONObject().put("#ad_value", 1.5).put("name", "x")))
        assertFalse(DataStoreUtil.checkProperties(JSONObject().put("", 1)))
        assertFalse(DataStoreUtil.checkProperties(JSONObject().put(" ", 1)))
        assertFalse(DataStoreUtil.checkProperties(JSONObject().put("when", Date())))
    }

    @Test
    fun sessionsStartAndEndWithTheActivities() {
        TestSdk.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        TestSdk.drain()
        val first = TestSdk.storedEvent("#session_start").getJSONObject("properties")
        assertTrue(first.getBoolean("#is_first_time"))
        assertFalse(first.getBoolean("#resume_from_background"))

        SystemClock.sleep(4000)
        activity.pause().stop()
        TestSdk.drain()
        val end = TestSdk.storedEvent("#session_end").getJSONObject("properties")
        // This allows up to a second above the 4000 ms sleep.
        assertTrue(end.getLong("#session_duration") in 4000..4999)
        assertEquals(first.getString("#session_id"), end.getString("#session_id"))

        SystemClock.sleep(5000)
        activity.start().resume()
        val second = TestSdk.storedEvent("#session_start").getJSONObject("properties")
        assertFalse(second.getBoolean("#is_first_time"))
        assertTrue(second.getBoolean("#resume_from_background"))
        // The 5000 ms spent in the background is reported exactly, and a new session ID is drawn.
        assertEquals(5000, second.getLong("#background_duration"))
        assertNotEquals(first.getString("#session_id"), second.getString("#session_id"))
    }

    @Test
    fun aSecondBackgroundWithoutAForegroundSendsNoDuration() {
        TestSdk.start()
        // One foreground call followed by two background calls, going by the test's name. Both
        // background calls store a #session_end, but only the first has a duration to report.
        manager.onSessionChanged(true, false)
        manager.onSessionChanged(false, false)
        manager.onSessionChanged(false, false)
        val ends = TestSdk.storedEvents().filter { it.getString("#event_name") == "#session_end" }
        assertEquals(2, ends.size)
        assertTrue(ends[0].getJSONObject("properties").has("#session_duration"))
        assertFalse(ends[1].getJSONObject("properties").has("#session_duration"))
    }

    @Test
    fun networkChangesSetTheTypeAndReconnectingFlushes() {
        TestServer().use { server ->
            val app = TestSdk.start(serverUrl = server.url)
            // Waiting here lets the sync and its flush finish before the network changes, so their
            // uploads don't mix with the checks below.
            TestSdk.awaitServerTime()
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // single() also asserts that the SDK registered exactly one network callback.
            val callback = shadowOf(connectivity).networkCallbacks.single()

            callback.onLost(ShadowNetwork.newInstance(1))
            assertEquals("NONE", manager.getUserSetProperties()["#network_type"])
            DTAnalytics.trackInternal("offline", JSONObject())
            TestSdk.drain()
            // With the network lost the event stays stored and is not uploaded.
            assertFalse(server.bodies.any { it.contains("offline") })

            val wifi = ShadowNetwork.newInstance(2)
            shadowOf(connectivity).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
            callback.onAvailable(wifi)
            TestSdk.drain()
            assertEquals("WIFI", manager.getUserSetProperties()["#network_type"])
            // A network with Wi-Fi transport sets the type to WIFI, and reconnecting uploads the
            // event held back offline.
            assertTrue(server.bodies.any { it.contains("offline") })
        }
    }
}
