package com.valtelor.dukoi.ui.theme

import androidx.compose.ui.graphics.Color

// Dukoi palette.

// Surfaces
val Canvas = Color(0xFFF1F0F4)
val Card = Color(0xFFFFFFFF)
/**
 * Same value as Night; each is its own constant, so changing one leaves the other.
 */
val Ink = Color(0xFF16161A)
val Muted = Color(0xFF6E6D78)
val Violet = Color(0xFF7B3FF2)        // brand accent
val Lavender = Color(0xFFEBE4FB)
val Divider = Color(0xFFECEBF0)
val Border = Color(0xFFDAD9E0)
val Dashed = Color(0xFFC9C8D1)
/**
 * Alpha 0x1F is 31/255, roughly 12% Ink over whatever lies beneath.
 */
val Faint = Color(0x1F16161A)         // translucent ink

// Status
val Running = Color(0xFF18A957)
val Restarting = Color(0xFFF5A524)
val Crashed = Color(0xFFC62A2F)
val SoftRed = Color(0xFFFBE2E4)
val DeepRed = Color(0xFF8E1A1F)

// Night — the terminal / log surface
val Night = Color(0xFF16161A)
val NightRaised = Color(0xFF24232B)
val NightGrip = Color(0xFF4A4955)
val LogText = Color(0xFFEDEDF0)
val LogTime = Color(0xFF6F6E7A)
val LogNote = Color(0xFFB79CFF)
val LogError = Color(0xFFFF7A80)
val LogLive = Color(0xFF3DDC84)

/**
 * Inside Styles, the name Body resolves to the text style, not this color.
 */
val Body = Color(0xFF4A4950)

// Domain palettes
val Mint = Color(0xFFDDF2E5)
val Lilac = Color(0xFFEDE7FB)
val Peach = Color(0xFFFCE6D8)
val Rose = Color(0xFFFBE3EA)
val Sky = Color(0xFFE0ECFB)
val Orange = Color(0xFFE0662A)
val Pink = Color(0xFFD2416E)
val Blue = Color(0xFF2F6FD6)
val Teal = Color(0xFFDCF1EF)
val TealInk = Color(0xFF0F7F75)
val Butter = Color(0xFFFBEFD2)
val Amber = Color(0xFFA86A0C)
val Slate = Color(0xFFE4E6EC)
val SlateInk = Color(0xFF3C4458)
