/*
 * Fetches the domain status on the IO dispatcher and stores it in cloudflareState.
 */
package com.valtelor.dukoi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.refreshDomainStatus(
    cloudflareState: MutableState<DomainStatus?>
) {
    val status = withContext(Dispatchers.IO) { Phone.domainStatus() }
    // This runs after withContext returns, back on the caller's dispatcher.
    cloudflareState.value = status
}
