/*
 * Declares a reporter that receives one call per ad lifecycle event, and a flush method that takes
 * no arguments. Each event call carries identifiers such as id, type, platform and seq, plus
 * optional properties and, for most events, location, entrance and mediation data. The nested
 * helper class has one static method for each report method except flush, taking the same
 * arguments in the same order followed by an int mask and a handler object. When handler is null,
 * it replaces every argument whose mask bit is set with its default and forwards the call to the
 * matching method of the given reporter; otherwise it throws without calling the reporter.
 */
package ai.cyrelio.ad.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdReporter {

    /**
     * The load events take no location or entrance; properties is the only nullable argument here.
     */
    void reportLoadBegin(@NotNull String id, int type, int platform, @NotNull String seq, @Nullable Map<String, Object> properties, int mediation, @NotNull String mediationId);
    /**
     * errorCode and errorMessage are required here, but the helper below can fill them with 0 and
     * the empty string.
     */
    void reportLoadEnd(@NotNull String id, int type, int platform, long loadDuration, boolean loadResult, @NotNull String seq, int errorCode, @NotNull String errorMessage, @Nullable Map<String, Object> properties, int mediation, @NotNull String mediationId);
    /**
     * entrance and properties are nullable; the other reference arguments are annotated non-null.
     */
    void reportEntrance(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportToShow(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportShow(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    /**
     * Adds errorCode and errorMessage between seq and properties, which shifts the helper's mask
     * bits for the later arguments.
     */
    void reportShowFailed(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, int errorCode, @NotNull String errorMessage, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportImpression(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportOpen(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportClose(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportClick(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportRewarded(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    /**
     * conversionSource sits between seq and properties and has no default in the helper.
     */
    void reportConversion(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @NotNull String conversionSource, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    void reportLeftApp(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    /**
     * The three reportPaid overloads differ by signature: this one takes a currencyCode and an
     * entrance.
     */
    void reportPaid(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, double value, @NotNull String currencyCode, @NotNull String precision, @Nullable Map<String, Object> properties, @Nullable String entrance, int mediation, @NotNull String mediationId);
    /**
     * The platform argument is a String here, not an int, which together with the adgroup fields
     * keeps this overload distinct from the other two.
     */
    void reportPaid(@NotNull String id, int type, @NotNull String platform, @NotNull String adgroupName, @NotNull String adgroupType, @NotNull String location, @NotNull String seq, int mediation, @NotNull String mediationId, double revenue, @NotNull String currencyCode, @NotNull String precision, @NotNull String country, @Nullable Map<String, Object> properties, @Nullable String entrance);
    /**
     * This overload has no currencyCode and no entrance, so its helper checks only one mask bit.
     */
    void reportPaid(@NotNull String id, int type, int platform, @NotNull String location, @NotNull String seq, int mediation, @NotNull String mediationId, double value, @NotNull String precision, @NotNull String country, @Nullable Map<String, Object> properties);
    void flush();

    // Fills in Kotlin default arguments selected by the mask bits before delegating.
    public static final class AdReporterDefaults {

        /**
         * Bit n of mask stands for the n-th argument after adReporter, counted from zero. Here
         * 0x10 = 1 << 4 selects properties, the fifth argument. Inserting or reordering a parameter
         * shifts the bit for every later position, so these constants must be updated along with
         * the interface.
         */
        public static void reportLoadBegin$default(AdReporter adReporter, String id, int type, int platform, String seq, Map properties, int mediation, String mediationId, int mask, Object handler) {
            // Defaults are applied only when handler is null; any non-null handler skips straight
            // to the exception below.
            if (handler == null) {
                if ((mask & 0x10) != 0) {
                    // A new LinkedHashMap is built on each call, so no two calls share a defaulted
                    // map. Bits other than 0x10 are never tested here: a mask of 0x30 still
                    // replaces only properties.
                    properties = new LinkedHashMap<>();
                }
                // With the bit clear, properties is passed through as given, including null,
                // because the parameter is nullable.
                adReporter.reportLoadBegin(id, type, platform, seq, properties, mediation, mediationId);
                // Returning here keeps the successful path from falling through to the throw.
                return;
            }
            // The reporter is never called on this path, and the message names the function that
            // was invoked.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportLoadBegin");
        }

        /**
         * Bits 6 to 8 (0x40, 0x80, 0x100) cover errorCode, errorMessage and properties. The int
         * errorCode defaults to 0 and errorMessage to the empty string.
         */
        public static void reportLoadEnd$default(AdReporter adReporter, String id, int type, int platform, long loadDuration, boolean loadResult, String seq, int errorCode, String errorMessage, Map properties, int mediation, String mediationId, int mask, Object handler) {
            if (handler == null) {
                // Each bit is tested on its own. With mask 0x1C0 all three arguments are
                // defaulted, while mask 0x80 replaces only errorMessage and forwards errorCode
                // exactly as passed.
                if ((mask & 0x40) != 0) {
                    errorCode = 0;
                }
                if ((mask & 0x80) != 0) {
                    errorMessage = "";
                }
                if ((mask & 0x100) != 0) {
                    properties = new LinkedHashMap<>();
                }
                // loadDuration and loadResult have no default bits and always reach the reporter
                // unchanged.
                adReporter.reportLoadEnd(id, type, platform, loadDuration, loadResult, seq, errorCode, errorMessage, properties, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportLoadEnd");
        }

        /**
         * 0x20 and 0x40 are bits 5 and 6, which select properties and entrance. Every
         * nine-argument method below uses the same pair of bits.
         */
        public static void reportEntrance$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            if (handler == null) {
                // For example, mask 0x60 replaces both properties and entrance, while mask 0x20
                // leaves entrance as given, which can be null.
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    // A defaulted entrance becomes the empty string, not null, so implementations
                    // see "" when the caller omitted it.
                    entrance = "";
                }
                // mask and handler are consumed here and are not forwarded to the reporter.
                adReporter.reportEntrance(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportEntrance");
        }

        public static void reportToShow$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // Same defaulting as reportEntrance; only the forwarding target differs.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportToShow, keeping the interface's argument order.
                adReporter.reportToShow(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportToShow");
        }

        public static void reportShow$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // A null handler again selects the defaulting path.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportShow.
                adReporter.reportShow(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportShow");
        }

        /**
         * With eleven arguments, the defaults sit at positions 7 and 8: 0x80 for properties and
         * 0x100 for entrance.
         */
        public static void reportShowFailed$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, int errorCode, String errorMessage, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            if (handler == null) {
                // errorCode and errorMessage have no default bits, unlike in reportLoadEnd, so
                // callers always supply them. Mask 0x180 defaults both properties and entrance.
                if ((mask & 0x80) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x100) != 0) {
                    entrance = "";
                }
                // The error fields are forwarded unchanged, between seq and properties.
                adReporter.reportShowFailed(id, type, platform, location, seq, errorCode, errorMessage, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportShowFailed");
        }

        public static void reportImpression$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // Position 5 (0x20) is properties and position 6 (0x40) is entrance, as in the other
            // nine-argument helpers.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportImpression.
                adReporter.reportImpression(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportImpression");
        }

        public static void reportOpen$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // A defaulted properties map is empty but mutable, so a reporter can add entries to
            // it.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportOpen.
                adReporter.reportOpen(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportOpen");
        }

        public static void reportClose$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // Mask bits above 0x40 are ignored by this helper.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportClose.
                adReporter.reportClose(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportClose");
        }

        public static void reportClick$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // With mask 0 nothing is replaced and every argument is forwarded as passed.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportClick.
                adReporter.reportClick(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportClick");
        }

        public static void reportRewarded$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // Same two bits as the other nine-argument helpers; a set bit always wins over the
            // value passed in.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportRewarded.
                adReporter.reportRewarded(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportRewarded");
        }

        /**
         * properties is position 6 and entrance position 7, hence 0x40 and 0x80 rather than the
         * 0x20/0x40 pair used by the nine-argument methods.
         */
        public static void reportConversion$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, String conversionSource, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            if (handler == null) {
                // The extra conversionSource argument at position 5 pushes properties to bit 6.
                // Mask 0xC0 defaults both properties and entrance.
                if ((mask & 0x40) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x80) != 0) {
                    entrance = "";
                }
                // conversionSource is forwarded unchanged because it has no default.
                adReporter.reportConversion(id, type, platform, location, seq, conversionSource, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportConversion");
        }

        public static void reportLeftApp$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            // Identical layout to the other nine-argument helpers.
            if (handler == null) {
                if ((mask & 0x20) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x40) != 0) {
                    entrance = "";
                }
                // Forwards to reportLeftApp.
                adReporter.reportLeftApp(id, type, platform, location, seq, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportLeftApp");
        }

        /**
         * The three reportPaid helpers are overloads told apart by signature. In this one,
         * properties is position 8 (0x100) and entrance is position 9 (0x200).
         */
        public static void reportPaid$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, double value, String currencyCode, String precision, Map properties, String entrance, int mediation, String mediationId, int mask, Object handler) {
            if (handler == null) {
                // value, currencyCode and precision have no default bits. With mask 0x300, both
                // properties and entrance are defaulted before forwarding.
                if ((mask & 0x100) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x200) != 0) {
                    entrance = "";
                }
                // Java picks this reportPaid overload from the argument types: int platform, then
                // double value.
                adReporter.reportPaid(id, type, platform, location, seq, value, currencyCode, precision, properties, entrance, mediation, mediationId);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportPaid");
        }

        /**
         * With fifteen arguments, properties is position 13 (1 << 13 = 0x2000) and entrance is
         * position 14 (0x4000).
         */
        public static void reportPaid$default(AdReporter adReporter, String id, int type, String platform, String adgroupName, String adgroupType, String location, String seq, int mediation, String mediationId, double revenue, String currencyCode, String precision, String country, Map properties, String entrance, int mask, Object handler) {
            if (handler == null) {
                // Bits below 0x2000 are never tested, so none of the first thirteen arguments can
                // be defaulted here.
                if ((mask & 0x2000) != 0) {
                    properties = new LinkedHashMap<>();
                }
                if ((mask & 0x4000) != 0) {
                    entrance = "";
                }
                // Resolves to the overload with a String platform; revenue is forwarded unchanged.
                adReporter.reportPaid(id, type, platform, adgroupName, adgroupType, location, seq, mediation, mediationId, revenue, currencyCode, precision, country, properties, entrance);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportPaid");
        }

        public static void reportPaid$default(AdReporter adReporter, String id, int type, int platform, String location, String seq, int mediation, String mediationId, double value, String precision, String country, Map properties, int mask, Object handler) {
            if (handler == null) {
                // properties is position 10 here (1 << 10 = 0x400). There is no entrance argument,
                // so this is the only bit checked.
                if ((mask & 0x400) != 0) {
                    properties = new LinkedHashMap<>();
                }
                // Resolves to the overload without currencyCode or entrance.
                adReporter.reportPaid(id, type, platform, location, seq, mediation, mediationId, value, precision, country, properties);
                return;
            }
            // Like every helper here, a non-null handler ends in this exception without forwarding
            // anything.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportPaid");
        }
    }
}
