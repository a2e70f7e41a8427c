/*
 * Turns the ad lifecycle callbacks of AdReporter into analytics events, each sent through
 * DTAnalytics.trackInternal under a "#ad_..." name. Each report method first passes its arguments
 * to updateRecord, which merges them into an AdRecord kept per seq. buildEventProperties then
 * rebuilds the event payload from that stored record, so fields set by an earlier call for the
 * same seq carry into later events. An empty seq, or properties rejected by
 * DataStoreUtil.checkProperties, makes the report drop without an event. Show, click and left-app
 * reports stamp elapsed-realtime times on the record, and flush later uses them to emit a
 * return-to-app event with the measured gaps.
 */
package ai.cyrelio.ad.api

import ai.cyrelio.ad.AdPlatform
import ai.cyrelio.ad.AdType
import ai.cyrelio.ad.utils.AdIdResolver
import ai.cyrelio.ad.utils.AdRecord
import ai.cyrelio.analytics.DTAnalytics
import ai.cyrelio.analytics.utils.DataStoreUtil
import ai.cyrelio.analytics.utils.LogUtils
import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import org.json.JSONObject

/**
 * One shared instance is obtained through getInstance, and the record map lives on that instance,
 * so every caller reporting for the same seq updates the same AdRecord.
 */
class AdEventTracker : AdReporter {

    /**
     * Keyed by seq. mutableMapOf gives a LinkedHashMap, and addRecord relies on its insertion
     * order to find the oldest entry.
     */
    private var adRecords: MutableMap<String, AdRecord> = mutableMapOf()
    private val maxRecords = 10

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AdEventTracker? = null

