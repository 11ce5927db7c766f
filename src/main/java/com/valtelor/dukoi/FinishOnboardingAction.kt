/*
 * Wraps finishOnboarding as a no-argument callback that writes the chosen screen into screenState.
 */
package com.valtelor.dukoi

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class FinishOnboardingAction(
    private val prefs: SharedPreferences,
    private val screenState: MutableState<Screen>
) : () -> Unit {
    override fun invoke() {
        finishOnboarding(prefs) { screenState.value = it }
    }
}
