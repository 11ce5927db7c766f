/*
 * Wraps stopAll as a no-argument callback, passing the current app list and a hook that increments
 * refreshState.
 */
package com.valtelor.dukoi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valtelor.dukoi.ui.Toast
import kotlinx.coroutines.CoroutineScope

internal class StopAllAction(
    private val toast: Toast,
    private val scope: CoroutineScope,
    private val appsState: MutableState<List<AppInfo>?>,
    private val refreshState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // appsState.value is read on each invoke, not when the action is built.
        stopAll(toast, scope, appsState.value) { refreshState.intValue++ }
    }
}
