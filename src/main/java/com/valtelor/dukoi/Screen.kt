/*
 * Onboarding carries its current step and App carries a name; the other three destinations are
 * singleton objects without parameters.
 */
package com.valtelor.dukoi

import com.valtelor.dukoi.ui.OnboardingStep

/**
 * App navigation destinations.
 */
internal sealed interface Screen {
    data class Onboarding(val step: OnboardingStep) : Screen
    data object Home : Screen
    data object Settings : Screen
    data object BatteryCare : Screen
    data class App(val name: String) : Screen
}
