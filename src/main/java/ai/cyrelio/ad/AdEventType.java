/*
 * Defines the four ad event type strings twice with identical values, once directly on the
 * interface and once in a nested holder class reached through CONSTANTS, so both copies must be
 * changed together.
 */
package ai.cyrelio.ad;

import org.jetbrains.annotations.NotNull;

public interface AdEventType {
    /**
     * CONSTANTS points at the holder's single INSTANCE, giving callers an object handle to the
     * same four values.
     */
    @NotNull
    AdEventTypeConstants CONSTANTS = AdEventTypeConstants.INSTANCE;

    @NotNull
    public static final String CLICK = "by_click";
    @NotNull
    public static final String LEFT_APP = "by_left_app";
    @NotNull
    public static final String IMPRESSION = "by_impression";
    @NotNull
    public static final String REWARDED = "by_rewarded";

    public static final class AdEventTypeConstants {
        public static final AdEventTypeConstants INSTANCE = new AdEventTypeConstants();

        @NotNull
        public static final String CLICK = "by_click";
        @NotNull
        public static final String LEFT_APP = "by_left_app";
        @NotNull
        public static final String IMPRESSION = "by_impression";
        @NotNull
        public static final String REWARDED = "by_rewarded";
    }
}
