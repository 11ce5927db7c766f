package com.valtelor.dukoi

import android.content.Context
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs the dukoi agent as a long-lived child process and keeps it alive.
 *
 * The supervisor restarts the node process automatically with capped
 * exponential backoff, and surfaces its state so the app can show whether
 * the agent is up.
 *
 * It runs inside the app's own process, so it stops whenever Android kills
 * the app.
 */
object AgentSupervisor {

    const val ADMIN_PORT = 7070

    enum class State { STOPPED, STARTING, RUNNING, RESTARTING, FAILED }

    data class Status(
        val state: State = State.STOPPED,
        val pid: Int? = null,
        /** How many times the child has been restarted since [start]. */
        val restarts: Int = 0,
        val lastExit: String? = null,
        val problem: String? = null,
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    @Volatile
    private var wanted = false
    private var thread: Thread? = null
    @Volatile
    private var process: Process? = null

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    fun home(context: Context): File = File(context.filesDir, "dukoi")

    fun logFile(context: Context): File = File(home(context), "agent.log")

    /** SoC model name. Null before Android 12 or when the system reports none. */
    private val chip: String?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            Build.SOC_MODEL.isNotBlank() && Build.SOC_MODEL != Build.UNKNOWN
        ) Build.SOC_MODEL else null

    @Synchronized
    fun start(context: Context) {
        // A second start() while the loop is wanted does nothing.
        if (wanted) return
        wanted = true
        // The thread lives as long as the supervisor, so it holds the application context, not a
        // caller's Activity.
        val appContext = context.applicationContext
        thread = Thread({ loop(appContext) }, "agent-supervisor").apply {
            // A daemon thread does not keep the JVM alive on its own.
            isDaemon = true
            start()
        }
    }

    /** Stop for good. */
    @Synchronized
    fun stop() {
        wanted = false
        // Destroying the child unblocks waitFor(); the interrupt covers the loop's sleep between
        // restarts.
        process?.destroy()
        thread?.interrupt()
        thread = null
    }

    private fun loop(context: Context) {
        val node = File(context.applicationInfo.nativeLibraryDir, "libnode.so")
        if (!node.exists()) {
            fail("Node is missing from this build. Run scripts/prepare-android.sh, then rebuild.")
            return
        }

        // Copy the bundled agent out of the assets so node can run it.
        val agent = runCatching { installAgent(context) }.getOrElse {
            fail("Couldn't unpack the agent: ${it.message}")
            return
        }
        // Templates are optional: a failure here does not keep the agent offline.
        val templates = runCatching { installTemplates(context) }.getOrNull()
        val home = home(context).apply { mkdirs() }
        val log = logFile(context)
        // Counts restarts for this loop only; a new start() begins again at zero.
        var restarts = 0
        var backoffSteps = 0

        while (wanted) {
            _status.value = _status.value.copy(
                state = if (restarts == 0) State.STARTING else State.RESTARTING,
                restarts = restarts,
            )
            val startedAt = System.currentTimeMillis()

            val builder = ProcessBuilder(node.absolutePath, agent.absolutePath)
                .directory(home)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .apply {
                    environment()["DUKOI_HOME"] = home.absolutePath
                    // cloudflared is optional; it is only passed on when bundled.
                    File(context.applicationInfo.nativeLibraryDir, "libcloudflared.so")
                        .takeIf { it.exists() }
                        ?.let { environment()["DUKOI_CLOUDFLARED"] = it.absolutePath }
                    environment()["DUKOI_PHONE_NAME"] = phoneName()
                    environment()["DUKOI_PHONE_MODEL"] = "${Build.MANUFACTURER} ${Build.MODEL}"
                    environment()["DUKOI_ANDROID"] = Build.VERSION.RELEASE
                    environment()["DUKOI_PHONE_MAKER"] =
                        Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
                    chip?.let { environment()["DUKOI_PHONE_CHIP"] = it }
                    templates?.let { environment()["DUKOI_TEMPLATES"] = it.absolutePath }
                    // Both paths are app-owned, so the child process can write to them.
                    environment()["HOME"] = home.absolutePath
                    environment()["TMPDIR"] = context.cacheDir.absolutePath
                }

            val p = runCatching { builder.start() }.getOrElse {
                fail("Couldn't start the agent: ${it.message}")
                return
            }

            process = p
            // A successful launch clears any earlier problem.
            _status.value = _status.value.copy(
                state = State.RUNNING, pid = p.pidOf(), problem = null,
            )

            val exit = try {
                p.waitFor()
            } catch (_: InterruptedException) {
                p.destroy() // stop() was called
                break
            }
            process = null

            // Measured from before the launch, so startup time counts toward HEALTHY_AFTER_MS.
            val ranFor = System.currentTimeMillis() - startedAt
            // A SIGKILL from Android's low-memory killer is expected, not a bug.
            val reason = describeExit(exit)
            _status.value = _status.value.copy(pid = null, lastExit = reason)
            note(log, "agent $reason after ${ranFor / 1000}s")

            // stop() destroys the child, which can make waitFor() return normally instead of
            // throwing, so this check is what ends the loop in that case.
            if (!wanted) break

            // A child that lives a while is healthy, so a later death should not
            // be punished with the maximum delay.
            if (ranFor >= HEALTHY_AFTER_MS) backoffSteps = 0
            // 137 is 0x80 + 9, the value describeExit reads as a death by SIGKILL. A zero delay
            // also leaves backoffSteps unchanged, so system kills never make later restarts
            // slower.
            val delayMs = if (exit == 0x89 || exit == 137) {
                // Killed by the system: restart promptly, it did nothing wrong.
                0L
            } else {
                // Delay doubles per step from 1 s: steps 0..5 give 1, 2, 4, 8, 16 and 32 s, and
                // the last is capped to 30 s. Capping the shift at 5 also keeps the shift from
                // growing without bound.
                minOf(MAX_BACKOFF_MS, 1_000L shl backoffSteps.coerceAtMost(5))
            }
            // Only delayed restarts advance the backoff.
            if (delayMs > 0) backoffSteps++

            restarts++
            _status.value = _status.value.copy(state = State.RESTARTING, restarts = restarts)

            try {
                Thread.sleep(delayMs)
            } catch (_: InterruptedException) {
                break
            }
        }

        _status.value = _status.value.copy(state = State.STOPPED, pid = null)
    }

