package com.valtelor.dukoi.ui

import androidx.compose.ui.graphics.Color

/** Glyph, tile tint, glyph tint and the paths it gets. */
private class Look(val icon: String, val tile: Color, val tint: Color, val gets: List<String>)
