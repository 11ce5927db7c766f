package com.valtelor.dukoi

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.junit4.createComposeRule
import com.valtelor.dukoi.ui.Toast
import com.valtelor.dukoi.ui.ToastHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The toast's 2 s timer, on the test clock frame by frame. */
@RunWith(RobolectricTestRunner::class)
class ToastTest {
    // createComposeRule hosts the toast in a bare ComponentActivity, which the manifest doesn't declare.
    @get:Rule(order = 0) val declared = TestRule { base, _ ->
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(ComponentName(Host.app, ComponentActivity::class.java))
        base
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    private fun frames(count: Int) = repeat(count) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle() }

    @Test fun aToastShownAsTheLastOnesTimeEndsStaysItsOwnTwoSeconds() {
        val toast = Toast()
        compose.mainClock.autoAdvance = false
        compose.setContent { Box { ToastHost(toast) } }
        toast.show("Stopped api")
        compose.waitForIdle()
        // 125 frames of 16 ms: the first toast's timer ends in the frame that shows the second.
        frames(125)
        toast.show("Started api")
        frames(1)
        assertEquals("Started api", toast.message)
        // Its own timer starts with the recomposition a frame later, and hides it.
        frames(126)
        assertEquals(null, toast.message)
    }
}
