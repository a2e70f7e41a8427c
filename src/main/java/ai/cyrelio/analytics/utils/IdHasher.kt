package ai.cyrelio.analytics.utils

import java.security.MessageDigest

/**
 * Hashes a device key into a CyreLio ID: the SHA-256 of its UTF-8 bytes, as 64 hex digits.
 */
class IdHasher private constructor() {

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { IdHasher() }

        fun instance() = instance
    }

    fun hash(s: String): String {
        return MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
