/*
 * Shared Compose building blocks for the screens: buttons, progress dashes, status dots and
 * labels, stats cards, command boxes, a dashed border and a back link. Actions on the primary and
 * secondary buttons go through Modifier.press, which adds a haptic tick before the caller's action
 * and hands the result to pressIn. QuietButton, CommandBox and BackLink use tap instead.
 * StateLabel turns an AppState into a colour and text through stateColor and stateLabel, animates
 * the colour, and pulses the dot while the app starts. CommandBox builds one remembered copy
 * action, used either by the whole row or by its copy button, that writes to the clipboard and
 * shows a toast.
 */
package com.valtelor.dukoi.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelor.dukoi.AppState
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.border
import com.valtelor.dukoi.ui.theme.card
import com.valtelor.dukoi.ui.theme.crashed
import com.valtelor.dukoi.ui.theme.divider
import com.valtelor.dukoi.ui.theme.faint
import com.valtelor.dukoi.ui.theme.ink
import com.valtelor.dukoi.ui.theme.muted
import com.valtelor.dukoi.ui.theme.night
import com.valtelor.dukoi.ui.theme.restarting
import com.valtelor.dukoi.ui.theme.running
import com.valtelor.dukoi.ui.theme.violet

val gutter = 28.dp

/**
 * One 4dp corner shape for primary buttons, unsquared secondary buttons and command boxes, so
 * their corners match.
 */
private val ButtonShape = RoundedCornerShape(4.dp)

// Haptic tick on click, combined with a slight press-in scale.
fun Modifier.press(onClick: () -> Unit): Modifier = composed {
    val haptic = LocalHapticFeedback.current
    // The combined lambda is keyed on haptic and onClick, so it is rebuilt only when one of them
    // changes. A caller passing a fresh lambda on each recomposition rebuilds it each time.
    val click = remember(haptic, onClick) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
    pressIn(0.95f, click)
}

@Composable
fun PrimaryButton(
    label: String,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    color: Color = violet,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(color, ButtonShape)
            .then(if (!busy) Modifier.press(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RollingText(label, Styles.button, card)
            // When busy turns true, a 10dp spacer and a dot expand in beside the label. Because
            // the row is centred, the label slides left to make room, and it slides back when the
            // dot shrinks away.
            AnimatedVisibility(
                visible = busy,
                enter = expandHorizontally(tween(Durations.SMALL, easing = EaseOut)) + fadeIn(tween(Durations.SMALL, easing = EaseOut)),
                exit = shrinkHorizontally(tween(140, easing = EaseOut)) + fadeOut(tween(100)),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(10.dp))
                    Dot(card)
                }
            }
        }
    }
}

@Composable
fun SecondaryButton(
    label: String,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    square: Boolean = false,
    // A filled button is a solid card without the outline.
    fill: Boolean = false,
    onClick: () -> Unit,
) {
    // The same shape is used for both the background and the outline, so a square button has
    // square edges on both.
    val shape = if (square) RoundedCornerShape(0.dp) else ButtonShape
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(card, shape)
            .then(if (fill) Modifier else Modifier.border(1.dp, border, shape))
            .press(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = ink,
            style = if (height < 52.dp) Styles.button.copy(fontSize = Styles.label.fontSize) else Styles.button,
        )
    }
}

@Composable
fun QuietButton(label: String, color: Color = ink, onClick: () -> Unit) {
    // tap comes before padding, so it wraps the padded box and the 8dp margin is part of the touch
    // area.
    Text(label, modifier = Modifier.tap(onClick).padding(8.dp), color = color, style = Styles.body)
}

@Composable
fun ProgressDashes(total: Int, done: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each dash animates its own colour over 300ms. With total 5 and done 2, dashes 0 and 1
        // turn violet and the other three stay faint. A done value above total just fills every
        // dash, and zero or less fills none.
        for (i in 0 until total) {
            val color by animateColorAsState(
                if (i < done) violet else faint,
                tween(300, easing = EaseOut),
                label = "dash",
            )
            Box(Modifier.size(18.dp, 3.dp).background(color))
        }
    }
}

@Composable
fun Dot(color: Color, size: Dp = 7.dp) {
    Box(Modifier.size(size).background(color, CircleShape))
}

/**
 * STARTING and RESTARTING share one colour. The when has no else branch, so a new AppState value
 * must be mapped here before it compiles.
 */