        /**
         * Double-checked locking: the volatile read outside the lock skips synchronization once
         * the instance exists, and the second read inside the lock keeps two threads racing on
         * first use from each creating a tracker.
         */
        fun getInstance(context: Context? = null): AdEventTracker {
            var tracker = instance
            if (tracker == null) {
                synchronized(this) {
                    tracker = instance
                    if (tracker == null) {
                        tracker = AdEventTracker()
                        instance = tracker
                    }
                }
            }
            return tracker!!
        }
    }

    override fun reportLoadBegin(
        id: String,
        type: Int,
        platform: Int,
        seq: String,
        properties: Map<String, Any>?,
        mediation: Int,
        mediationId: String,
    ) {
        // Load reports carry no location or entrance. The empty location leaves any stored
        // location untouched, while the defaulted entrance resets the record's entrance to an
        // empty string. A null return means the report was rejected, so no event is sent.
        updateRecord(
            id, type, platform,
            "", seq, properties,
            mediationCode = mediation, mediationId = mediationId
        ) ?: return
        trackEvent("#ad_load_begin", buildEventProperties(seq))
    }

    override fun reportLoadEnd(
        id: String,
        type: Int,
        platform: Int,
        loadDuration: Long,
        loadResult: Boolean,
        seq: String,
        errorCode: Int,
        errorMessage: String,
        properties: Map<String, Any>?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            "", seq, properties,
            mediationCode = mediation, mediationId = mediationId
        ) ?: return
        // Load timing and error fields go only into this event and are not stored on the record,
        // so later events for the seq do not include them.
        trackEvent("#ad_load_end", buildEventProperties(seq).apply {
            put("#load_duration", loadDuration)
            put("#load_result", loadResult)
            put("#error_code", errorCode)
            put("#error_message", errorMessage)
        })
    }

    override fun reportEntrance(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        ) ?: return
        trackEvent("#ad_entrance", buildEventProperties(seq))
    }

    override fun reportToShow(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        ) ?: return
        trackEvent("#ad_to_show", buildEventProperties(seq))
    }

    override fun reportShow(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        )?.apply {
            showTime = SystemClock.elapsedRealtime()
            trackEvent("#ad_show", buildEventProperties(seq))
        }
    }

    override fun reportShowFailed(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        errorCode: Int,
        errorMessage: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        )?.apply {
            // A failed show also sets showTime, so a click reported after a failure is measured
            // from this moment.
            showTime = SystemClock.elapsedRealtime()
            // The error keys are added to the record's own copy of the properties, which puts them
            // in this event's payload. The next updateRecord for the seq replaces that copy and
            // drops them. If the call passed null properties, nothing is added and the event
            // carries no error fields.
            this.properties?.apply {
                put("#error_code", errorCode)
                put("#error_message", errorMessage)
            }
            trackEvent("#ad_show_failed", buildEventProperties(seq))
        }
    }

    override fun reportImpression(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        ) ?: return
        trackEvent("#ad_impression", buildEventProperties(seq))
    }

    override fun reportOpen(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        ) ?: return
        trackEvent("#ad_open", buildEventProperties(seq))
    }

    override fun reportClose(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        ) ?: return
        trackEvent("#ad_close", buildEventProperties(seq))
    }

    override fun reportClick(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        )?.apply {
            // clickTime must be non-zero for flush to report a return, and flush measures the
            // click gap from showTime to this value.
            clickTime = SystemClock.elapsedRealtime()
            trackEvent("#ad_click", buildEventProperties(seq))
        }
    }

    override fun reportRewarded(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        ) ?: return
        trackEvent("#ad_rewarded", buildEventProperties(seq))
    }

    override fun reportConversion(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        conversionSource: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        ) ?: return
        // The conversion source goes only into this event and is not kept on the record.
        trackEvent("#ad_conversion", buildEventProperties(seq).apply {
            put("#ad_conversion_source", conversionSource)
        })
    }

    override fun reportLeftApp(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        )?.apply {
            // Setting isLeftApp marks this record as the one flush looks for when the app comes
            // back.
            leftAppTime = SystemClock.elapsedRealtime()
            isLeftApp = true
            trackEvent("#ad_left_app", buildEventProperties(seq))
        }
    }

    override fun reportPaid(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        value: Double,
        currencyCode: String,
        precision: String,
        properties: Map<String, Any>?,
        entrance: String?,
        mediation: Int,
        mediationId: String,
    ) {
        LogUtils.d(
            "reportPaid", """id: $id,
        type: $type,
        platform: $platform,
        location: $location,
        seq: $seq,
        value: $value,
        currency: $currencyCode,
        precision: $precision,
        entrance: $entrance?
        mediation: $mediation,
        mediationId: $mediationId"""
        )
        updateRecord(
            id, type, platform,
            location, seq, properties,
            entrance, mediation, mediationId
        )?.apply record@{
            this.value = value
            currency = currencyCode
            this.precision = precision
            trackEvent("#ad_paid", buildEventProperties(seq).apply {
                // A key supplied in the caller's properties wins over the stored value. For
                // example, properties holding "#ad_currency" as "EUR" send EUR even when
                // currencyCode is "USD". This overload never sets the country, so #ad_country_code
                // falls back to whatever an earlier paid report stored on the record.
                put("#ad_value", if (properties?.containsKey("#ad_value") == true) properties["#ad_value"] else this@record.value)
                put(
                    "#ad_currency",
                    if (properties?.containsKey("#ad_currency") == true) properties["#ad_currency"] else this@record.currency
                )
                put(
                    "#ad_precision",
                    if (properties?.containsKey("#ad_precision") == true) properties["#ad_precision"] else this@record.precision
                )
                put(
                    "#ad_country_code",
                    if (properties?.containsKey("#ad_country_code") == true) properties["#ad_country_code"] else this@record.country
                )
            })
        }
    }

    override fun reportPaid(
        id: String,
        type: Int,
        platform: String,
        adgroupName: String,
        adgroupType: String,
        location: String,
        seq: String,
        mediation: Int,
        mediationId: String,
        revenue: Double,
        currencyCode: String,
        precision: String,
        country: String,
        properties: Map<String, Any>?,
        entrance: String?,
    ) {
        LogUtils.d(
            "reportImpression", """id: $id,
        type: $type,
        platform: $platform,
        adgroupType: $adgroupType,
        location: $location,
        seq: $seq,
        mediation: $mediation,
        mediationId: $mediationId,
        value: $revenue,
        currency: $currencyCode,
        precision: $precision,
        country: $country,
        entrance: $entrance?"""
        )
        // The id and the platform code are not taken directly from the arguments. They are
        // resolved through AdIdResolver from the mediation id and the group name and type, and the
        // resolved platform's value is the Int stored on the record.
        updateRecord(
            AdIdResolver.resolveAdId(mediationId, id, adgroupType), type, AdIdResolver.resolvePlatform(mediation, platform, id, adgroupName, adgroupType).value,
            location, seq, properties,
            entrance, mediation, mediationId
        )?.apply record@{
            value = revenue
            currency = currencyCode
            this.precision = precision
            this.country = country
            // The four paid keys are put after the record's properties have been copied in, so the
            // record values override any same-named keys the caller supplied. This is the reverse
            // of the Int-platform overload above.
            trackEvent("#ad_paid", buildEventProperties(seq).apply {
                put("#ad_value", this@record.value)
                put("#ad_currency", this@record.currency)
                put("#ad_precision", this@record.precision)
                put("#ad_country_code", this@record.country)
            })
        }
    }

    override fun reportPaid(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        mediation: Int,
        mediationId: String,
        value: Double,
        precision: String,
        country: String,
        properties: Map<String, Any?>?,
    ) {
        LogUtils.d(
            "reportPaid", """id: $id,
        type: $type,
        platform: $platform,
        location: $location,
        seq: $seq,
        mediation: $mediation,
        mediationId: $mediationId,
        value: $value,
        country: $country,
        precision: $precision,
        mediation: $mediation,
        mediationId: $mediationId"""
        )
        // Passing no entrance resets the record's entrance to an empty string. No currency is set,
        // so the record keeps the currency from any earlier paid report, but this event does not
        // send it.
        updateRecord(
            id, type, platform,
            location, seq, properties,
            mediationCode = mediation, mediationId = mediationId
        )?.apply record@{
            this.value = value
            this.precision = precision
            this.country = country
            trackEvent("#ad_paid", buildEventProperties(seq).apply {
                put("#ad_value", this@record.value)
                put("#ad_precision", this@record.precision)
                put("#ad_country_code", this@record.country)
            })
        }
    }

    // Reports the return to the app after an ad click had taken the user away.
    override fun flush() {
        // Only the first away record in insertion order is handled per call. isLeftApp is cleared
        // before the checks, so a record is consumed even when its event is skipped.
        findForegroundRecord()?.let {
            it.returnAppTime = SystemClock.elapsedRealtime()
            it.isLeftApp = false
            // A zero time counts as never recorded, and a return no later than the departure is
            // also skipped. Example: show at 1000, click at 4000, left at 4100 and return at 9100
            // give #ad_click_gap 3000 and #ad_return_gap 5000.
            if (it.clickTime == 0L || it.leftAppTime == 0L || it.returnAppTime <= it.leftAppTime) {
                return
            }
            trackEvent("#ad_return_app", buildEventProperties(it.seq).apply {
                put("#ad_click_gap", it.clickTime - it.showTime)
                put("#ad_return_gap", it.returnAppTime - it.leftAppTime)
            })
        }
    }

    private fun trackEvent(event: String, properties: JSONObject) {
        DTAnalytics.trackInternal(event, properties)
    }

    /**
     * For an unknown seq the result is an empty object, so the event goes out with no ad fields.
     * The record's custom properties are put last, so a custom key with the same name as a
     * standard one, such as "#ad_location", replaces it.
     */
    private fun buildEventProperties(seq: String): JSONObject {
        return JSONObject().apply {
            adRecords[seq]?.let {
                put("#ad_id", it.id)
                put("#ad_type_code", it.type)
                put("#ad_platform_code", it.platform)
                put("#ad_mediation_code", it.mediation)
                put("#ad_mediation_id", it.mediationId)
                put("#ad_entrance", it.entrance)
                put("#ad_location", it.location)
                put("#ad_seq", seq)
                for ((k, v) in it.properties ?: mapOf()) {
                    put(k, v)
                }
            }
        }
    }

    /**
     * TextUtils.isEmpty is true for an empty string, so an empty seq throws here. updateRecord
     * catches the exception, prints it and returns null.
     */
    private fun assertNotEmpty(seq: String) {
        if (!TextUtils.isEmpty(seq)) {
            return
        }
        throw Exception()
    }

    /**
     * Keys come out in insertion order, so keys.first() is the oldest seq. Eviction starts only
     * once size is above 10, so the map settles at 11 entries, and each further new seq replaces
     * the oldest one.
     */
    private fun addRecord(seq: String) {
        if (adRecords.size > maxRecords && adRecords.keys.iterator().hasNext()) {
            adRecords.remove(adRecords.keys.first())
        }
        adRecords[seq] = AdRecord()
    }

    /**
     * Returns the record for seq after merging, or null when the seq is empty or the properties
     * fail the check. id, location, type and platform are overwritten only when the call carries a
     * real value (non-empty, or not the IDLE code), so a load report cannot erase a location set
     * by an earlier entrance report. Properties, entrance, mediation and mediationId are replaced
     * on every call, even by null or empty values.
     */
    private fun updateRecord(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        properties: Map<String, Any?>?,
        entrance: String? = "",
        mediationCode: Int,
        mediationId: String,
    ): AdRecord? {
        try {
            assertNotEmpty(seq)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        // Properties are checked as a JSONObject, and null properties become an empty object. With
        // org.json, a null map value removes the key instead of storing it.
        if (!DataStoreUtil.checkProperties(JSONObject().apply {
                for ((k, v) in properties ?: mapOf()) {
                    put(k, v)
                }
            })) {
            return null
        }
        // A new seq gets a fresh AdRecord before the merge, so the first report for any seq
        // creates its record.
        if (!adRecords.containsKey(seq)) {
            addRecord(seq)
        }
        adRecords[seq]?.apply {
            if (id.isNotEmpty()) this.id = id
            if (type != AdType.IDLE.value) this.type = type
            if (platform != AdPlatform.IDLE.value) this.platform = platform
            if (location.isNotEmpty()) this.location = location
            this.seq = seq
            // toMutableMap stores a separate copy, so reportShowFailed can add error keys without
            // changing the caller's map.
            this.properties = properties?.toMutableMap()
            this.entrance = entrance ?: ""
            mediation = mediationCode
            this.mediationId = mediationId
        }
        return adRecords[seq]
    }

    /**
     * Scans in insertion order and returns the first record marked as away. It returns null when
     * none is marked, in which case flush does nothing.
     */
    private fun findForegroundRecord(): AdRecord? {
        for ((_, v) in adRecords) {
            if (v.isLeftApp) {
                return v
            }
        }
        return null
    }
}
