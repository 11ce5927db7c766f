package com.valtelor.dukoi

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

/**
 * Does the device's part for the tests: the bundled node is the machine's node placed as
 * libnode.so in the app's nativeLibraryDir, and AgentService is created as Android creates it
 * once MainActivity has started it.
 */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Gives the app its node; with [withNode] false the folder stays empty, as in a build without node. */
    fun placeNode(withNode: Boolean = true) {
        val dir = Files.createTempDirectory("native").toFile()
        if (withNode) {
            val node = System.getenv("PATH").split(File.pathSeparator).map { File(it, "node") }.first { it.canExecute() }
            Files.createSymbolicLink(File(dir, "libnode.so").toPath(), node.canonicalFile.toPath())
        }
        app.applicationInfo.nativeLibraryDir = dir.absolutePath
    }

    /** Marks onboarding done before MainActivity starts (a rule ahead of the compose rule). */
    val onboarded = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                app.getSharedPreferences("dukoi", 0).edit().putBoolean("onboarded", true).commit()
                base.evaluate()
            }
        }
    }

    fun startService(): ServiceController<AgentService> = Robolectric.buildService(AgentService::class.java).create()

    /** Stops the agent and waits until port 7070 is free for the next test. */
    fun stopAgent() {
        AgentSupervisor.stop()
        eventually { runCatching { Socket("127.0.0.1", AgentSupervisor.ADMIN_PORT).close() }.isFailure }
    }

    fun awaitRunning() = eventually { AgentSupervisor.status.value.state == AgentSupervisor.State.RUNNING && Phone.apps() != null }

    /** A computer asks to pair: it writes its request where the agent's stand-in reads it. */
    fun requestPairing(key: String, name: String, code: String) {
        File(AgentSupervisor.home(app), "pairing-requests.json")
            .writeText(JSONArray().put(JSONObject().put("publicKey", key).put("name", name).put("code", code)).toString())
    }

    fun eventually(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(100)
        }
    }
}

/** Tests that start on Home: onboarding done, and the agent up before each test and stopped after it. */
abstract class OnHome {
    @get:Rule(order = 0) val onboarded = Host.onboarded
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() {
        Host.placeNode()
        Host.startService()
        Host.awaitRunning()
    }

    @After fun tearDown() = Host.stopAgent()
}

fun ComposeTestRule.see(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) {
    waitUntil(20_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
}

// Icon-only buttons carry no text: they are told apart by their place, the last one by default.
fun ComposeTestRule.clickIcon(index: Int = -1) = onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
    .let { it[if (index < 0) it.fetchSemanticsNodes().size + index else index] }.performClick()

fun AndroidComposeTestRule<*, out ComponentActivity>.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
