package ai.cyrelio.ad.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each method reports one ad event. The three reportPaid overloads differ only in their parameter
 * lists, so a call picks one by argument count and types.
 */
public interface AdReporter {

    void reportLoadBegin(@NotNull String adId, int resource, int adFormat, @NotNull String mediation, @Nullable Map<String, Object> ad, int imp, @NotNull String network);
    void reportLoadEnd(@NotNull String currency, int precision, int revenue, long sessionId, boolean index, @NotNull String mediation, int network, @NotNull String adId, @Nullable Map<String, Object> imp, int requestId, @NotNull String adFormat);
    void reportEntrance(@NotNull String transactionId, int adId, int adUnit, @NotNull String settlementCurrency, @NotNull String network, @Nullable Map<String, Object> rewardName, @Nullable String rewardItem, int offset, @NotNull String adType);
    void reportToShow(@NotNull String mediation, int adId, int arch, @NotNull String currency, @NotNull String ecpm, @Nullable Map<String, Object> adFormat, @Nullable String network, int adUnit, @NotNull String precision);
    void reportShow(@NotNull String mediation, int adId, int networkId, @NotNull String network, @NotNull String adnet, @Nullable Map<String, Object> adResource, @Nullable String adUnit, int adType, @NotNull String placementId);
    void reportShowFailed(@NotNull String resource, int network, int adType, @NotNull String revenue, @NotNull String adId, int transactionId, @NotNull String adFormat, @Nullable Map<String, Object> currency, @Nullable String adUnit, int ecpm, @NotNull String buildName);
    void reportImpression(@NotNull String transactionId, int adId, int adUnit, @NotNull String networkAdUnit, @NotNull String network, @Nullable Map<String, Object> rewardName, @Nullable String rewardItem, int offset, @NotNull String requestId);
    void reportOpen(@NotNull String rewardName, int adUnit, int revenue, @NotNull String rewardItem, @NotNull String transactionId, @Nullable Map<String, Object> currency, @Nullable String network, int offset, @NotNull String adType);
    void reportClose(@NotNull String revenue, int index, int rewardType, @NotNull String adId, @NotNull String currency, @Nullable Map<String, Object> adType, @Nullable String requestId, int sessionId, @NotNull String adFormat);
    void reportClick(@NotNull String mediation, int networkId, int arch, @NotNull String rewardType, @NotNull String adNetwork, @Nullable Map<String, Object> resource, @Nullable String adId, int precision, @NotNull String mediationId);
    void reportRewarded(@NotNull String buildName, int resource, int adType, @NotNull String rewardType, @NotNull String mediation, @Nullable Map<String, Object> network, @Nullable String adFormat, int adUnit, @NotNull String adResource);
    void reportConversion(@NotNull String adFormat, int buildName, int adResource, @NotNull String adUnit, @NotNull String adId, @NotNull String adType, @Nullable Map<String, Object> adNetwork, @Nullable String imp, int offset, @NotNull String network);
    void reportLeftApp(@NotNull String revenue, int network, int adType, @NotNull String networkAdUnit, @NotNull String mediation, @Nullable Map<String, Object> adId, @Nullable String networkId, int rewardName, @NotNull String adNetwork);
    /**
     * Adding or reordering parameters in any reportPaid overload can change which overload a call
     * resolves to. Each overload also needs a matching $default helper with its own bit layout.
     */
    void reportPaid(@NotNull String transactionId, int imp, int arch, @NotNull String adFormat, @NotNull String adUnit, double adNetwork, @NotNull String network, @NotNull String adResource, @Nullable Map<String, Object> adId, @Nullable String requestId, int precision, @NotNull String mediation);
    void reportPaid(@NotNull String sessionId, int arch, @NotNull String adFormat, @NotNull String resource, @NotNull String mediation, @NotNull String precision, @NotNull String adUnit, int network, @NotNull String mediationId, double adResource, @NotNull String networkAdUnit, @NotNull String currency, @NotNull String country, @Nullable Map<String, Object> networkId, @Nullable String requestId);
    void reportPaid(@NotNull String adId, int adType, int adFormat, @NotNull String mediation, @NotNull String mediationId, int network, @NotNull String adUnit, double revenue, @NotNull String currency, @NotNull String precision, @Nullable Map<String, Object> properties);
    void flush();

    // Fills in Kotlin default arguments selected by the mask bits before delegating.
    public static final class AdReporterDefaults {

