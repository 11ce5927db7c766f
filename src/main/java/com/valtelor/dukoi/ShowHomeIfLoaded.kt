package com.valtelor.dukoi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Switch to Home once the app list has been loaded.
internal suspend fun CoroutineScope.showHomeIfLoaded(
    appsState: MutableState<List<AppInfo>?>,
    screenState: MutableState<Screen>
) {
    // Null means not yet loaded; an empty list still counts as loaded.
    if (appsState.value != null) screenState.value = Screen.Home
}
