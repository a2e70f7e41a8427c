/*
 * Checks the ad event tracker by making reports through its singleton and reading back the events
 * the SDK stored. Every test starts with a fresh SDK from TestSdk.start. Reports are keyed by a
 * seq string. A later report with a blank id, platform or location is expected to take those
 * values from the record kept for its seq. Its own caller properties and entrance stay its own.
 * The tests also cover the return-to-app gaps, the cap on kept records, rejected input and the
 * three paid overloads.
 */
package ai.cyrelio.ad

import ai.cyrelio.TestSdk
import ai.cyrelio.ad.api.AdEventTracker
import android.app.Activity
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdEventTrackerTest {
    private val ads get() = AdEventTracker.getInstance()
    /**
     * The IDLE type's value is passed as the blank ad type in reports that should borrow from an
     * earlier record.
     */
    private val idle = AdType.IDLE.value

    @Before
    fun start() {
        TestSdk.start()
    }

    /**
     * Reads the newest stored event of that name, so after several reports of one name it sees the
     * latest.
     */
    private fun sent(name: String): JSONObject = TestSdk.storedEvent(name).getJSONObject("properties")

    private fun names() = TestSdk.storedEvents().map { it.getString("#event_name") }

    @Test
    fun showAndPaidCarryTheRecordAndBlanksKeepItsIdAndLocation() {
        ads.reportShow("ad-1", 2, 3, "home", "s1", mapOf("k" to "v"), "menu", 4, "m-1")
        // Same seq s1 as the show, with a blank id, platform, location and entrance.
        ads.reportPaid("", idle, AdPlatform.IDLE.value, "", "s1", 0.5, "USD", "exact", null, null, 4, "m-1")

        val show = sent("#ad_show")
        assertEquals("ad-1", show.getString("#ad_id"))
        assertEquals(2, show.getInt("#ad_type_code"))
        assertEquals(3, show.getInt("#ad_platform_code"))
        assertEquals(4, show.getInt("#ad_mediation_code"))
        assertEquals("m-1", show.getString("#ad_mediation_id"))
        assertEquals("menu", show.getString("#ad_entrance"))
        assertEquals("home", show.getString("#ad_location"))
        assertEquals("s1", show.getString("#ad_seq"))
        assertEquals("v", show.getString("k"))

        // The id, platform and location come from the show's record. The entrance stays the paid
        // report's own blank, and the show's property k is not carried over.
        val paid = sent("#ad_paid")
        assertEquals("ad-1", paid.getString("#ad_id"))
        assertEquals(3, paid.getInt("#ad_platform_code"))
        assertEquals("home", paid.getString("#ad_location"))
        assertEquals("", paid.getString("#ad_entrance"))
        assertEquals(0.5, paid.getDouble("#ad_value"), 0.0)
        assertEquals("USD", paid.getString("#ad_currency"))
        assertFalse(paid.has("k"))
    }

    @Test
    fun comingBackAfterAClickAndLeavingSendsTheGaps() {
        // setup leaves the activity resumed, so the pause and stop below send the app to the
        // background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        ads.reportShow("ad-1", 2, 3, "home", "s1", null, "", 0, "")
        // Robolectric's SystemClock.sleep moves the simulated clock by exactly the given time,
        // which is why the gaps can be compared exactly.
        SystemClock.sleep(3000)
        ads.reportClick("ad-1", 2, 3, "home", "s1", null, "", 0, "")
        ads.reportLeftApp("ad-1", 2, 3, "home", "s1", null, "", 0, "")
        activity.pause().stop()
        SystemClock.sleep(4000)
        activity.start().resume()

        // 3000 ms passed from show to click and 4000 ms from leaving to coming back.
        val back = sent("#ad_return_app")
        assertEquals(3000, back.getLong("#ad_click_gap"))
        assertEquals(4000, back.getLong("#ad_return_gap"))
    }

    @Test
    fun aNewSeqPastTheLimitEvictsTheOldestRecord() {
        // Twelve records, seqs s0 to s11. The record for s10 is expected to survive and the one
        // for s0 to be gone, so the oldest is evicted first.
        for (i in 0..11) ads.reportShow("ad-$i", 2, 3, "home", "s$i", null, "", 0, "")
        ads.reportClick("", idle, AdPlatform.IDLE.value, "", "s10", null, "", 0, "")
        assertEquals("ad-10", sent("#ad_click").getString("#ad_id"))
        ads.reportClick("", idle, AdPlatform.IDLE.value, "", "s0", null, "", 0, "")
        // No record is found for s0, so the blank id stays blank.
        assertEquals("", sent("#ad_click").getString("#ad_id"))
    }

    @Test
    fun entranceImpressionAndOpenAreSent() {
        ads.reportEntrance("ad-1", 2, 3, "home", "s1", null, "", 0, "")
        ads.reportImpression("ad-1", 2, 3, "home", "s1", null, "", 0, "")
        ads.reportOpen("ad-1", 2, 3, "home", "s1", null, "", 0, "")
        // The filter ignores the events the SDK stores on its own at start. The ad events are
        // expected in report order.
        assertEquals(listOf("#ad_entrance", "#ad_impression", "#ad_open"), names().filter { it.startsWith("#ad_") })
    }

    @Test
    fun anEmptySeqOrABadPropertySendsNothing() {
        // An empty seq, or a property with an empty key, each make the click be dropped.
        ads.reportClick("ad-1", 2, 3, "home", "", null, "", 0, "")
        ads.reportClick("ad-1", 2, 3, "home", "s1", mapOf("" to 1), "", 0, "")
        assertTrue(names().none { it == "#ad_click" })
    }

    @Test
    fun showFailedPutsTheErrorIntoTheRecordsProperties() {
        // The error code and message are separate arguments, yet they are expected among the
        // event's properties.
        ads.reportShowFailed("ad-1", 2, 3, "home", "s1", 7, "no fill", mapOf("k" to "v"), "", 0, "")
        val failed = sent("#ad_show_failed")
        assertEquals(7, failed.getInt("#error_code"))
        assertEquals("no fill", failed.getString("#error_message"))
    }

    @Test
    fun thePaidFormsWeighCallerPropertiesAndArgumentsDifferently() {
        // In this form the caller's #ad_value of 9.0 overrides the 0.5 argument.
        ads.reportPaid("ad-1", 2, 3, "home", "s1", 0.5, "USD", "exact", mapOf("#ad_value" to 9.0), "", 0, "")
        assertEquals(9.0, sent("#ad_paid").getDouble("#ad_value"), 0.0)

        // This form names the platform as a string, which is mapped to ADMOB's code. It uses the
        // unit id as #ad_id when the id is blank, and here the arguments win over the caller's
        // #ad_value.
        ads.reportPaid("", 2, "Google AdMob", "", "", "home", "s2", 1, "unit-9", 0.5, "EUR", "exact", "DE", mapOf("#ad_value" to 9.0), "")
        val mediated = sent("#ad_paid")
        assertEquals(0.5, mediated.getDouble("#ad_value"), 0.0)
        assertEquals("unit-9", mediated.getString("#ad_id"))
        assertEquals(AdPlatform.ADMOB.value, mediated.getInt("#ad_platform_code"))
        assertEquals("DE", mediated.getString("#ad_country_code"))

        // This form carries a country code but no currency.
        ads.reportPaid("ad-3", 2, 3, "home", "s3", 0, "unit-3", 0.5, "exact", "US", mapOf("k" to "v"))
        val third = sent("#ad_paid")
        assertEquals("US", third.getString("#ad_country_code"))
        assertFalse(third.has("#ad_currency"))
    }
}
