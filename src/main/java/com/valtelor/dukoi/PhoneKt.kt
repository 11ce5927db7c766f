@file:JvmName("PhoneKt")

package com.valtelor.dukoi

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the largest whole unit is shown and it is truncated, so 90 minutes is "1h". A future start
 * clamps to "0s".
 */
fun formatUptime(since: Instant?): String {
    if (since == null) return "\u2013"
    val duration = Duration.between(since, Instant.now())
    if (duration.toDays() > 0) return "${duration.toDays()}d"
    if (duration.toHours() > 0) return "${duration.toHours()}h"
    if (duration.toMinutes() > 0) return "${duration.toMinutes()}m"
    return "${duration.seconds.coerceAtLeast(0)}s"
}

fun crashReason(app: AppInfo, logs: List<LogLine>): String {
    // Only the last error line is checked. With no error line, the empty text matches neither
    // pattern.
    val line = logs.lastOrNull { it.kind == LogKind.ERR }?.text.orEmpty()
    Regex("Cannot find module '([^']+)'").find(line)?.let {
        return "Can\u2019t find the ${it.groupValues[1]} package"
    }
    if (Regex("EADDRINUSE").find(line) != null) return "The port is already in use"
    // lastExit reads as the rest of a sentence after "It".
    return app.lastExit?.let { "It $it" } ?: "Your app stopped"
}

// --- json helpers ----

internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

/**
 * An absent key and a JSON null both give Kotlin null rather than optString's fallback value.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key)

/**
 * An absent key and a JSON null both give null rather than NaN.
 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (isNull(key) || !has(key)) null else optDouble(key)
