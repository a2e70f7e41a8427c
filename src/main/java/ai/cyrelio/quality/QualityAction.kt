package ai.cyrelio.quality

/**
 * Points in the SDK's work whose timing is tracked by [QualityTracker]. Each *END pairs with the
 * *BEGIN of the same name.
 */
enum class QualityAction {
    GETDTIDBEGIN,
    GETDTIDEND,
    GETSRVTIMEBEGIN,
    GETSRVTIMEEND
}
