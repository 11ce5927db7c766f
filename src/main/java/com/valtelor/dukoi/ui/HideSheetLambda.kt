/*
 * Suspend lambda over a CoroutineScope that hides the captured SheetState, suspending until hide()
 * returns.
 */
package com.valtelor.dukoi.ui

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal class HideSheetLambda(private val state: SheetState) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        state.hide()
    }
}
