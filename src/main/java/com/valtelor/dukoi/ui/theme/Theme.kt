package com.valtelor.dukoi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Light-only color scheme.

private val Scheme = lightColorScheme(
    primary = Violet,
    onPrimary = Card,
    background = Canvas,
    onBackground = Ink,
    surface = Card,
    onSurface = Ink,
    error = Crashed,
)

@Composable
fun DukoiTheme(content: @Composable () -> Unit) {
    // Roles not set in Scheme keep Material's light defaults; system dark mode is ignored.
    MaterialTheme(colorScheme = Scheme, typography = Typography, content = content)
}
