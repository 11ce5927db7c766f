package com.valtelor.dukoi

import kotlinx.coroutines.CoroutineScope

// Runs one control action, returning its error message (or null on success).
internal suspend fun CoroutineScope.controlProblem(name: String, action: String): String? =
    Phone.control(name, action)
