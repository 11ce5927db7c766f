/*
 * Checks the foreground agent from start to finish under Robolectric. MainActivity must start
 * AgentService, and the running service must post its notification and write battery readings for
 * the agent. A pairing request must raise a notification, a killed agent must be restarted and
 * counted, and a missing node must show on Home with a way to retry. Each test creates the service
 * itself and stops the agent afterwards, so the admin port is free for the next test.
 */
package com.valtelor.dukoi

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentServiceTest {
    /**
     * Order 0 runs before the compose rule, so the onboarded flag is written before MainActivity
     * starts and the activity opens on Home.
     */
    @get:Rule(order = 0) val onboarded = Host.onboarded
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = Host.stopAgent()


    private fun notifications() = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun runsTheAgentAndTellsAboutItAndAboutPairingRequests() {
        Host.placeNode()
        // Level 64 over scale 100 is the reading the assertion below expects to find as "level":64
        // in battery.json.
        Host.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // MainActivity only asks for the service. Robolectric records that request but creates
        // nothing, so startService below creates the service by hand.
        assertEquals(AgentService::class.java.name, shadowOf(Host.app).nextStartedService.component?.className)
        Host.startService()
        Host.awaitRunning()
        assertEquals(emptyList<AppInfo>(), Phone.apps())
        val running = notifications().single { it.extras.getString("android.title") == "Dukoi is running" }
        assertEquals("agent", running.channelId)
        assertEquals(R.drawable.ic_server, running.smallIcon.resId)
        assertTrue(File(AgentSupervisor.home(Host.app), "battery.json").readText().contains("\"level\":64"))

        Host.requestPairing("key-1", "work-laptop", "ABC123")
        Host.eventually { notifications().any { it.extras.getString("android.title") == "work-laptop wants to pair" } }
        val request = notifications().single { it.extras.getString("android.title") == "work-laptop wants to pair" }
        assertEquals("Code ABC 123. Tap to approve or deny.", request.extras.getString("android.text"))
    }

    @Test fun restartsAKilledAgentAndWarnsWhenAndroidKeepsStoppingIt() {
        Host.placeNode()
        Host.startService()
        Host.awaitRunning()
        // Each round kills every child process whose command line names agent.mjs, then waits for
        // the restart count to reach round + 1 and for the agent to run again.
        repeat(2) { round ->
            ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains("agent.mjs") }.forEach { it.destroyForcibly() }
            Host.eventually { AgentSupervisor.status.value.restarts == round + 1 }
            Host.awaitRunning()
        }
        assertTrue(AgentSupervisor.logFile(Host.app).readText().contains("agent was killed (SIGKILL, usually Android)"))
        compose.see("Android keeps stopping Dukoi")
        compose.see("Fix battery settings")
    }

    @Test fun showsAMissingNodeOnHomeAndTriesAgain() {
        Host.placeNode(withNode = false)
        Host.startService()
        compose.see("Node is missing from this build. Run scripts/prepare-android.sh, then rebuild.")
        assertEquals(AgentSupervisor.State.FAILED, AgentSupervisor.status.value.state)
        // Clearing the recorded starts makes the next check prove that the Try again tap itself
        // started the service.
        shadowOf(Host.app).clearStartedServices()
        compose.click("Try again")
        assertEquals(AgentService::class.java.name, shadowOf(Host.app).nextStartedService.component?.className)
    }
}
