/*
 * Draws a scrollable battery care screen from one BatteryCare snapshot: current charge,
 * temperature and health, the 80% charge limit state with an explanation, and a summary of the
 * last seven days. The screen keeps no state of its own besides scroll position, so new data
 * appears only when the caller recomposes it with a new care value. It leaves the screen only
 * through the onBack and onTurnOn callbacks. Small helpers turn a ChargeLimit into a label and a
 * colour, and a daily hour count into text.
 */
package com.valtelor.dukoi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelor.dukoi.BatteryCare
import com.valtelor.dukoi.ChargeLimit
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.card
import com.valtelor.dukoi.ui.theme.muted
import com.valtelor.dukoi.ui.theme.restarting
import com.valtelor.dukoi.ui.theme.running

@Composable
fun BatteryCareScreen(care: BatteryCare, onBack: () -> Unit, onTurnOn: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        BackLink("Settings", onBack)
        Column(Modifier.padding(horizontal = gutter, vertical = 0.dp)) {
            Spacer(Modifier.height(20.dp))
            Text("Battery care", style = Styles.title.copy(fontSize = 44.sp, lineHeight = 48.sp))

            Spacer(Modifier.height(32.dp))
            // A null level or temperature shows a dash, so a level of 85 reads "85%" but a missing
            // reading reads "–"; health is shown as given.
            StatsCard(
                listOf(
                    (care.now.level?.let { "$it%" } ?: "–") to "Charge",
                    (care.now.temperatureC?.let { "$it°C" } ?: "–") to "Temperature",
                    care.now.health to "Health",
                ),
                separators = true,
            )

            Section("Charge limit") {
                Column(
                    Modifier.fillMaxWidth().background(card).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Stop charging at 80%",
                            style = Styles.body.copy(fontWeight = Styles.button.fontWeight),
                            modifier = Modifier.weight(1f),
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The dot colour and the label beside it come from limitColor and
                            // limitLabel below, so both always describe the same limit value.
                            Dot(limitColor(care.limit))
                            Text(limitLabel(care.limit), style = Styles.label)
                        }
                    }
                    // This when is used as a value, so it must cover every ChargeLimit; adding a
                    // value to that enum means adding a message here and in both helpers.
                    Text(
                        when (care.limit) {
                            ChargeLimit.ON ->
                                "Charging stops at 80%, so the battery stays healthy while the phone is plugged in."
                            ChargeLimit.OFF ->
                                "This phone is plugged in all day. Stopping at 80% keeps the battery from wearing out."
                            ChargeLimit.UNKNOWN ->
                                "Plug the phone in and Dukoi can tell whether charging stops at 80%."
                        },
                        style = Styles.small.copy(fontSize = 14.sp, lineHeight = 20.sp),
                    )
                }
                // Unless the limit is already on, offer a way to the system battery settings.
                if (care.limit != ChargeLimit.ON) {
                    // The button and its hint appear for both OFF and UNKNOWN, so a phone whose
                    // limit can't yet be read is still offered the settings.
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton("Turn on", onClick = onTurnOn)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Opens your phone’s battery settings",
                        style = Styles.small,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }

            Section("Last 7 days") {
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // A null hoursFullPerDay means no data, not zero hours; zero or less reaches
                    // hoursLabel and reads "None".
                    InfoRow("Time at 100%", null) {
                        Text(
                            care.week.hoursFullPerDay?.let { hoursLabel(it) } ?: "No data yet",
                            style = Styles.label,
                        )
                    }
                    // The day is shown only together with a temperature: 41 and "Tue" give "41°C
                    // on Tue", 41 alone gives "41°C", and a null temperature gives "No data yet"
                    // even if a day is set.
                    InfoRow("Hottest", null) {
                        Text(
                            care.week.hottestC?.let { temp ->
                                care.week.hottestDay?.let { day -> "$temp°C on $day" } ?: "$temp°C"
                            } ?: "No data yet",
                            style = Styles.label,
                        )
                    }
                }
            }

            // Extra space below the last section so it does not end flush against the bottom of
            // the scroll area.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Works in whole hours, rounding half up: 0.4 gives "Under 1h a day", 2.6 rounds to 3 and gives
 * "3h a day", and anything that rounds above 24, such as 30, is capped at "24h a day".
 */
private fun hoursLabel(hours: Double): String = when {
    hours <= 0.0 -> "None"
    hours < 1.0 -> "Under 1h a day"
    else -> "${Math.round(hours).coerceAtMost(24)}h a day"
}

/**
 * Short status words shown next to the coloured dot.
 */
private fun limitLabel(limit: ChargeLimit): String = when (limit) {
    ChargeLimit.ON -> "On"
    ChargeLimit.OFF -> "Off"
    ChargeLimit.UNKNOWN -> "Not sure"
}

/**
 * Reuses the theme's status colours, so ON, OFF and UNKNOWN match the look of running, restarting
 * and muted states elsewhere in the theme.
 */
fun limitColor(limit: ChargeLimit): Color = when (limit) {
    ChargeLimit.ON -> running
    ChargeLimit.OFF -> restarting
    ChargeLimit.UNKNOWN -> muted
}
