package com.valtelor.dukoi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): Android's part in Robolectric. MainActivity is created and resumed, the
 * AgentService it started is created, node is the machine's; then the screen's texts are printed,
 * a picture of it is saved to target/start.png, and the service is stopped.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        Host.placeNode()
        val service = Host.startService()
        Host.eventually(30_000) { AgentSupervisor.status.value.state.let { it == AgentSupervisor.State.RUNNING || it == AgentSupervisor.State.FAILED } }
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()

        val status = AgentSupervisor.status.value
        println("Agent: ${status.state}${status.problem?.let { " ($it)" } ?: ""}")
        println("Screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  ${it.text}") }

        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Picture: target/start.png")
        service.destroy()
        Host.stopAgent()
    }
}
