package ai.cyrelio.ad

enum class AdType(val value: Int) {
    // No type reported: the record keeps the one it has
    IDLE(-1)
}
