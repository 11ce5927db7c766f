package com.valtelor.dukoi

/** A week of battery history. */
data class BatteryWeek(
    val hoursFullPerDay: Double?,
    val hottestC: Int?,
    val hottestDay: String?
)
