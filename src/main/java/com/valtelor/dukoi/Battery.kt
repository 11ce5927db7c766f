/*
 * Turns the sticky battery broadcast into a BatteryReading, logs readings as CSV rows in the app's
 * files directory, and derives a charge-cap guess and a weekly summary from that log. sample()
 * appends rows that samples() parses back; care() reads the current state once, then hands it and
 * the whole log to limit() and summarise(). With an empty log, the cap guess rests on the current
 * reading alone and every summary field is null. writeNow() stands apart, writing a single reading
 * as a small JSON file.
 */
package com.valtelor.dukoi

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Reads what the phone is already measuring, and remembers it.
 *
 * Samples are kept in a small CSV file covering the last week.
 */
object Battery {
    /** One sample per ten minutes. */
    const val SAMPLE_MS = 10 * 60_000L

    /**
     * Seven days in seconds (604,800), because sample times are stored as epoch seconds.
     */
    private const val WEEK_S = 7 * 24 * 3_600L
    private const val FILE = "battery.csv"

    /**
     * One CSV row: epoch seconds, percent, plugged as 1 or 0, and whole °C or blank.
     */
    private data class Sample(val at: Long, val level: Int, val plugged: Boolean, val tempC: Int?)

    fun read(context: Context): BatteryReading {
        /**
         * A null receiver only fetches the last sticky ACTION_BATTERY_CHANGED intent without
         * subscribing; if there is none, every field is unknown.
         */
        val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return BatteryReading(null, null, "Unknown", false, false)

        val raw = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val rawTemp = sticky.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        val status = sticky.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        /**
         * Integer percent, e.g. raw 45 of scale 50 gives 90; temperature arrives in tenths, so 287
         * rounds to 29.
         */
        return BatteryReading(
            level = if (raw >= 0 && scale > 0) raw * 100 / scale else null,
            temperatureC = if (rawTemp != Int.MIN_VALUE) Math.round(rawTemp / 10.0f) else null,
            health = when (sticky.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Too hot"
                BatteryManager.BATTERY_HEALTH_COLD -> "Too cold"
                BatteryManager.BATTERY_HEALTH_DEAD -> "Worn out"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Faulty"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Faulty"
                else -> "Unknown"
            },
            pluggedIn = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING,
        )
    }

    /** Log a reading, dropping samples older than a week. */
    fun sample(context: Context) {
        val now = read(context)
        // A reading with no level is not logged.
        val level = now.level ?: return
        val at = Instant.now().epochSecond
        val file = File(context.filesDir, FILE)

        // The whole file is rewritten on each call; the new row goes last, so rows stay in write
        // order, which summarise() treats as time order.
        val kept = samples(context).filter { at - it.at < WEEK_S }

        // A missing temperature is written as an empty field and read back as null.
        file.writeText((kept + Sample(at, level, now.pluggedIn, now.temperatureC))
            .joinToString("") { "${it.at},${it.level},${if (it.plugged) 1 else 0},${it.tempC ?: ""}\n" })
    }

    /** Write the reading as JSON through a temp file and a rename. */
    fun writeNow(file: File, r: BatteryReading) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        // Null fields become JSON null; "at" is Instant's ISO-8601 text.
        tmp.writeText(
            """{"level":${r.level ?: "null"},"temperatureC":${r.temperatureC ?: "null"},""" +
                """"pluggedIn":${r.pluggedIn},"at":"${Instant.now()}"}"""
        )
        tmp.renameTo(file)
    }

    fun care(context: Context): BatteryCare {
        val now = read(context)
        val week = samples(context)
        return BatteryCare(now, limit(now, week), summarise(week))
    }

    /**
     * Infer whether the charge is being capped, from the current reading
     * and the plugged-in samples of the last day.
     */
    private fun limit(now: BatteryReading, week: List<Sample>): ChargeLimit {
        val level = now.level
        if (now.pluggedIn && level != null) {
            // Plugged in at 95 or more is taken as not capped.
            if (level >= 95) return ChargeLimit.OFF
            // Plugged in, at or below 90 and not charging: looks capped.
            if (level <= 90 && !now.charging) return ChargeLimit.ON
        }

        // Only plugged-in samples from the last 24 hours count.
        val day = Instant.now().epochSecond - 86_400
        val plugged = week.filter { it.plugged && it.at > day }
        if (plugged.any { it.level >= 99 }) return ChargeLimit.OFF
        // Six samples is about an hour at one per ten minutes; e.g. six plugged readings of 80 to
        // 88 give ON, while one of 93 gives UNKNOWN.
        if (plugged.size >= 6) {
            // Enough plugged-in samples, and never past 90.
            return if (plugged.any { it.level > 90 }) ChargeLimit.UNKNOWN else ChargeLimit.ON
        }
        return ChargeLimit.UNKNOWN
    }

    private fun summarise(week: List<Sample>): BatteryWeek {
        if (week.isEmpty()) return BatteryWeek(null, null, null)

        // Days covered, at least one; samples spanning 3.5 days divide by 3.5, while a few hours
        // divide by 1.
        val span = ((week.last().at - week.first().at) / 86_400.0).coerceAtLeast(1.0)

        // Time spent plugged in at a full battery.
        var topped = 0L
        for ((a, b) in week.zipWithNext()) {
            // Each gap is credited to its earlier sample and capped at 600 s, so a gap in sampling
            // adds no more than one interval; the last sample earns nothing.
            if (a.plugged && a.level >= 100) topped += (b.at - a.at).coerceAtMost(SAMPLE_MS / 1000)
        }

        // Only samples with a temperature are compared; the day is named in the device's zone and
        // locale.
        val hottest = week.filter { it.tempC != null }.maxByOrNull { it.tempC!! }
        return BatteryWeek(
            hoursFullPerDay = topped / 3_600.0 / span,
            hottestC = hottest?.tempC,
            hottestDay = hottest?.let {
                Instant.ofEpochSecond(it.at).atZone(ZoneId.systemDefault()).dayOfWeek
                    .getDisplayName(TextStyle.FULL, Locale.getDefault())
            },
        )
    }

    /**
     * A missing or unreadable file yields an empty list; malformed rows are skipped, and a bad
     * temperature becomes null.
     */
    private fun samples(context: Context): List<Sample> = try {
        File(context.filesDir, FILE).readLines().mapNotNull { line ->
            val p = line.split(",")
            if (p.size < 4) return@mapNotNull null
            Sample(p[0].toLongOrNull() ?: return@mapNotNull null,
                p[1].toIntOrNull() ?: return@mapNotNull null,
                p[2] == "1", p[3].toIntOrNull())
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * Open Android's own battery screen, falling back to the main settings
     * screen if it can't be opened.
     */
    fun openSettings(context: Context) {
        val usage = Intent(Intent.ACTION_POWER_USAGE_SUMMARY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no activity handles the battery usage screen, startActivity throws and the general
        // settings screen opens instead.
        try { context.startActivity(usage) } catch (_: Throwable) {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