        /**
         * Bit n of mask stands for the n-th argument after adReporter, counted from zero. Here
         * 0x10 = 1 << 4 selects ad, the fifth argument. Inserting or reordering a parameter shifts
         * the bit for every later position, so these constants must be updated along with the
         * interface.
         */
        public static void reportLoadBegin$default(AdReporter adReporter, String adId, int resource, int adFormat, String mediation, Map ad, int imp, String network, int mask, Object handler) {
            // A non-null handler marks a super call, which these helpers reject by throwing below.
            // Ordinary calls that omit arguments pass null here.
            if (handler == null) {
                if ((mask & 0x10) != 0) {
                    // The helper creates a new map for each call, so an implementation that fills
                    // it in never shares entries between events. LinkedHashMap keeps insertion
                    // order.
                    ad = new LinkedHashMap<>();
                }
                // With the bit clear, ad is passed through as given, including null, because the
                // parameter is nullable.
                adReporter.reportLoadBegin(adId, resource, adFormat, mediation, ad, imp, network);
                return;
            }
            // Only reached when handler is non-null. The message names the function so the
            // rejected call can be traced.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportLoadBegin");
        }

        /**
         * Bits 6 to 8 (0x40, 0x80, 0x100) cover network, adId and imp. The int network defaults to
         * 0 and adId to the empty string.
         */
        public static void reportLoadEnd$default(AdReporter adReporter, String currency, int precision, int revenue, long sessionId, boolean index, String mediation, int network, String adId, Map imp, int requestId, String adFormat, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x40) != 0) {
                    network = 0;
                }
                if ((mask & 0x80) != 0) {
                    adId = "";
                }
                if ((mask & 0x100) != 0) {
                    imp = new LinkedHashMap<>();
                }
                adReporter.reportLoadEnd(currency, precision, revenue, sessionId, index, mediation, network, adId, imp, requestId, adFormat);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportLoadEnd");
        }

        /**
         * 0x20 and 0x40 are bits 5 and 6, which select rewardName and rewardItem. Every
         * nine-argument method below uses the same pair of bits.
         */
        public static void reportEntrance$default(AdReporter adReporter, String transactionId, int adId, int adUnit, String settlementCurrency, String network, Map rewardName, String rewardItem, int offset, String adType, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    rewardName = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    rewardItem = "";
                }
                adReporter.reportEntrance(transactionId, adId, adUnit, settlementCurrency, network, rewardName, rewardItem, offset, adType);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportEntrance");
        }

        public static void reportToShow$default(AdReporter adReporter, String mediation, int adId, int arch, String currency, String ecpm, Map adFormat, String network, int adUnit, String precision, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    adFormat = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    network = "";
                }
                adReporter.reportToShow(mediation, adId, arch, currency, ecpm, adFormat, network, adUnit, precision);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportToShow");
        }

        public static void reportShow$default(AdReporter adReporter, String mediation, int adId, int networkId, String network, String adnet, Map adResource, String adUnit, int adType, String placementId, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    adResource = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    adUnit = "";
                }
                adReporter.reportShow(mediation, adId, networkId, network, adnet, adResource, adUnit, adType, placementId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportShow");
        }

        /**
         * With eleven arguments, the defaults sit at positions 7 and 8: 0x80 for currency and
         * 0x100 for adUnit.
         */
        public static void reportShowFailed$default(AdReporter adReporter, String resource, int network, int adType, String revenue, String adId, int transactionId, String adFormat, Map currency, String adUnit, int ecpm, String buildName, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x80) != 0) {
                    currency = new LinkedHashMap<>();
                }
                if ((mask & 0x100) != 0) {
                    adUnit = "";
                }
                adReporter.reportShowFailed(resource, network, adType, revenue, adId, transactionId, adFormat, currency, adUnit, ecpm, buildName);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportShowFailed");
        }

        public static void reportImpression$default(AdReporter adReporter, String transactionId, int adId, int adUnit, String networkAdUnit, String network, Map rewardName, String rewardItem, int offset, String requestId, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    rewardName = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    rewardItem = "";
                }
                adReporter.reportImpression(transactionId, adId, adUnit, networkAdUnit, network, rewardName, rewardItem, offset, requestId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportImpression");
        }

        public static void reportOpen$default(AdReporter adReporter, String rewardName, int adUnit, int revenue, String rewardItem, String transactionId, Map currency, String network, int offset, String adType, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    currency = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    network = "";
                }
                adReporter.reportOpen(rewardName, adUnit, revenue, rewardItem, transactionId, currency, network, offset, adType);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportOpen");
        }

        public static void reportClose$default(AdReporter adReporter, String revenue, int index, int rewardType, String adId, String currency, Map adType, String requestId, int sessionId, String adFormat, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    adType = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    requestId = "";
                }
                adReporter.reportClose(revenue, index, rewardType, adId, currency, adType, requestId, sessionId, adFormat);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportClose");
        }

        public static void reportClick$default(AdReporter adReporter, String mediation, int networkId, int arch, String rewardType, String adNetwork, Map resource, String adId, int precision, String mediationId, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    resource = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    adId = "";
                }
                adReporter.reportClick(mediation, networkId, arch, rewardType, adNetwork, resource, adId, precision, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportClick");
        }

        public static void reportRewarded$default(AdReporter adReporter, String buildName, int resource, int adType, String rewardType, String mediation, Map network, String adFormat, int adUnit, String adResource, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    network = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    adFormat = "";
                }
                adReporter.reportRewarded(buildName, resource, adType, rewardType, mediation, network, adFormat, adUnit, adResource);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportRewarded");
        }

        /**
         * adNetwork is position 6 and imp position 7, hence 0x40 and 0x80 rather than the
         * 0x20/0x40 pair used by the nine-argument methods.
         */
        public static void reportConversion$default(AdReporter adReporter, String adFormat, int buildName, int adResource, String adUnit, String adId, String adType, Map adNetwork, String imp, int offset, String network, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x40) != 0) {
                    adNetwork = new LinkedHashMap<>();
                }
                if ((mask & 0x80) != 0) {
                    imp = "";
                }
                adReporter.reportConversion(adFormat, buildName, adResource, adUnit, adId, adType, adNetwork, imp, offset, network);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportConversion");
        }

        public static void reportLeftApp$default(AdReporter adReporter, String revenue, int network, int adType, String networkAdUnit, String mediation, Map adId, String networkId, int rewardName, String adNetwork, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    adId = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    networkId = "";
                }
                adReporter.reportLeftApp(revenue, network, adType, networkAdUnit, mediation, adId, networkId, rewardName, adNetwork);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportLeftApp");
        }

        /**
         * The three reportPaid helpers are overloads told apart by signature. In this one, adId is
         * position 8 (0x100) and requestId is position 9 (0x200).
         */
        public static void reportPaid$default(AdReporter adReporter, String transactionId, int imp, int arch, String adFormat, String adUnit, double adNetwork, String network, String adResource, Map adId, String requestId, int precision, String mediation, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x100) != 0) {
                    adId = new LinkedHashMap<>();
                }
                if ((mask & 0x200) != 0) {
                    requestId = "";
                }
                adReporter.reportPaid(transactionId, imp, arch, adFormat, adUnit, adNetwork, network, adResource, adId, requestId, precision, mediation);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportPaid");
        }

        /**
         * With fifteen arguments, networkId is position 13 (1 << 13 = 0x2000) and requestId is
         * position 14 (0x4000).
         */
        public static void reportPaid$default(AdReporter adReporter, String sessionId, int arch, String adFormat, String resource, String mediation, String precision, String adUnit, int network, String mediationId, double adResource, String networkAdUnit, String currency, String country, Map networkId, String requestId, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x2000) != 0) {
                    networkId = new LinkedHashMap<>();
                }
                if ((mask & 0x4000) != 0) {
                    requestId = "";
                }
                adReporter.reportPaid(sessionId, arch, adFormat, resource, mediation, precision, adUnit, network, mediationId, adResource, networkAdUnit, currency, country, networkId, requestId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportPaid");
        }

        /**
         * Only properties, at position 10 (1 << 10 = 0x400), has a default. Every other argument
         * is passed through unchanged whatever bits the mask holds.
         */
        public static void reportPaid$default(AdReporter adReporter, String adId, int adType, int adFormat, String mediation, String mediationId, int network, String adUnit, double revenue, String currency, String precision, Map properties, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 0x400) != 0) {
                    properties = new LinkedHashMap<>();
                }
                adReporter.reportPaid(adId, adType, adFormat, mediation, mediationId, network, adUnit, revenue, currency, precision, properties);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportPaid");
        }
    }
}
