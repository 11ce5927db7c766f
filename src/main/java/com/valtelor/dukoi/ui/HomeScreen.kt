/*
 * Draws the home dashboard. HomeScreen picks a heading and one body from the problem, the app list
 * and the templates, in a fixed order of precedence. AppRow, EmptyBox and ProblemBox each draw one
 * of those bodies. User actions go back out through the callbacks. A settings button sits over the
 * scrolling column in the top-right corner.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelor.dukoi.AppInfo
import com.valtelor.dukoi.AppState
import com.valtelor.dukoi.TemplateInfo
import com.valtelor.dukoi.Vitals
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.card
import com.valtelor.dukoi.ui.theme.dashed
import com.valtelor.dukoi.ui.theme.deepRed
import com.valtelor.dukoi.ui.theme.ink
import com.valtelor.dukoi.ui.theme.softRed
import com.valtelor.dukoi.ui.theme.violet

@Composable
fun HomeScreen(
    apps: List<AppInfo>?,
    vitals: Vitals,
    problem: Problem?,
    templates: List<TemplateInfo>,
    onFix: () -> Unit,
    onDeployed: (AppInfo) -> Unit,
    onOpenApp: (String) -> Unit,
    onSettings: () -> Unit,
) {
    // Same precedence as the body below, so a problem wins even when apps exist. A null list gets
    // the "No apps yet" heading but draws no body.
    val heading = when {
        problem != null -> "Apps paused"
        apps.isNullOrEmpty() -> "No apps yet"
        else -> "Apps"
    }
    // The outer Box lets the settings button overlay the scrolling column, and systemBarsPadding
    // keeps both clear of the status and navigation bars.
    Box(modifier = Modifier.fillMaxSize().background(canvas).systemBarsPadding()) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = gutter)) {
            Spacer(Modifier.height(28.dp))
            // The 52.dp end padding is the 40.dp settings button plus 12.dp of space, so a long
            // heading wraps before it runs under the button.
            Text(heading, style = Styles.title.copy(fontSize = 44.sp, lineHeight = 48.sp), modifier = Modifier.padding(end = 52.dp))
            Spacer(Modifier.height(28.dp))
            // Branches are checked top to bottom. The null check must come before isEmpty so that
            // apps is smart-cast to non-null in the later branches.
            when {
                problem != null -> ProblemBox(problem, onFix)
                apps == null -> Unit
                // With no apps, templates are offered first; the dashed deploy hint only shows
                // when the template list is also empty.
                apps.isEmpty() && templates.isNotEmpty() -> TemplatesSection(templates, onDeployed)
                apps.isEmpty() -> EmptyBox()
                else -> {
                    // Each missing reading shows as a dash. For example, cpuPercent 37 with
                    // memoryPercent null gives "37%" and "–".
                    StatsCard(
                        listOf(
                            (vitals.cpuPercent?.let { "$it%" } ?: "–") to "CPU",
                            (vitals.memoryPercent?.let { "$it%" } ?: "–") to "Memory",
                            (vitals.temperatureC?.let { "$it°C" } ?: "–") to "Temperature",
                        ),
                        liveDot = true,
                    )
                    Spacer(Modifier.height(32.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the app's name is passed up, so the caller must find the app by
                        // name.
                        apps.forEach { app -> AppRow(app) { onOpenApp(app.name) } }
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
        // Settings button in the top-right corner
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 32.dp, end = gutter)
                .size(40.dp)
                .background(card)
                .tap(onSettings),
            contentAlignment = Alignment.Center,
        ) { Icon("settings-02", 20.dp, ink) }
    }
}

@Composable
private fun AppRow(app: AppInfo, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(card).tap(onClick).padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name column all the width left after the label, and the one-line
        // ellipsis keeps a long name from pushing StateLabel off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                app.name,
                style = Styles.cardTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // A public URL wins over state. Without one, a RUNNING app reads "Wi-Fi only" and any
            // other state reads "No link".
            if (app.publicUrl != null) Text("Public link", style = Styles.label, color = violet)
            else Text(if (app.state == AppState.RUNNING) "Wi-Fi only" else "No link", style = Styles.small)
        }
        Spacer(Modifier.width(12.dp))
        StateLabel(app.state)
    }
}

@Composable
private fun EmptyBox() {
    Column(
        modifier = Modifier.fillMaxWidth().dashedBorder(dashed).padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Deploy from your computer", style = Styles.cardTitle.copy(lineHeight = 26.sp))
        Spacer(Modifier.height(24.dp))
        // This is the command to run on a computer to put the first app on the list.
        CommandBox("dukoi deploy", compact = true)
    }
}

@Composable
private fun ProblemBox(problem: Problem, onFix: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(softRed).padding(horizontal = 22.dp, vertical = 28.dp)) {
        // The problem supplies both the message and the button text; onFix is the only action
        // here.
        Text(problem.message, style = Styles.button.copy(lineHeight = 26.sp), color = deepRed)
        Spacer(Modifier.height(28.dp))
        PrimaryButton(problem.action, height = 48.dp, onClick = onFix)
    }
}
