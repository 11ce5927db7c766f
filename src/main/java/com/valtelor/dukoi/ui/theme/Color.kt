package com.valtelor.dukoi.ui.theme

import androidx.compose.ui.graphics.Color

// Dukoi palette.

// Surfaces
val canvas = Color(0xFFF1F0F4)
val card = Color(0xFFFFFFFF)
/**
 * Same value as night; each is its own constant, so changing one leaves the other.
 */
val ink = Color(0xFF16161A)
val muted = Color(0xFF6E6D78)
val violet = Color(0xFF7B3FF2)        // brand accent
val lavender = Color(0xFFEBE4FB)
val divider = Color(0xFFECEBF0)
val border = Color(0xFFDAD9E0)
val dashed = Color(0xFFC9C8D1)
/**
 * Alpha 0x1F is 31/255, roughly 12% ink over whatever lies beneath.
 */
val faint = Color(0x1F16161A)         // translucent ink

// Status
val running = Color(0xFF18A957)
val restarting = Color(0xFFF5A524)
val crashed = Color(0xFFC62A2F)
val softRed = Color(0xFFFBE2E4)
val deepRed = Color(0xFF8E1A1F)

// Night — the terminal / log surface
val night = Color(0xFF16161A)
val nightRaised = Color(0xFF24232B)
val nightGrip = Color(0xFF4A4955)
val logText = Color(0xFFEDEDF0)
val logTime = Color(0xFF6F6E7A)
val logNote = Color(0xFFB79CFF)
val logError = Color(0xFFFF7A80)
val logLive = Color(0xFF3DDC84)

/**
 * Inside Styles, the name body resolves to the text style, not this color.
 */
val body = Color(0xFF4A4950)

// Domain palettes
val mint = Color(0xFFDDF2E5)
val lilac = Color(0xFFEDE7FB)
val peach = Color(0xFFFCE6D8)
val rose = Color(0xFFFBE3EA)
val sky = Color(0xFFE0ECFB)
val orange = Color(0xFFE0662A)
val pink = Color(0xFFD2416E)
val blue = Color(0xFF2F6FD6)
val teal = Color(0xFFDCF1EF)
val tealInk = Color(0xFF0F7F75)
val butter = Color(0xFFFBEFD2)
val amber = Color(0xFFA86A0C)
val slate = Color(0xFFE4E6EC)
val slateInk = Color(0xFF3C4458)
