package com.valtelor.dukoi.ui

/** The fixed setup sequence: one title, one action, one screen per step. */
enum class OnboardingStep(val illustration: String, val title: String, val action: String) {
    WELCOME("welcome", "Turn this phone into a server", "Get started"),
    BACKGROUND("background", "Run in the background", "Allow"),
    BATTERY_LIMITS("battery", "Turn off battery limits", "Turn off"),
    UNRESTRICTED("unrestricted", "Set battery to Unrestricted", "Set to Unrestricted"),
    /**
     * The only step with an empty action string; code that reads action must not assume a label.
     */
    PAIR("pair", "Pair your computer", ""),
}
