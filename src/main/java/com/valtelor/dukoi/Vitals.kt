package com.valtelor.dukoi

/**
 * Health vitals: CPU and memory use plus the temperature, each null when unknown.
 */
data class Vitals(val cpuPercent: Int?, val memoryPercent: Int?, val temperatureC: Int?)
