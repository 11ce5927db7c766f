package com.valtelor.dukoi.ui

/** The animation durations, in milliseconds. */
object Durations {
    const val SMALL = 180
    const val SHEET = 300
    /**
     * Screens enter slower (280 ms) than they leave (200 ms).
     */
    const val SCREEN_IN = 280
    const val SCREEN_OUT = 200
    const val PRESS = 120
    const val RELEASE = 160
}
