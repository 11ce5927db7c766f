/*
 * Shared Compose motion helpers: easing curves, a press-to-shrink click modifier, pulsing and
 * bouncing-dot indicators, text and icon swaps that animate on change, and a toast overlay.
 * pressIn gives one MutableInteractionSource to clickable and also collects its press events,
 * driving an Animatable that graphicsLayer reads as the scale; tap, CopyButton and the toast row
 * all build on it. CopyButton and ToastHost key a LaunchedEffect on a value that changes per event
 * (copiedAt, toast.shownAt), so each new event cancels the old timer and starts a new one.
 * LocalToast supplies a Toast, a new instance where none is provided.
 */
package com.valtelor.dukoi.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.valtelor.dukoi.ui.theme.ink
import com.valtelor.dukoi.ui.theme.logError
import com.valtelor.dukoi.ui.theme.logLive
import com.valtelor.dukoi.ui.theme.Styles

import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Strong ease-out curve used by most transitions
val EaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

// Easing for drawer-like sliding panels
val EaseDrawer = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

// Press-in effect: shrinks to [depth] while pressed and springs back to 1 on release.
fun Modifier.pressIn(depth: Float, onClick: () -> Unit): Modifier = composed {
    // The same source is given to clickable below, so the collector sees exactly the presses
    // clickable reports; remember keeps it stable so LaunchedEffect(source) is not restarted.
    val source = remember { MutableInteractionSource() }
    // Starts at full size; remembered so the current scale survives recomposition.
    val scale = remember { Animatable(1f) }
    LaunchedEffect(source) {
        // Each interaction launches its own coroutine so collecting never blocks, and a newer
        // animateTo on the same Animatable cancels the one still running.
        source.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> launch {
                    scale.animateTo(depth, tween(Durations.PRESS, easing = EaseOut))
                }
                is PressInteraction.Release, is PressInteraction.Cancel -> launch {
                    // Make sure the press reaches full depth before popping back up on release
                    if (scale.value > depth + 0.005f) {
                        // With depth 0.97, a quick tap released while the scale is still 0.99
                        // (above 0.975) first finishes the 70 ms push down, then springs back;
                        // within 0.005 of depth that step is skipped.
                        scale.animateTo(depth, tween(70, easing = EaseOut))
                    }
                    scale.animateTo(1f, tween(Durations.RELEASE, easing = EaseOut))
                }
            }
        }
    }
    // Reading scale inside the graphicsLayer block means each frame only updates the layer rather
    // than recomposing the caller.
    graphicsLayer {
        scaleX = scale.value
        scaleY = scale.value
    }.clickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
    )
}

// Main interactive controls: a press shrinks them to 0.97, a release springs back to 1
fun Modifier.tap(onClick: () -> Unit): Modifier = pressIn(0.97f, onClick)

// Breathing alpha pulsing between 1 and 0.35; returns 1 when off
@Composable
fun breathing(on: Boolean = true): Float {
    // When off, no infinite transition is created, so nothing keeps animating.
    if (!on) return 1f
    val transition = rememberInfiniteTransition(label = "breathing")
    // Reverse with a 1000 ms tween runs 1 to 0.35 in one second and back in the next, a two-second
    // cycle.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
        label = "alpha",
    )
    return alpha
}

// Three dots bouncing one after another
@Composable
fun LoadingDots(
    color: Color,
    dot: Dp = 5.dp,
) {
    val transition = rememberInfiniteTransition(label = "dots")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "phase",
    )
    // translationY is in pixels, so the 3 dp hop height is converted with the current density.
    val jumpPx = with(LocalDensity.current) { 3.dp.toPx() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(dot * 0.8f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(3) { i ->
            Box(
                modifier = Modifier
                    .size(dot)
                    .graphicsLayer {
                        // Each dot lags the previous by 0.16 of the cycle; the double modulo keeps
                        // t in [0, 1) when the difference is negative, e.g. phase 0.1 for i = 2
                        // gives -0.22, then 0.78.
                        val t = ((phase - i * 0.16f) % 1f + 1f) % 1f
                        // In the first half of its cycle a dot follows (1 - cos 4πt) / 2, rising
                        // from 0 to 1 at t = 0.25 and back to 0 at t = 0.5, so each hop takes 550
                        // ms of the 1100 ms cycle; in the second half it rests.
                        val bump = if (t < 0.5f) {
                            (1f - cos(t * 4f * PI.toFloat())) / 2f
                        } else {
                            0f
                        }
                        // At rest a dot is 35% opaque; at the top of the hop it is fully opaque
                        // and lifted the whole 3 dp (negative is up).
                        alpha = 0.35f + 0.65f * bump
                        translationY = -jumpPx * bump
                    }
                    .background(color, CircleShape),
            )
        }
    }
}

