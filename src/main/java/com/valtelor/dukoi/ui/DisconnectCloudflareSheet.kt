/*
 * Asks the user to confirm disconnecting Cloudflare in a modal bottom sheet whose message depends
 * on how many domains the given status lists. Confirming runs Phone.disconnectCloudflare off the
 * main thread and treats a null result as success: it shows a toast, animates the sheet closed and
 * only then calls onDone. A non-null result is shown as an error toast and the sheet stays open
 * for another try. One busy flag ties the two buttons together, ignoring repeat taps and Cancel
 * while the call runs.
 */
package com.valtelor.dukoi.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtelor.dukoi.DomainStatus
import com.valtelor.dukoi.Phone
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.crashed
import com.valtelor.dukoi.ui.theme.Styles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirmation sheet shown before disconnecting Cloudflare. It names the
// public links that will stop working.
@Composable
fun DisconnectCloudflareSheet(
    status: DomainStatus,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to full height, and this same state is
    // what hide() animates closed later.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Set when the disconnect call starts and cleared when it returns; remember keeps it across
    // recompositions.
    var busy by remember { mutableStateOf(false) }
    val hostnames = status.domains.map { it.hostname }
    // Picks wording by count: none gives the reconnect hint, one names that host, and for example
    // three hostnames give "3 public links will stop working."
    val detail = when (hostnames.size) {
        0 -> "No apps use it right now. You can connect again when you add a domain."
        1 -> "${hostnames[0]} will stop working. Dukoi removes only the DNS records it made."
        else -> "${hostnames.size} public links will stop working. Dukoi removes only the DNS records it made."
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        containerColor = canvas,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = gutter)
                .padding(bottom = 24.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Text(text = "Disconnect Cloudflare?", style = Styles.section)
            Spacer(Modifier.height(8.dp))
            Text(
                text = detail,
                style = Styles.small.copy(fontSize = 15.sp, lineHeight = 22.sp),
            )
            Spacer(Modifier.height(24.dp))
            // The crashed colour marks the action as destructive, and the label and busy flag show
            // progress while the call runs.
            PrimaryButton(
                label = if (busy) "Disconnecting" else "Disconnect",
                color = crashed,
                busy = busy,
                onClick = {
                    if (busy) return@PrimaryButton
                    busy = true
                    scope.launch {
                        // The disconnect call runs on the IO dispatcher so the UI thread isn't
                        // blocked; the coroutine then resumes in the remembered scope's context to
                        // update state.
                        val failure = withContext(Dispatchers.IO) {
                            Phone.disconnectCloudflare()
                        }
                        // Cleared on both outcomes, so a failed attempt leaves the button ready to
                        // try again.
                        busy = false
                        if (failure == null) {
                            toast.show("Disconnected from Cloudflare")
                            // Hide the sheet first, then report completion.
                            scope.launch { sheetState.hide() }.invokeOnCompletion { onDone() }
                        } else {
                            // The returned value is shown directly as the message, with error
                            // styling.
                            toast.show(failure, error = true)
                        }
                    }
                },
            )
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Does nothing while busy, so Cancel can't close the sheet mid-call; otherwise the
                // sheet animates closed before onDismiss runs.
                QuietButton(
                    label = "Cancel",
                    onClick = {
                        if (busy) return@QuietButton
                        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
                    },
                )
            }
        }
    }
}
