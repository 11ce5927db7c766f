/*
 * Covers the Settings screen, Battery care and a computer's pairing request as seen from Home.
 * State such as a paired computer, deployed apps and a Cloudflare login is set up through Pairing
 * and Phone directly. The screens are then checked against that state, and their actions against
 * the state the agent reports.
 */
package com.valtelor.dukoi

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.test.hasText
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, Battery care, and a computer's pairing request. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : OnHome() {
    /**
     * Waits for text to disappear, checking the unmerged tree as see does.
     */
    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    @Test fun settingsListComputersAndPhoneAndDisconnectsCloudflareAndStopsApps() {
        Host.requestPairing("key-1", "work-laptop on desk", "ABC123")
        Pairing.decide("key-1", true)
        Phone.deployTemplate("static-site")
        // Reading the login URL with a zone completes the Cloudflare login for example.com, so
        // setDomain can then put static-site on it.
        URL(Phone.startDomainLogin().first!!.loginUrl + "?zone=example.com").readText()
        Phone.setDomain("static-site", "blog.example.com")
        compose.see("Apps")
        compose.clickIcon()

        compose.see("work-laptop on desk")
        compose.see("WL")
        compose.see(AgentSupervisor.phoneName())
        // The expected text uses the same fallback the screen shows when the phone has no Wi-Fi
        // address.
        compose.see(Phone.wifiIp(Host.app) ?: "Not on Wi-Fi")
        compose.see("example.com")
        compose.see("Used by static-site")
        compose.click("Disconnect")
        compose.see("blog.example.com will stop working. Dukoi removes only the DNS records it made.")
        compose.click("Disconnect")
        compose.see("Disconnected from Cloudflare")
        gone("Used by static-site")
        assertFalse(Phone.domainStatus()!!.loggedIn)

        compose.click("Stop all apps")
        compose.see("Stopped all apps")
        assertEquals(AppState.STOPPED, Phone.app("static-site")!!.state)
        compose.click("Remove")
        compose.see("None yet. Run dukoi pair on your computer.")
        // The list empties at the tap; the agent forgets the computer in the background.
        Host.eventually { Pairing.load()!!.second.isEmpty() }

        // Finish setup reopens onboarding at its background step.
        compose.click("Finish setup")
        compose.see("Run in the background")
    }

    @Test fun theDisconnectSheetSaysHowManyLinksStopWorking() {
        URL(Phone.startDomainLogin().first!!.loginUrl + "?zone=example.com").readText()
        compose.clickIcon()
        compose.click("Disconnect")
        // With no app on a domain, the sheet says so instead of giving a count.
        compose.see("No apps use it right now. You can connect again when you add a domain.")
        compose.click("Cancel")
        gone("Disconnect Cloudflare?")
        // Back returns to Home, so the later icon tap opens Settings again.
        compose.back()

        Phone.deployTemplate("static-site")
        Phone.deployTemplate("telegram-bot", mapOf("BOT_TOKEN" to "nope"))
        Phone.setDomain("static-site", "blog.example.com")
        Phone.setDomain("telegram-bot", "bot.example.com")
        compose.see("Apps")
        compose.clickIcon()
        compose.click("Disconnect")
        // Two apps on domains give a count of 2 in the warning.
        compose.see("2 public links will stop working. Dukoi removes only the DNS records it made.")
    }

    @Test fun batteryCareShowsTheReadingTheLimitAndTheWeek() {
        Host.app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 97).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD),
        )
        // Two hours plugged in at 100%, one sample at 41°C.
        val now = Instant.now().epochSecond
        // Thirteen samples 600 seconds apart span 7200 seconds, all plugged in at 100, which
        // Battery care shows as 2h a day. Only index 5 is at 41°C.
        File(Host.app.filesDir, "battery.csv").writeText((0..12).joinToString("") { "${now - (12 - it) * 600},100,1,${if (it == 5) 41 else 30}\n" })
        // Index 5 sits (12 − 5) × 600 seconds back from now, so its weekday is taken from now − 7
        // × 600.
        val day = Instant.ofEpochSecond(now - 7 * 600).atZone(ZoneId.systemDefault()).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
        compose.clickIcon()
        compose.click("Battery care")
        listOf("97%", "31°C", "Good", "Off", "2h a day", "41°C on $day").forEach { compose.see(it) }
        compose.click("Turn on")
        // Turn on opens the system's battery usage screen.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(Host.app).nextStartedActivity.action)
        compose.back()
        compose.see("This phone")
    }

    @Test fun aPairingRequestTakesTheScreenAndApprovingPairsTheComputer() {
        Host.requestPairing("key-2", "studio-mac", "XYZ789")
        compose.see("studio-mac wants to pair")
        compose.see("XYZ 789")
        compose.see("Asked at", substring = true)
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // The notification can appear later than the screen, so it is awaited separately.
        Host.eventually { notifications.allNotifications.any { it.extras.getString("android.title") == "studio-mac wants to pair" } }
        compose.click("Approve")
        compose.see("No apps yet")
        // Approving also removes the request's notification.
        Host.eventually { notifications.allNotifications.none { it.extras.getString("android.title") == "studio-mac wants to pair" } }
        // A reload that read the request before the approval landed shows it until the next one.
        gone("studio-mac wants to pair")
        compose.clickIcon()
        compose.see("studio-mac")
    }

    @Test fun denyingAPairingRequestDropsIt() {
        Host.requestPairing("key-3", "old-pc", "AAA111")
        compose.click("Deny")
        compose.see("No apps yet")
        // After a denial the computer is neither pending nor paired.
        Host.eventually { Pairing.load()!!.let { (pending, computers) -> pending.isEmpty() && computers.isEmpty() } }
        gone("old-pc wants to pair")
    }
}
