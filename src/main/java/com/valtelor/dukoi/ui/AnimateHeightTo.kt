package com.valtelor.dukoi.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/** Springs the height to a snap point, carrying the release velocity in. */
suspend fun animateHeightTo(target: Float, velocity: Float, heightPx: MutableFloatState) {
    // Velocity is negated because the caller's sign runs opposite to height. Damping ratio 1 never
    // overshoots.
    animate(heightPx.floatValue, target, initialVelocity = -velocity, animationSpec = spring(dampingRatio = 1f, stiffness = 420f), block = { value, _ -> heightPx.floatValue = value })
}
