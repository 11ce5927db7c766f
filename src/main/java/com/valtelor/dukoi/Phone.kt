/*
 * Turns the on-phone agent's local HTTP API, reached through AgentClient, into typed reads and
 * actions for apps, logs, templates, Cloudflare login and public exposure, and adds device vitals
 * from Android services. Each call sends one request, and private parsers such as parseApp,
 * parseDomain and outcome map the JSON reply into data classes. Actions judge success by whether a
 * key such as "name", "app" or "loggedIn" is in the reply. A null reply becomes the UNREACHABLE
 * message for actions, and null or an empty list for reads. Top-level helpers turn uptime and logs
 * into short text and read optional JSON fields as null.
 */
package com.valtelor.dukoi

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager
import java.net.Inet4Address
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** App + vitals + templates reads, quick tunnels, Cloudflare, and the in-phone access (LAN) links. */
object Phone {

    private const val UNREACHABLE = "Couldn\u2019t reach Dukoi on this phone."

    /**
     * Returns null when the agent can't be reached, so callers can tell that apart from an empty
     * list, which templates cannot.
     */
    fun apps(): List<AppInfo>? =
        AgentClient.getArray("/local/apps")?.objects()?.map { it.parseApp() }

    /**
     * The "name" check turns a reply without an app, such as an error body, into null before
     * parseApp would throw on getString("name").
     */
    fun app(name: String): AppInfo? =
        AgentClient.get("/local/apps/${enc(name)}")?.takeIf { it.has("name") }?.parseApp()

