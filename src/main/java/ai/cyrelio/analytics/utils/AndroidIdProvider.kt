/*
 * Reads the device's ANDROID_ID from Settings.Secure through the given context's content resolver.
 */
package ai.cyrelio.analytics.utils

import android.content.Context
import android.provider.Settings

object AndroidIdProvider {
    // "" when the device gives none
    fun get(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
