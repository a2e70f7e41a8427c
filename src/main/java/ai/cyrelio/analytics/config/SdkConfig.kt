package ai.cyrelio.analytics.config

/**
 * The config an app hands to DTAnalytics.init; [instance] and [current] both give the one in
 * force, an empty one until the SDK starts.
 */
class SdkConfig : BaseConfig() {
    // The collector that events and the server time sync are POSTed to
    var serverUrl: String? = null

    companion object {
        @Volatile
        var instance = SdkConfig()
            internal set

        fun current() = instance
    }
}
