package com.valtelor.dukoi

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() = Host.placeNode()

    @After fun tearDown() = Host.stopAgent()

    private fun see(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun walksFromWelcomeToHomeAndStartsOnHomeNextTime() {
        see("Turn this phone into a server")
        compose.onNodeWithText("Get started").performClick()
        see("Run in the background")
        compose.onNodeWithText("Skip").performClick()
        see("Turn off battery limits")
        compose.onNodeWithText("Turn off").performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(compose.activity).nextStartedActivity.action)
        compose.onNodeWithText("Skip").performClick()
        see("Set battery to Unrestricted")
        compose.onNodeWithText("Skip").performClick()
        see("Waiting for your computer")
        compose.onNodeWithText("Later").performClick()
        see("No apps yet")
        assertTrue(compose.activity.getSharedPreferences("dukoi", 0).getBoolean("onboarded", false))

        compose.activityRule.scenario.recreate()
        see("No apps yet")
    }

    @Test fun skipsAGrantedStepAndEndsWhenAComputerPairs() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Host.startService()
        Host.awaitRunning()
        see("Get started")
        compose.onNodeWithText("Get started").performClick()
        see("Turn off battery limits")
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Skip").performClick()
        see("Waiting for your computer")

        Host.requestPairing("key-1", "work-laptop", "ABC123")
        see("ABC 123")
        compose.onNodeWithText("Approve").performClick()
        see("No apps yet")
    }
}
