package com.valtelor.dukoi

/** Live battery health. */
data class BatteryReading(
    val level: Int?,
    val temperatureC: Int?,
    val health: String,
    val pluggedIn: Boolean,
    val charging: Boolean
)
