/*
 * Lays out the full-screen pairing prompt: the requesting computer's name, the time the request
 * arrived, its code in a large card, and Approve and Deny buttons pinned to the bottom. The screen
 * holds no state of its own. The request and arrival time come in as arguments, and both decisions
 * go straight to the caller's callbacks.
 */
package com.valtelor.dukoi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelor.dukoi.Pairing
import com.valtelor.dukoi.PairingRequest
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.card
import com.valtelor.dukoi.ui.theme.ink
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A computer asks to pair: its name, the code to compare, when it asked, and the decision. */
@Composable
fun PairingRequestScreen(
    request: PairingRequest,
    receivedAtMillis: Long,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // The formatter needs a zone because an Instant carries none. With the device zone set to UTC,
    // a receivedAtMillis of 0 reads "00:00".
    val asked = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(receivedAtMillis))
    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            .systemBarsPadding()
            .padding(horizontal = gutter),
    ) {
        Spacer(Modifier.height(48.dp))
        Text("${request.name} wants to pair", style = Styles.title)
        Spacer(Modifier.height(12.dp))
        Text("Asked at $asked. Check that your computer shows the same code.", style = Styles.small.copy(fontSize = 15.sp, lineHeight = 22.sp))
        Spacer(Modifier.height(28.dp))
        // formatCode splits a six-character code into two groups of three, so "ABC123" shows as
        // "ABC 123". Codes of other lengths show unchanged.
        Text(
            Pairing.formatCode(request.code),
            modifier = Modifier.fillMaxWidth().background(card).padding(horizontal = 20.dp, vertical = 18.dp),
            style = Styles.code.copy(color = ink, fontSize = 32.sp, lineHeight = 40.sp),
        )
        // The weighted spacer takes all leftover height, which keeps the buttons at the bottom
        // however long the text above is.
        Spacer(Modifier.weight(1f))
        PrimaryButton("Approve", onClick = onApprove)
        Spacer(Modifier.height(8.dp))
        SecondaryButton("Deny", onClick = onReject)
        Spacer(Modifier.height(24.dp))
    }
}
