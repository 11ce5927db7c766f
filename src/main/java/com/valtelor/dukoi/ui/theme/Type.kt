package com.valtelor.dukoi.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import com.valtelor.dukoi.R

// Bundled fonts: Outfit (display), Inter (UI), Geist Mono (code + logs).

private fun variable(res: Int, weight: Int) =
    Font(res, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight)))

/**
 * Only weight 500 is registered, so other requested weights resolve to this one font.
 */
val Outfit = FontFamily(
    variable(R.font.outfit, 500),
)

val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
)

/**
 * One variable file registered twice, each entry setting the weight axis to its own weight.
 */
val GeistMono = FontFamily(
    variable(R.font.geist_mono, 400),
    variable(R.font.geist_mono, 500),
)

// Roles live in Styles.kt; this is only Material's fallback default.
val Typography = Typography(bodyLarge = Styles.body)
