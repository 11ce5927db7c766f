package com.valtelor.dukoi

import kotlinx.coroutines.CoroutineScope

// Count how many of `names` failed to stop (control returned a problem).
internal suspend fun CoroutineScope.countFailed(names: List<String>): Int =
    names.count { Phone.control(it, "stop") != null }
