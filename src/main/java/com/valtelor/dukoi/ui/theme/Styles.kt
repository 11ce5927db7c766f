package com.valtelor.dukoi.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** The shared style library — shape + size + color + font in one place. */
object Styles {

    // ── Display / headings (Outfit) ──
    val hero = TextStyle(
        fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 52.sp,
        lineHeight = 54.sp, letterSpacing = (-0.03).em, color = ink,
        lineBreak = LineBreak.Heading,
    )
    /**
     * At 40sp, -0.03em letter spacing tightens each glyph gap by 1.2sp.
     */
    val title = TextStyle(
        fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 40.sp,
        lineHeight = 44.sp, letterSpacing = (-0.03).em, color = ink,
        lineBreak = LineBreak.Heading,
    )
    val section = TextStyle(
        fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 22.sp,
        lineHeight = 28.sp, color = ink,
    )
    val cardTitle = TextStyle(
        fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 20.sp,
        lineHeight = 24.sp, color = ink,
    )
    /**
     * Same metrics as section, but changing one leaves the other as it is.
     */
    val number = TextStyle(
        fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 22.sp,
        lineHeight = 28.sp, color = ink,
    )

    // ── Sans (Inter) — UI, buttons, inputs ──
    val button = TextStyle(
        fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
        lineHeight = 20.sp, color = Color.Unspecified,
    )
    /**
     * Also Material's bodyLarge default in Type.kt, so edits here change unstyled body text too.
     */
    val body = TextStyle(
        fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 15.sp,
        lineHeight = 20.sp, color = ink,
    )
    /**
     * Same size as small; only weight and color differ.
     */
    val label = TextStyle(
        fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 13.sp,
        lineHeight = 18.sp, color = ink,
    )
    val small = TextStyle(
        fontFamily = Inter, fontWeight = FontWeight.Normal, fontSize = 13.sp,
        lineHeight = 18.sp, color = muted,
    )

    // ── Mono (Geist Mono) — code + logs ──
    val code = TextStyle(
        fontFamily = GeistMono, fontWeight = FontWeight.Normal, fontSize = 15.sp,
        lineHeight = 20.sp, color = Color.White,
    )
    /**
     * logText is near-white, so this style reads only on a dark surface such as night.
     */
    val log = TextStyle(
        fontFamily = GeistMono, fontWeight = FontWeight.Normal, fontSize = 12.sp,
        lineHeight = 17.sp, color = logText,
    )
}
