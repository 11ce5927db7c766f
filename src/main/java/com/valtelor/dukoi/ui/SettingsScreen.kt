/*
 * Draws a scrolling settings page purely from the values and callbacks passed in; apart from the
 * scroll position it keeps no state, so anything shown changes only when the caller recomposes
 * with new arguments. The page runs top to bottom: a back link, the title, Section blocks for
 * paired computers and this phone, an optional Cloudflare block and an optional stop-all button.
 * Section adds the heading and spacing above each block, InfoRow pairs a label with a value slot
 * and an optional click handler, and initials turns a computer name into its badge text.
 */
package com.valtelor.dukoi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelor.dukoi.ChargeLimit
import com.valtelor.dukoi.DomainStatus
import com.valtelor.dukoi.PairedComputer
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.card
import com.valtelor.dukoi.ui.theme.crashed
import com.valtelor.dukoi.ui.theme.ink
import com.valtelor.dukoi.ui.theme.lavender
import com.valtelor.dukoi.ui.theme.muted
import com.valtelor.dukoi.ui.theme.restarting
import com.valtelor.dukoi.ui.theme.running
import com.valtelor.dukoi.ui.theme.softRed
import com.valtelor.dukoi.ui.theme.violet

@Composable
fun SettingsScreen(
    computers: List<PairedComputer>,
    phoneName: String,
    address: String?,
    setupDone: Boolean,
    chargeLimit: ChargeLimit,
    cloudflare: DomainStatus?,
    hasApps: Boolean,
    onBack: () -> Unit,
    onRemove: (PairedComputer) -> Unit,
    onFinishSetup: () -> Unit,
    onBatteryCare: () -> Unit,
    onDisconnectCloudflare: () -> Unit,
    onStopAll: () -> Unit,
) {
    // systemBarsPadding comes before verticalScroll, so the padded area is the fixed viewport and
    // only the content inside it scrolls; rememberScrollState keeps the offset across
    // recompositions.
    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // The back link sits outside the gutter column below, so it does not get the page's
        // horizontal gutter padding.
        BackLink("Apps", onBack)
        Column(Modifier.padding(horizontal = gutter)) {
            Spacer(Modifier.height(20.dp))
            Text("Settings", style = Styles.title.copy(fontSize = 44.sp, lineHeight = 48.sp))

            // Computers
            Section("Computers") {
                // The hint shows only for an empty list, and forEach then draws nothing, so the
                // two never appear together.
                if (computers.isEmpty()) {
                    Text("None yet. Run dukoi pair on your computer.", style = Styles.small.copy(fontSize = 14.sp))
                }
                // Each Remove link passes its own row's computer to onRemove; duplicate entries in
                // the list show as separate rows.
                computers.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().background(card).padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge text comes from initials, e.g. "Living Room PC" gives "LR",
                        // and a name with no ASCII letters or digits gives "?".
                        Box(Modifier.size(36.dp).background(lavender), contentAlignment = Alignment.Center) {
                            Text(initials(c.name), color = violet, style = Styles.label.copy(fontWeight = Styles.button.fontWeight))
                        }
                        Spacer(Modifier.size(14.dp))
                        // weight(1f) gives the name whatever width the badge and Remove link
                        // leave, and a long name is cut to one line with an ellipsis instead of
                        // pushing Remove off the row.
                        Text(c.name, style = Styles.body.copy(fontWeight = Styles.button.fontWeight), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            "Remove",
                            color = violet,
                            style = Styles.label.copy(fontSize = 14.sp, fontWeight = Styles.button.fontWeight),
                            modifier = Modifier.tap { onRemove(c) }.padding(start = 12.dp),
                        )
                    }
                }
            }

            // This phone
            Section("This phone") {
                // The 1.dp spacing leaves a thin gap between the card-coloured rows, where the
                // canvas colour shows through.
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    InfoRow("Name") { Text(phoneName, style = Styles.log.copy(color = ink, fontSize = 13.sp)) }
                    InfoRow("Address") { Text(address ?: "Not on Wi-Fi", style = Styles.log.copy(color = ink, fontSize = 13.sp)) }
                    // takeUnless passes onFinishSetup only while setupDone is false; once setup is
                    // done the handler is null and the row gets no tap modifier.
                    InfoRow("Setup", onFinishSetup.takeUnless { setupDone }) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Dot(if (setupDone) running else restarting)
                            Text(if (setupDone) "Done" else "Finish setup", style = Styles.label)
                        }
                    }
                    InfoRow("Battery care", onClick = onBatteryCare) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Dot(limitColor(chargeLimit))
                            Text(
                                when (chargeLimit) {
                                    ChargeLimit.ON -> "Limit on"
                                    ChargeLimit.OFF -> "Limit off"
                                    ChargeLimit.UNKNOWN -> "Check"
                                },
                                style = Styles.label,
                            )
                            Icon("arrow-right-01", 18.dp, muted)
                        }
                    }
                }
            }

            // Cloudflare (only when connected)
            if (cloudflare != null && cloudflare.loggedIn) {
                Section("Cloudflare") {
                    Row(
                        Modifier.fillMaxWidth().background(card).padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(cloudflare.zone ?: "Connected", style = Styles.body.copy(fontWeight = Styles.button.fontWeight), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Apps keep the domains' order and are not de-duplicated, e.g. domains
                            // for apps a, a, b show "Used by a, a, b".
                            val apps = cloudflare.domains.map { it.app }
                            Text(
                                if (apps.isEmpty()) "No apps yet" else "Used by ${apps.joinToString(", ")}",
                                style = Styles.small,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Text(
                            "Disconnect",
                            color = violet,
                            style = Styles.label.copy(fontSize = 14.sp, fontWeight = Styles.button.fontWeight),
                            modifier = Modifier.tap(onDisconnectCloudflare).padding(start = 12.dp),
                        )
                    }
                }
            }

            // Stop all apps (only when there are apps)
            if (hasApps) {
                // The stop-all button is not in a Section, so it adds its own top gap.
                Spacer(Modifier.height(32.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(softRed)
                        .press(onStopAll),
                    contentAlignment = Alignment.Center,
                ) { Text("Stop all apps", color = crashed, style = Styles.button.copy(fontSize = 14.sp)) }
            }

            // Bottom margin is kept whichever optional blocks were shown above.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Emits a gap, the title, a gap and the content straight into the caller's layout with no wrapping
 * container, so the content's children stack in the surrounding Column; the computer rows above
 * therefore touch each other with no spacing.
 */
@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    Spacer(Modifier.height(32.dp))
    Text(title, style = Styles.section)
    Spacer(Modifier.height(12.dp))
    content()
}

@Composable
fun InfoRow(label: String, onClick: (() -> Unit)? = null, value: @Composable () -> Unit) {
    // tap is applied before padding, so it covers the whole row including its padding, and it is
    // added only when onClick is non-null.
    Row(
        Modifier
            .fillMaxWidth()
            .background(card)
            .let { if (onClick != null) it.tap(onClick) else it }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the free width, which pushes the value slot to the row's
        // end.
        Text(label, style = Styles.small.copy(fontSize = 14.sp), modifier = Modifier.weight(1f))
        value()
    }
}

/**
 * Splits on runs of anything other than ASCII letters and digits, drops empty pieces and any piece
 * equal to "on" ignoring case, then takes the first character of the first two pieces in upper
 * case, e.g. "dukoi-on-MacBook" gives "DM"; accented letters count as separators and an empty
 * result becomes "?".
 */
private fun initials(name: String): String =
    name.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() && it.lowercase() != "on" }
        .take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
