/*
 * Polls one app's log lines into logsState until the calling coroutine is cancelled.
 */
package com.valtelor.dukoi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.refreshLogs(
    screen: Screen,
    logsState: MutableState<List<LogLine>>
) {
    // screen must be a Screen.App, otherwise the cast throws.
    while (true) {
        // Poll the app's logs every 1.5 seconds.
        logsState.value = withContext(Dispatchers.IO) { Phone.logs((screen as Screen.App).name) }
        delay(1500)
    }
}
