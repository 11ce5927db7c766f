package com.valtelor.dukoi.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

/** Animates the height to [lowPx] when [open], otherwise to [highPx]. */
suspend fun animateHeightOpen(open: Boolean, lowPx: Float, highPx: Float, heightPx: MutableFloatState) {
    // Open targets the lower height; starts from the current height at rest over Durations.SHEET
    // (300 ms).
    animate(heightPx.floatValue, if (open) lowPx else highPx, initialVelocity = 0f, animationSpec = tween(Durations.SHEET, easing = EaseDrawer)) { value, _ -> heightPx.floatValue = value }
}
