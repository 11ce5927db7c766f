/*
 * Applies Material 3 theming with a fixed light scheme built from the Dukoi palette, so Material
 * components pick up the brand colors.
 */
package com.valtelor.dukoi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Light-only color scheme.

private val Scheme = lightColorScheme(
    primary = violet,
    onPrimary = card,
    background = canvas,
    onBackground = ink,
    surface = card,
    onSurface = ink,
    error = crashed,
)

@Composable
fun DukoiTheme(content: @Composable () -> Unit) {
    // Typography sets only bodyLarge, so other Material text roles keep the library defaults.
    MaterialTheme(colorScheme = Scheme, typography = Typography, content = content)
}