// Text that rolls vertically up and in when it changes
@Composable
fun RollingText(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
) {
    // Keyed by the string, so setting equal text does not animate; the new text rises from a third
    // of its height below while the old leaves a third upward.
    AnimatedContent(
        targetState = text,
        transitionSpec = {
            (
                slideInVertically(tween(Durations.SMALL, easing = EaseOut)) { it / 3 }
                    + fadeIn(tween(Durations.SMALL, easing = EaseOut))
                ) togetherWith (
                slideOutVertically(tween(140, easing = EaseOut)) { -it / 3 }
                    + fadeOut(tween(120))
                )
        },
        label = "rolling",
    ) { current ->
        Text(text = current, style = style, color = color)
    }
}

// Copy button: a tap swaps the icon for ✓ for 1.5 s
@Composable
fun CopyButton(
    tint: Color,
    size: Dp,
    box: Dp,
    onCopy: () -> Unit,
) {
    // Each copy bumps the counter so the ✓ timer restarts
    var copiedAt by remember { mutableIntStateOf(0) }
    // Only this flag selects the icon; copiedAt just restarts the timer.
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copiedAt) {
        // Skips the first composition, when copiedAt is still 0; each tap changes the key,
        // cancelling any running delay, so a second tap 1 s after the first keeps the tick for 1.5
        // s from the second tap.
        if (copiedAt > 0) {
            copied = true
            delay(1500)
            copied = false
        }
    }
    Box(
        modifier = Modifier.size(box).tap {
            onCopy()
            // onCopy runs before the counter changes, so the tick appears only after the callback
            // returns.
            copiedAt++
        },
        contentAlignment = Alignment.Center,
    ) {
        AnimatedContent(
            targetState = copied,
            transitionSpec = {
                (
                    scaleIn(tween(Durations.SMALL, easing = EaseOut), initialScale = 0.8f)
                        + fadeIn(tween(Durations.SMALL, easing = EaseOut))
                    ) togetherWith (
                    scaleOut(tween(120, easing = EaseOut), targetScale = 0.8f)
                        + fadeOut(tween(100))
                    )
            },
            label = "copy",
        ) { done ->
            Icon(
                if (done) "tick-02" else "copy-01",
                size = size,
                tint = tint,
            )
        }
    }
}

// The dark toast slides in from the top and hides after 2 s or on a tap
@Composable
fun BoxScope.ToastHost(toast: Toast) {
    // Captured value the timer compares against once its delay ends.
    val shownAt = toast.shownAt
    LaunchedEffect(shownAt) {
        // A null message means no toast is showing, so no timer is started.
        if (toast.message != null) {
            delay(2000)
            // The cancel waits for the next recomposition, so a timer that ends before it hides
            // only its own toast, not one shown since.
            if (toast.shownAt == shownAt) toast.hide()
        }
    }
    // Keep the content during the exit animation (remember across empty states)
    val held = remember { mutableStateOf("") }
    // Updated during composition while a message exists; once the message turns null the last text
    // stays in held, so the sliding-out toast still shows it instead of going blank.
    toast.message?.let { held.value = it }
    AnimatedVisibility(
        visible = toast.message != null,
        modifier = Modifier.align(Alignment.TopCenter),
        enter = slideInVertically(tween(240, easing = EaseOut)) { -it } +
            fadeIn(tween(200, easing = EaseOut)),
        exit = slideOutVertically(tween(Durations.SMALL, easing = EaseOut)) { -it } +
            fadeOut(tween(140)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = gutter, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ink, RoundedCornerShape(4.dp))
                    .tap { toast.hide() }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The error flag picks both the icon and its tint.
                if (toast.error) {
                    Icon("alert-02", size = 20.dp, tint = logError)
                } else {
                    Icon("checkmark-circle-02", size = 20.dp, tint = logLive)
                }
                Text(text = held.value, style = Styles.body, color = Color.White)
            }
        }
    }
}

// Composition local holding the shared toast
val LocalToast = staticCompositionLocalOf<Toast> { Toast() }
