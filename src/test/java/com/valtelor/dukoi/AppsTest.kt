/*
 * Drives the app screens against a running agent: Home's list and vitals, deploying templates from
 * the sheet, and an app's controls, crash reason, rollback and logs. It also covers the public
 * link flow, from a quick link to a custom domain and back to private. OnHome places node, starts
 * the service and waits for the agent before each test, so every test opens on Home with no apps.
 */
package com.valtelor.dukoi

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, deploying a template, an app's screen with its logs, and its public link. */
@RunWith(RobolectricTestRunner::class)
class AppsTest : OnHome() {
    /**
     * Deploying through Phone rather than the UI puts static-site on Home. The test then opens the
     * app screen and, through the last icon-only button, Settings.
     */
    @Test fun homeListsAppsWithVitalsAndOpensThemAndSettings() {
        Phone.deployTemplate("static-site")
        compose.see("Apps")
        compose.see("static-site")
        compose.see("Wi-Fi only")
        compose.see("Running")
        listOf("CPU", "Memory", "Temperature").forEach { compose.see(it) }
        compose.click("static-site")
        compose.see("dukoi init static-site", substring = true)
        compose.back()
        compose.see("Wi-Fi only")
        compose.clickIcon()
        compose.see("This phone")
    }

    @Test fun deploysATemplateAndOpensIt() {
        compose.see("Try a template")
        // The escaped dollar matches the literal command text, and tapping that text copies the
        // command.
        compose.click("\$ dukoi deploy")
        compose.see("Command copied")
        compose.click("Static site")
        compose.click("Deploy")
        compose.see("static-site is live")
        compose.see("dukoi init static-site", substring = true)
        val site = Phone.app("static-site")!!
        // The app's own port is read from localUrl and fetched over 127.0.0.1. runCatching turns a
        // refused connection into an empty page, so eventually keeps polling until the site
        // answers.
        Host.eventually { runCatching { URL("http://127.0.0.1:${URL(site.localUrl).port}").readText() }.getOrDefault("").contains("Hello from") }
    }

    /**
     * Tapping Deploy with an empty token field creates no app. The typed token is padded with
     * spaces, so a saved BOT_TOKEN of "abc" proves that the token was trimmed.
     */
    @Test fun deploysATokenTemplateOnlyWithATrimmedToken() {
        compose.click("Telegram bot")
        compose.see("The token stays on this phone.")
        compose.click("Deploy")
        compose.waitForIdle()
        assertEquals(emptyList<AppInfo>(), Phone.apps())
        compose.onNode(hasSetTextAction()).performTextInput("  abc  ")
        // An agent error shows under the button and keeps the sheet open for another try.
        val archive = File(Host.app.filesDir, "templates/telegram-bot.tgz")
        // The archive bytes are kept in memory so the file can be put back after the failed
        // deploy. While the file is gone, the agent answers with an error.
        val bytes = archive.readBytes().also { archive.delete() }
        compose.click("Deploy")
        compose.see("No template named telegram-bot.")
        archive.writeBytes(bytes)
        compose.click("Deploy")
        compose.see("telegram-bot is live")
        val env = JSONObject(File(AgentSupervisor.home(Host.app), "state.json").readText()).getJSONObject("apps").getJSONObject("telegram-bot").getJSONObject("env")
        assertEquals("abc", env.getString("BOT_TOKEN"))
    }

    @Test fun appScreenControlsTheAppShowsItsCrashAndFollowsItsLogs() {
        Phone.deployTemplate("static-site")
        compose.click("static-site")
        compose.see("Serving on port", substring = true)
        compose.see("Off")
        // With no app to view web addresses, opening the Wi-Fi link leaves the screen as it was.
        shadowOf(Host.app).checkActivities(true)
        compose.click("Wi-Fi")
        compose.see("Serving on port", substring = true)
        compose.click("Stop")
        compose.see("Stopped static-site")
        compose.see("Start")
        compose.click("Start")
        compose.see("Started static-site")
        compose.click("Restart")
        compose.see("Restarted static-site")
        // Stop and Start leave the count alone; only the Restart tap counts, so restarts is 1.
        assertEquals(1, Phone.app("static-site")!!.restarts)

        compose.see("Logs")
        compose.clickIcon()
        compose.see("static-site logs")

        // The token "nope" makes the bot exit with code 1. With only one deployment, Roll back has
        // nothing to return to.
        Phone.deployTemplate("telegram-bot", mapOf("BOT_TOKEN" to "nope"))
        compose.back()
        compose.click("telegram-bot")
        compose.see("It exited with code 1")
        compose.see("BOT_TOKEN is not a Telegram bot token. Ask @BotFather for one.")
        compose.click("Roll back")
        compose.see("There is no earlier version to roll back to.")
        compose.click("Try again")
        compose.see("Restarted telegram-bot")

        // Rolling back a crashed deployment brings back the one that ran, its token included.
        Phone.deployTemplate("telegram-bot", mapOf("BOT_TOKEN" to "987654:Ceo-bot_Token"))
        Phone.deployTemplate("telegram-bot", mapOf("BOT_TOKEN" to "not a token"))
        // Waiting for CRASHED ensures the second, bad deployment is the one being rolled back.
        Host.eventually { Phone.app("telegram-bot")!!.state == AppState.CRASHED }
        compose.click("Roll back")
        compose.see("Rolled back telegram-bot")
        // The fixed three seconds give the restored deployment time to crash if it would, before
        // its state is read.
        Thread.sleep(3_000)
        assertEquals(AppState.RUNNING, Phone.app("telegram-bot")!!.state)
        val saved = JSONObject(File(AgentSupervisor.home(Host.app), "state.json").readText())
        assertEquals("987654:Ceo-bot_Token", saved.getJSONObject("apps").getJSONObject("telegram-bot").getJSONObject("env").getString("BOT_TOKEN"))
    }

    @Test fun publicLinkGoesQuickThenToADomainAfterTheLoginThenOff() {
        Phone.deployTemplate("static-site")
        compose.click("static-site")
        compose.click("Make public")
        compose.see("Public link")
        compose.click("Quick link")
        compose.click("Get quick link")
        compose.see("Quick link ready")
        compose.see("trycloudflare.com", substring = true)

        // Index 1 is the second icon-only button on the app screen, which opens the public link
        // sheet again.
        compose.clickIcon(1)
        compose.see("Public link")
        compose.click("Your domain")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.click("Use domain")
        compose.waitForIdle()
        // Tapping Use domain with an empty field sets no domain.
        assertEquals(null, Phone.app("static-site")!!.domain)
        compose.onNode(hasSetTextAction()).performTextInput("blog.example.com")
        compose.click("Use domain")
        compose.see("Finish logging in to Cloudflare in the browser tab.")
        // The hint shows while the login starts; the browser tab opens once the agent answers.
        compose.waitUntil(20_000) { shadowOf(Host.app).peekNextStartedActivity() != null }
        val login = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, login.action)
        // Reading the login URL completes the login, after which the domain is set and the screen
        // reports it live.
        URL(login.data.toString()).readText()
        compose.see("blog.example.com is live")
        assertEquals("blog.example.com", Phone.app("static-site")!!.domain)

        compose.clickIcon(1)
        compose.click("Off")
        compose.click("Turn off")
        compose.see("static-site is private")
        compose.see("Make public")
    }
}
