/*
 * Makes random UUID strings, such as the session IDs.
 */
package ai.cyrelio.ad.utils

import java.util.UUID

fun generateUUID(): String = UUID.randomUUID().toString()
