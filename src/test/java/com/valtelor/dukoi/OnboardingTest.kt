/*
 * Walks the onboarding screens from Welcome to Home with no onboarded flag preset. At each step it
 * checks which Android settings screen or permission request opens, and it checks that finishing
 * onboarding holds across recreation. A second test shows a step being skipped when its permission
 * is already granted, and a pairing approval ending onboarding early.
 */
package com.valtelor.dukoi

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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


    @Suppress("DEPRECATION") // onRequestPermissionsResult is how Android hands the answer back.
    @Test fun walksFromWelcomeToHomeAndStartsOnHomeNextTime() {
        compose.see("Turn this phone into a server")
        compose.click("Get started")
        compose.see("Run in the background")
        compose.click("Allow")
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED. The assertion below shows that a denial opens
        // the app's notification settings.
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1)) }
        compose.waitForIdle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        compose.click("Skip")
        compose.see("Turn off battery limits")
        compose.click("Turn off")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(compose.activity).nextStartedActivity.action)
        compose.click("Skip")
        compose.see("Set battery to Unrestricted")
        compose.click("Skip")
        compose.see("Waiting for your computer")
        compose.click("Later")
        compose.see("No apps yet")
        assertTrue(compose.activity.getSharedPreferences("dukoi", 0).getBoolean("onboarded", false))

        // Recreating the activity reads the saved flag again, so it opens straight on Home.
        compose.activityRule.scenario.recreate()
        compose.see("No apps yet")
    }

    @Test fun skipsAGrantedStepAndEndsWhenAComputerPairs() {
        // With the notification permission already granted, Get started goes straight to the
        // battery step.
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Host.startService()
        Host.awaitRunning()
        compose.see("Get started")
        compose.click("Get started")
        compose.see("Turn off battery limits")
        compose.click("Skip")
        // The two Skip taps pass the battery limit step and the Unrestricted step.
        compose.click("Skip")
        compose.see("Waiting for your computer")

        Host.requestPairing("key-1", "work-laptop", "ABC123")
        // The six-character code shows split into two groups of three.
        compose.see("ABC 123")
        compose.click("Approve")
        compose.see("No apps yet")
    }
}