    /**
     * Copies the bundled agent into the app's files directory.
     *
     * Returns the existing file if the bundled copy already matches, so an
     * unchanged app does not rewrite the agent on every launch.
     */
    private fun installAgent(context: Context): File {
        val bundled = context.assets.open("agent/agent.mjs").use { it.readBytes() }
        val dir = File(context.filesDir, "agent").apply { mkdirs() }
        val target = File(dir, "agent.mjs")
        // Compares the full contents, not just size or timestamp.
        if (target.exists() && target.readBytes().contentEquals(bundled)) return target
        // Write to a temp file and rename, so a half-written agent is never run.
        val tmp = File(dir, "agent.mjs.tmp")
        tmp.writeBytes(bundled)
        tmp.renameTo(target)
        return target
    }

    /**
     * Unpack the bundled templates so the agent can spawn them on this phone.
     * Returns null when no templates are bundled.
     */
    private fun installTemplates(context: Context): File? {
        val bundled = context.assets.list("templates")?.filter { it.endsWith(".tgz") }
            ?: emptyList()
        if (bundled.isEmpty()) return null

        val dir = File(context.filesDir, "templates").apply { mkdirs() }
        for (name in bundled) {
            val data = context.assets.open("templates/$name").use { it.readBytes() }
            val target = File(dir, name)
            if (target.exists() && target.readBytes().contentEquals(data)) continue
            val tmp = File(dir, "$name.tmp")
            tmp.writeBytes(data)
            tmp.renameTo(target)
        }
        // Drop templates that are no longer shipped, so a removed one stops working
        // instead of lingering.
        dir.listFiles()?.filter { it.name !in bundled }?.forEach { it.delete() }
        return dir
    }

    /**
     * Short fingerprint of the bundled agent: the first 4 bytes of its SHA-256
     * in hex, or "missing" when it cannot be read.
     */
    fun agentHash(context: Context): String = runCatching {
        val bundled = context.assets.open("agent/agent.mjs").use { it.readBytes() }
        MessageDigest.getInstance("SHA-256").digest(bundled)
            .take(4).joinToString("") { "%02x".format(it) }
    }.getOrDefault("missing")

    /**
     * Lowercase, hyphenated form of the device model, or "phone" when nothing
     * is left. "Pixel 9 Pro" becomes "pixel-9-pro".
     */
    fun phoneName(): String = Build.MODEL.lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
        .ifEmpty { "phone" }

    private fun fail(message: String) {
        // Clearing wanted ends the loop and lets a later start() launch a fresh thread instead of
        // returning early.
        wanted = false
        _status.value = _status.value.copy(state = State.FAILED, problem = message)
    }

    private fun describeExit(code: Int): String = when {
        code == 0 -> "exited cleanly"
        code == 0x89 || code == 137 -> "was killed (SIGKILL, usually Android)"
        code == 0x8f || code == 143 -> "was stopped (SIGTERM)"
        // Values above 0x80 carry the signal number in the low bits, e.g. 0x86 reads as signal 6.
        code > 0x80 -> "was killed by signal ${code - 0x80}"
        else -> "crashed with code $code"
    }

    private fun Process.pidOf(): Int? = runCatching {
        // Reads a private field by reflection; the status pid stays null wherever the field is
        // absent or inaccessible.
        val field = javaClass.getDeclaredField("pid")
        field.isAccessible = true
        field.getInt(this)
    }.getOrNull()

    /**
     * SimpleDateFormat is not thread-safe, so formatting and appending share the object lock.
     */
    @Synchronized
    private fun note(log: File, message: String) {
        log.appendText("${timeFormat.format(Date())} [supervisor] $message\n")
    }

    private const val MAX_BACKOFF_MS = 30_000L
    /** Running this long earns the child a backoff reset. */
    private const val HEALTHY_AFTER_MS = 60_000L
}
