package com.valtelor.dukoi

/** What the phone's battery has been doing. */
data class BatteryCare(
    val now: BatteryReading,
    val limit: ChargeLimit,
    val week: BatteryWeek,
)
