package com.valtelor.dukoi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadAppData(
    context: Context,
    appsState: MutableState<List<AppInfo>?>,
    templatesState: MutableState<List<TemplateInfo>>,
    vitalsState: MutableState<Vitals>,
    careState: MutableState<BatteryCare>,
    pendingState: MutableState<List<PairingRequest>>,
    computersState: MutableState<List<PairedComputer>>
) {
    val fresh = Phone.apps()
    // A null result keeps the previous list instead of clearing it, so appsState stays null only
    // until the first successful fetch.
    appsState.value = fresh ?: appsState.value
    // Built-in templates are only loaded when the app list is known to be empty.
    if (appsState.value?.isEmpty() == true && templatesState.value.isEmpty()) {
        // The non-empty check means templates are fetched once and later refreshes leave them
        // alone.
        templatesState.value = Phone.templates()
    }
    vitalsState.value = Phone.vitals(context)
    careState.value = Battery.care(context)

    // Pending computer-side pairing requests + currently paired computers.
    Pairing.load()?.let { (pending, trusted) ->
        pendingState.value = pending
        computersState.value = trusted
    }
}
