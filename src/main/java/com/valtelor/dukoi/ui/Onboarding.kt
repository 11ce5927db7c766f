/*
 * Builds the onboarding screens: a welcome screen, a screen for any permission step, and a pairing
 * screen. Each public screen passes an OnboardingStep and a lambda of bottom actions to
 * OnboardingFrame. The frame draws the progress bar, the step's illustration and its title, then
 * runs the lambda. Button clicks go straight out through the callbacks, so no navigation state
 * lives here. The pairing screen adds WaitingDots, which animates through a looping coroutine and
 * recomposition.
 */
package com.valtelor.dukoi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.violet
import kotlinx.coroutines.delay

/**
 * Read once from the enum, so adding an OnboardingStep entry also adds a progress dash.
 */
private val TOTAL = OnboardingStep.entries.size

/** The shared onboarding chrome: system-bar inset, grouped top bar, the stage's
 *  illustration filling the space, then the title + bottom actions the stage supplies. */
@Composable
private fun OnboardingFrame(
    step: OnboardingStep,
    brand: Boolean = false,
    bottom: @Composable ColumnScope.() -> Unit,
) {
    // Only the illustration Box has a weight, so it takes all leftover height and pushes the title
    // and actions to the bottom of the screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar: wordmark (welcome) · progress dashes — a single grouped row.
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = gutter),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (brand) Text("Dukoi", style = Styles.cardTitle)
            Grow()
            // Passes a 1-based position, so a step at ordinal 2 is reported as 3 of TOTAL.
            ProgressDashes(TOTAL, step.ordinal + 1)
        }

        // The illustration claims the flexible space; the UI rides just below it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The asset path comes from step.illustration, so each enum entry needs a matching SVG
            // under illustrations/.
            Svg("illustrations/${step.illustration}.svg", size = 340.dp)
        }

        Column(Modifier.padding(horizontal = gutter)) {
            Text(step.title, style = Styles.hero)
            Spacer(Modifier.height(24.dp))
            // Runs in this padded Column's scope, so each screen's actions stack under the title
            // inside the gutter.
            bottom()
        }
    }
}

@Composable
fun WelcomeScreen(onStart: () -> Unit) {
    // Only this screen sets brand, so the wordmark appears on the welcome step alone.
    OnboardingFrame(OnboardingStep.WELCOME, brand = true) {
        PrimaryButton(OnboardingStep.WELCOME.action, onClick = onStart)
        Spacer(Modifier.height(48.dp))
    }
}

@Composable
fun PermissionScreen(step: OnboardingStep, onAction: () -> Unit, onSkip: () -> Unit) {
    OnboardingFrame(step) {
        PrimaryButton(step.action, onClick = onAction)
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth(), Alignment.Center) { QuietButton("Skip", onClick = onSkip) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun PairScreen(onLater: () -> Unit) {
    OnboardingFrame(OnboardingStep.PAIR) {
        CommandBox("dukoi pair", Modifier.fillMaxWidth())
        Spacer(Modifier.height(28.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WaitingDots()
            Text("Waiting for your computer", style = Styles.body)
        }
        Spacer(Modifier.height(36.dp))
        Box(Modifier.fillMaxWidth(), Alignment.Center) { QuietButton("Later", onClick = onLater) }
        Spacer(Modifier.height(24.dp))
    }
}

// Three violet dots whose alpha cycles every 400 ms; the caller pairs them
// with the label.
@Composable
private fun WaitingDots() {
    // remember keeps the phase (always 0 to 2) across recompositions, so the cycle doesn't
    // restart.
    var phase by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once on entering composition and is cancelled on leaving it.
    // Without that cancellation the infinite loop would never end. Each write to phase triggers a
    // recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(400)
            phase = (phase + 1) % 3
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(3) { i ->
            val age = (i - phase + 3) % 3
            val alpha = when (age) {
                0 -> 1f
                2 -> 0.6f
                else -> 0.3f
            }
            Box(Modifier.size(6.dp).background(violet.copy(alpha = alpha), CircleShape))
        }
    }
}