fun stateColor(state: AppState): Color = when (state) {
    AppState.RUNNING -> running
    AppState.STARTING, AppState.RESTARTING -> restarting
    AppState.CRASHED -> crashed
    AppState.STOPPED -> muted
}

fun stateLabel(state: AppState): String = when (state) {
    AppState.RUNNING -> "Running"
    AppState.STARTING -> "Starting"
    AppState.RESTARTING -> "Restarting"
    AppState.CRASHED -> "Crashed"
    AppState.STOPPED -> "Stopped"
}

@Composable
fun StateLabel(state: AppState, bold: Boolean = false) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // On a state change the colour cross-fades over 200ms instead of jumping.
        val color by animateColorAsState(stateColor(state), tween(200), label = "state")
        // The dot pulses while the app is coming up.
        val alpha = breathing(state == AppState.STARTING || state == AppState.RESTARTING)
        // The breathing alpha is applied on top of the animated colour. The bold variant enlarges
        // the dot from 7dp to 8dp.
        Dot(color.copy(alpha = alpha), if (bold) 8.dp else 7.dp)
        Text(
            stateLabel(state),
            color = if (state == AppState.CRASHED) crashed else ink,
            style = if (bold) Styles.body.copy(fontSize = 14.sp) else Styles.label,
        )
    }
}

@Composable
fun StatsCard(cells: List<Pair<String, String>>, big: Boolean = false, liveDot: Boolean = false, separators: Boolean = true) {
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(card)
                .height(IntrinsicSize.Min),
        ) {
            // Each pair is read as (value, label), and every cell gets weight 1f, so all cells
            // share the width equally.
            cells.forEachIndexed { i, (value, label) ->
                if (i > 0 && separators) {
                    Box(Modifier.width(1.dp).fillMaxHeight().background(divider))
                }
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = if (big) 18.dp else 16.dp, vertical = if (big) 16.dp else 14.dp),
                ) {
                    RollingText(
                        value,
                        Styles.number.copy(
                            fontSize = if (big) 24.sp else Styles.cardTitle.fontSize,
                        ),
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(label, style = Styles.small)
                }
            }
        }
        // A breathing dot in the corner, over the last cell, marks figures that update live.
        if (liveDot) Box(Modifier.align(Alignment.TopEnd).padding(12.dp)) { Dot(running.copy(alpha = breathing())) }
    }
}

// Compact boxes copy on tap; full-size boxes show a copy button instead.
@Composable
fun CommandBox(command: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    val clipboard = LocalClipboardManager.current
    val toast = LocalToast.current
    // Keyed on command, clipboard and toast, so after the command changes the same tap or button
    // copies the new text.
    val copy = remember(command, clipboard, toast) {
        {
            clipboard.setText(AnnotatedString(command))
            toast.show("Command copied")
        }
    }
    Row(
        modifier = modifier
            .height(if (compact) 44.dp else 56.dp)
            .background(night, ButtonShape)
            .then(if (compact) Modifier.tap(copy) else Modifier)
            .padding(start = if (compact) 16.dp else 18.dp, end = if (compact) 16.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            buildAnnotatedString {
                // A "$ " prompt is drawn in a fixed grey span ahead of the command. The prompt is
                // display only: the copy action uses command alone.
                withStyle(SpanStyle(color = Color(0xFF7E7D8A))) { append("$ ") }
                append(command)
            },
            modifier = if (compact) Modifier else Modifier.weight(1f),
            style = if (compact) Styles.code.copy(fontSize = 14.sp) else Styles.code,
        )
        if (!compact) {
            CopyButton(Color.White, 20.dp, 40.dp, copy)
        }
    }
}

/**
 * Draws a square-cornered outline with 1.5dp dashes, 6dp on and 5dp off, behind the content. Sizes
 * are turned into pixels at draw time, so the pattern follows screen density. The stroke is
 * centred on the layout bounds.
 */
fun Modifier.dashedBorder(color: Color): Modifier = drawBehind {
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius.Zero,
        style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))),
    )
}

@Composable
fun BackLink(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = 22.dp, top = 12.dp)
            .height(32.dp)
            .tap(onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon("arrow-left-01", 20.dp, violet)
        Text(
            label,
            color = violet,
            style = Styles.label.copy(fontSize = 14.sp),
        )
    }
}

@Composable
fun RowScope.Grow() { Spacer(Modifier.weight(1f)) }