    /**
     * Lines whose timestamp won't parse are dropped by parseLog, and a missing reply or "lines"
     * array gives an empty list.
     */
    fun logs(name: String, lines: Int = 200): List<LogLine> =
        AgentClient.get("/local/apps/${enc(name)}/logs?lines=$lines")
            ?.optJSONArray("lines")
            ?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.getString(it).parseLog() }
            } ?: emptyList()

    /** Runs a lifecycle [action]. Null on success, or the error to show. */
    fun control(name: String, action: String): String? {
        val reply = AgentClient.post("/local/apps/${enc(name)}/$action", timeoutMs = 30_000)
            ?: return UNREACHABLE
        // Success is recognised only by the reply carrying the app's "name"; any other body is
        // read as an error.
        if (reply.has("name")) return null
        return reply.optString("message", "Something went wrong.")
    }

    fun templates(): List<TemplateInfo> =
        AgentClient.getArray("/local/templates")?.objects()?.map { o ->
            TemplateInfo(
                id = o.getString("id"),
                name = o.getString("name"),
                description = o.optString("description"),
                secret = o.optStringOrNull("secret"),
            )
        } ?: emptyList()

    fun deployTemplate(id: String, env: Map<String, String> = emptyMap()): Deployed {
        val body = JSONObject().put("env", JSONObject(env))
        val reply = AgentClient.post(
            "/local/templates/${enc(id)}/deploy",
            body = body,
            timeoutMs = 90_000
        )
            ?: return Deployed(error = UNREACHABLE)
        reply.optJSONObject("app")?.let { return Deployed(app = it.parseApp()) }
        val message = reply.optString("message", "Something went wrong.")
        // A hint is kept only if it is a single line, so "Port busy." with hint "Try again." gives
        // "Port busy. Try again.", and a multi-line hint is dropped.
        val hint = reply.optStringOrNull("hint")?.takeIf { '\n' !in it }
        return Deployed(error = if (hint != null) "$message $hint" else message)
    }

    fun domainStatus(): DomainStatus? =
        AgentClient.get("/local/domain")?.parseDomain()

    /**
     * Exactly one side of the pair is set: the parsed status when the reply has "loggedIn",
     * otherwise the reply's message or UNREACHABLE.
     */
    fun startDomainLogin(): Pair<DomainStatus?, String?> {
        val reply = AgentClient.post("/local/domain/login", timeoutMs = 20_000)
            ?: return null to UNREACHABLE
        return if (reply.has("loggedIn")) reply.parseDomain() to null
        else null to reply.optString("message")
    }

    /** Drop the Cloudflare login. Null on success, or the plain-language error to show for the host. */
    fun disconnectCloudflare(): String? {
        val reply = AgentClient.delete("/local/domain", timeoutMs = 60_000)
            ?: return UNREACHABLE
        // Any reply carrying "loggedIn" counts as success, whatever its value.
        return if (reply.has("loggedIn")) null else reply.optString("message", "Something went wrong.")
    }

    /** Exposes the app publicly; the outcome carries its public URL. */
    fun quickLink(name: String): Outcome =
        AgentClient.post("/local/apps/${enc(name)}/expose", timeoutMs = 45_000).outcome()

    /** Serves the app at [hostname]. On failure the outcome carries the agent's `code`. */
    fun setDomain(name: String, hostname: String): Outcome =
        AgentClient.post(
            "/local/apps/${enc(name)}/domain",
            body = JSONObject().put("hostname", hostname),
            timeoutMs = 60_000,
        ).outcome()

    /** Removes the app's public exposure. */
    fun makePrivate(name: String): Outcome =
        AgentClient.delete("/local/apps/${enc(name)}/expose", timeoutMs = 30_000).outcome()

    /**
     * Declared on a nullable receiver so each AgentClient call can chain into it directly.
     * publicUrl stays null when the reply has none, as after making an app private.
     */
    private fun JSONObject?.outcome(): Outcome {
        if (this == null) return Outcome(error = UNREACHABLE)
        return if (has("app")) {
            Outcome(publicUrl = optStringOrNull("publicUrl"))
        } else {
            val message = optString("message", "Something went wrong.")
            val hint = optStringOrNull("hint")?.takeIf { '\n' !in it }
            Outcome(
                error = if (hint != null) "$message $hint" else message,
                code = optStringOrNull("code"),
            )
        }
    }

    /**
     * Entries in "domains" that are not objects are skipped, and missing fields become empty
     * strings through optString.
     */
    private fun JSONObject.parseDomain() = DomainStatus(
        loggedIn = optBoolean("loggedIn"),
        zone = optStringOrNull("zone"),
        loginUrl = optStringOrNull("loginUrl"),
        domains = optJSONArray("domains")
            ?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { o -> AppDomain(o.optString("app"), o.optString("hostname")) }
                }
            }
            ?: emptyList(),
    )

    /** CPU and memory load from the agent, temperature from the battery. */
    fun vitals(context: Context): Vitals {
        val phone = AgentClient.get("/local/phone")
        // Divides the first load average by the core count, so 2.0 on 4 cores gives 50 and 6.0 on
        // 4 cores is clamped to 100. A missing load entry reads as NaN, and NaN.toInt() is 0. The
        // coercion stops a zero cpuCount from dividing by zero.
        val cpu = phone?.optJSONArray("load")?.let { load ->
            val cores = phone.optInt("cpuCount", 1).coerceAtLeast(1)
            ((load.optDouble(0) / cores) * 100).toInt().coerceIn(0, 100)
        }
        val memory = phone?.optJSONObject("memory")?.let { m ->
            val total = m.optDouble("totalMb")
            // A totalMb of 4000 with freeMb of 1000 gives 75. A missing total reads as NaN and
            // fails the > 0 test, giving null.
            if (total > 0) (((total - m.optDouble("freeMb")) / total) * 100).toInt() else null
        }
        return Vitals(cpuPercent = cpu, memoryPercent = memory, temperatureC = batteryTemperature(context))
    }

    /**
     * Registering a null receiver only returns the sticky battery intent without subscribing.
     * EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31, and Int.MIN_VALUE marks an
     * absent extra.
     */
    private fun batteryTemperature(context: Context): Int? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
            ?.let { (it / 10f).roundToInt() }

    /** The phone's non-loopback IPv4 address on the active network, or null when there is none. */
    fun wifiIp(context: Context): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Gives null when there is no active network or it has no link properties. Otherwise the
        // first non-loopback IPv4 address wins.
        val props = cm.getLinkProperties(cm.activeNetwork) ?: return null
        return props.linkAddresses
            .map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }

    private fun JSONObject.parseApp() = AppInfo(
        name = getString("name"),
        state = runCatching { AppState.valueOf(getString("state").uppercase()) }
            .getOrDefault(AppState.STOPPED),
        restarts = optInt("restarts"),
        lastExit = optStringOrNull("lastExit"),
        startedAt = optStringOrNull("startedAt")
            ?.let { runCatching { Instant.parse(it) }.getOrNull() },
        cpuPercent = optDoubleOrNull("cpuPercent"),
        memoryMb = optDoubleOrNull("memoryMb"),
        localUrl = optString("localUrl"),
        publicUrl = optStringOrNull("publicUrl"),
        domain = optStringOrNull("domain"),
        template = optStringOrNull("template"),
    )

    /** The agent's raw log line is `<ts> <stream> <message>` — render the short wall-clock + stream kind. */
    private fun String.parseLog(): LogLine? {
        val ts = substringBefore(' ')
        // The stream field fills five characters, padded, before a space, so rest "err   boom"
        // gives stream "err" and text "boom". "agent" fills all five. A line with no space leaves
        // rest empty, and the whole line is then parsed as the timestamp.
        val rest = substringAfter(' ', "")
        val stream = rest.take(5).trim()
        val text = rest.drop(6)
        val wall = runCatching { clock.format(Instant.parse(ts)) }.getOrNull()
            ?: return null
        val kind = when (stream) {
            "err" -> LogKind.ERR
            "agent" -> LogKind.NOTE
            else -> LogKind.OUT
        }
        return LogLine(wall, kind, text)
    }

    /**
     * Times are shown in the device's current time zone.
     */
    private val clock = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

    /**
     * URLEncoder uses form encoding, so a space becomes "+" and a slash is escaped and cannot
     * split the path.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}

/**
 * Shows only the largest whole unit, truncated, so 1 day 5 hours is "1d" and 90 minutes is "1h". A
 * start time in the future gives a negative duration, which falls through to "0s".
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
    // Only the last stderr line is checked, so "Cannot find module 'express'" gives "Can’t find
    // the express package".
    val line = logs.lastOrNull { it.kind == LogKind.ERR }?.text.orEmpty()
    Regex("Cannot find module '([^']+)'").find(line)?.let {
        return "Can\u2019t find the ${it.groupValues[1]} package"
    }
    if (Regex("EADDRINUSE").find(line) != null) return "The port is already in use"
    // Without a known pattern, the recorded lastExit text follows "It ", or a generic sentence is
    // used.
    return app.lastExit?.let { "It $it" } ?: "Your app stopped"
}

// --- json helpers ----

internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

/**
 * A JSON null or an absent key gives null here, where optString would give a fallback string.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key)

/**
 * Gives null for a JSON null or an absent key, where optDouble would give NaN.
 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (isNull(key) || !has(key)) null else optDouble(key)
