/*
 * True unless the string is null or empty; a string of spaces counts as not empty.
 */
package ai.cyrelio.analytics.utils

object StringUtils {
    @JvmStatic
    fun isNotEmpty(s: String?): Boolean = !s.isNullOrEmpty()
}
