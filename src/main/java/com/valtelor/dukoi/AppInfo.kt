/*
 * Holds one app's run state, restart count, last exit, start time, resource use and addresses; any
 * nullable field may be unknown.
 */
package com.valtelor.dukoi

import java.time.Instant

data class AppInfo(
    val name: String,
    val state: AppState,
    val restarts: Int,
    val lastExit: String?,
    val startedAt: Instant?,
    val cpuPercent: Double?,
    val memoryMb: Double?,
    val localUrl: String,
    val publicUrl: String?,
    val domain: String?,
    val template: String? = null,
)
