package com.valtelor.dukoi

import android.content.Intent
import android.os.BatteryManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on: what the agent's replies mean, and the app's own readings. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private var agent: HttpServer? = null

    /** An agent that answers each path with a fixed status and body, to read Phone's parsing against. */
    private fun agentAnswering(vararg replies: Pair<String, Pair<Int, String>>) {
        // Binding ADMIN_PORT makes Phone's calls land on this server.
        agent = HttpServer.create(InetSocketAddress("127.0.0.1", AgentSupervisor.ADMIN_PORT), 0).apply {
            for ((path, reply) in replies) createContext(path) { exchange ->
                val body = reply.second.toByteArray()
                exchange.sendResponseHeaders(reply.first, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After fun tearDown() { agent?.stop(0) }

    private fun app(lastExit: String? = null) = AppInfo("api", AppState.CRASHED, 0, lastExit, null, null, null, "http://phone:8080", null, null)

    /**
     * An ERR line is read first. An OUT line is ignored even when it names a known error, so in
     * that case the exit reason wins. With neither, a generic line shows.
     */
    @Test fun crashReasonsReadTheLastErrorLineThenTheExit() {
        fun err(text: String) = LogLine("10:00:00", LogKind.ERR, text)
        assertEquals("Can’t find the express package", crashReason(app(), listOf(err("Error: Cannot find module 'express'"))))
        assertEquals("The port is already in use", crashReason(app(), listOf(err("Error: listen EADDRINUSE: :::8080"))))
        assertEquals("It exited with code 1", crashReason(app("exited with code 1"), listOf(LogLine("10:00:00", LogKind.OUT, "EADDRINUSE"))))
        assertEquals("Your app stopped", crashReason(app(), emptyList()))
    }

    @Test fun uptimeShowsTheLargestWholeUnit() {
        val now = Instant.now()
        assertEquals("–", formatUptime(null))
        // 50 hours is 2 whole days, 90 minutes is 1 whole hour and 330 seconds is 5 whole minutes.
        // Each duration rounds down to the largest unit.
        assertEquals("2d", formatUptime(now.minus(Duration.ofHours(50))))
        assertEquals("1h", formatUptime(now.minus(Duration.ofMinutes(90))))
        assertEquals("5m", formatUptime(now.minus(Duration.ofSeconds(330))))
        // A start time in the future reads as 0s rather than a negative value.
        assertEquals("0s", formatUptime(now.plusSeconds(60)))
    }

    @Test fun pairingCodesSplitOnlyWhenSixLong() {
        assertEquals("ABC 123", Pairing.formatCode("ABC123"))
        assertEquals("AB12", Pairing.formatCode("AB12"))
    }

    @Test fun logLinesKeepTheirStreamAndDropAnUnreadableTime() {
        // The "yesterday" line has no readable time, so it is dropped. The agent stream maps to
        // NOTE.
        agentAnswering("/local/apps/api/logs" to (200 to """{"lines": ["2026-01-02T03:04:05Z out   hello", "2026-01-02T03:04:06Z err   boom", "2026-01-02T03:04:07Z agent Restarted", "yesterday out   lost"]}"""))
        val lines = Phone.logs("api")
        assertEquals(listOf(LogKind.OUT, LogKind.ERR, LogKind.NOTE), lines.map { it.kind })
        assertEquals(listOf("hello", "boom", "Restarted"), lines.map { it.text })
    }

    @Test fun errorsReadTheMessageWithAOneLineHintAndTheCode() {
        agentAnswering(
            "/local/templates/one/deploy" to (400 to """{"message": "Deploy failed.", "hint": "Try again."}"""),
            "/local/templates/two/deploy" to (400 to """{"message": "Deploy failed.", "hint": "line one\nline two"}"""),
            "/local/apps/api/domain" to (401 to """{"message": "Log in first.", "code": "NEEDS_LOGIN"}"""),
            "/local/apps/api/stop" to (500 to """{"message": "No such app."}"""),
        )
        // A one-line hint is appended after the message, while a multi-line hint is dropped. An
        // error code in the body is kept next to the message.
        assertEquals(Deployed(error = "Deploy failed. Try again."), Phone.deployTemplate("one"))
        assertEquals(Deployed(error = "Deploy failed."), Phone.deployTemplate("two"))
        assertEquals(Outcome(error = "Log in first.", code = "NEEDS_LOGIN"), Phone.setDomain("api", "api.example.com"))
        assertEquals("No such app.", Phone.control("api", "stop"))
        // With the server gone the connection fails, and Phone reports that the agent cannot be
        // reached.
        agent?.stop(0)
        assertEquals("Couldn’t reach Dukoi on this phone.", Phone.control("api", "stop"))
    }

    @Test fun vitalsScaleTheLoadByCoresAndMemoryByTotal() {
        // The first load value, 6.0, over 4 cores is 150%, which is capped at 100. Memory used is
        // (4000 − 1000) / 4000 = 75%.
        agentAnswering("/local/phone" to (200 to """{"load": [6.0, 1, 1], "cpuCount": 4, "memory": {"totalMb": 4000, "freeMb": 1000}}"""))
        // The battery temperature is given in tenths of a degree, so 312 reads as 31°C.
        Host.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312))
        assertEquals(Vitals(cpuPercent = 100, memoryPercent = 75, temperatureC = 31), Phone.vitals(Host.app))
    }

    @Test fun theChargeLimitIsInferredFromTheReadingThenTheLastDay() {
        fun limit(level: Int, plugged: Boolean, charging: Boolean, samples: List<Pair<Int, Boolean>> = emptyList()): ChargeLimit {
            Host.app.sendStickyBroadcast(
                Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0)
                    .putExtra(BatteryManager.EXTRA_STATUS, if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING),
            )
            val now = Instant.now().epochSecond
            // Each sample lies 600 seconds further back from now, newest first. Each is written as
            // time,level,plugged with the last field empty.
            File(Host.app.filesDir, "battery.csv").writeText(samples.mapIndexed { i, (l, p) -> "${now - i * 600},$l,${if (p) 1 else 0},\n" }.joinToString(""))
            return Battery.care(Host.app).limit
        }
        // Plugged in and still charging at 96 means no limit. Plugged in but held at 80 without
        // charging means a limit. Unplugged with no history cannot tell either way.
        assertEquals(ChargeLimit.OFF, limit(96, plugged = true, charging = true))
        assertEquals(ChargeLimit.ON, limit(80, plugged = true, charging = false))
        assertEquals(ChargeLimit.UNKNOWN, limit(50, plugged = false, charging = false))
        // Without a telling reading, the history decides. A plugged sample at 99 means off, six
        // plugged samples at 80 mean on, and adding a plugged 95 to those six makes it unknown.
        assertEquals(ChargeLimit.OFF, limit(50, plugged = false, charging = false, samples = listOf(99 to true)))
        assertEquals(ChargeLimit.ON, limit(50, plugged = false, charging = false, samples = List(6) { 80 to true }))
        assertEquals(ChargeLimit.UNKNOWN, limit(50, plugged = false, charging = false, samples = List(6) { 80 to true } + (95 to true)))
        // With no battery.csv, every figure for the week is null.
        assertEquals(BatteryWeek(null, null, null), Battery.care(Host.app.also { File(it.filesDir, "battery.csv").delete() }).week)
    }
}
