package ai.cyrelio.analytics.utils

import ai.cyrelio.analytics.config.SdkConfig

/**
 * The events the SDK tracks by itself; they are on while the config's autoTrack is.
 */
enum class PresetEvent {
    SessionStart,
    SessionEnd;

    val isOn: Boolean
        get() = SdkConfig.current().autoTrack
}
