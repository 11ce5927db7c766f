/*
 * Renders the template picker and the bottom-sheet flow that deploys one template.
 * TemplatesSection lists each TemplateInfo as a tappable row and remembers which template's sheet
 * is open; a tap sets it, and dismissing or deploying clears it. Icons, tile colors and benefit
 * lines come from look(), keyed by template id. The sheet keeps its token, error and busy flag in
 * MutableState holders and hands those holders to its deploy actions. templateSheetDeploy takes
 * such holders: it sets busy, runs the deploy on the IO dispatcher, then either hides the sheet
 * before reporting the app or shows the returned error.
 */
package com.valtelor.dukoi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtelor.dukoi.AppInfo
import com.valtelor.dukoi.TemplateInfo
import com.valtelor.dukoi.ui.theme.*

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The small style at 14sp with a 20sp line height, used for the lead text under headings and in
 * the sheet header.
 */
private val Paragraph = Styles.small.copy(fontSize = 14.sp, lineHeight = 20.sp)
/**
 * The body style at normal weight, used for the numbered steps and the benefit lines.
 */
internal val Line = Styles.body.copy(fontWeight = FontWeight.Normal)

/**
 * Presentation for one template: an icon name for Icon, a tile background, an icon tint, and the
 * lines listed in the sheet when the template needs no secret.
 */
private class Look(
    val icon: String,
    val tile: Color,
    val tint: Color,
    val gets: List<String>,
)

@Composable
fun TemplatesSection(
    templates: List<TemplateInfo>,
    onDeployed: (AppInfo) -> Unit,
) {
    // Null while no sheet is shown; otherwise it holds the tapped template, so at most one sheet
    // exists at a time.
    var open by remember { mutableStateOf<TemplateInfo?>(null) }

    Text("Try a template", style = Styles.cardTitle.copy(fontSize = 26.sp))
    Spacer(Modifier.height(4.dp))
    Text("Live in a minute, right from this phone.", style = Paragraph)
    Spacer(Modifier.height(14.dp))

    // Rows on a divider-colored background, 1dp apart, so the gaps read as hairlines.
    Column(
        modifier = Modifier.fillMaxWidth().background(divider),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Rows keep the order of the templates list; an empty list leaves the divider-colored
        // Column with no children.
        for (t in templates) {
            // Each lambda captures its own t, so a tap opens the sheet for that row's template.
            TemplateRow(t) { open = t }
        }
    }

    Spacer(Modifier.height(32.dp))
    Text("Or deploy your own app", style = Styles.cardTitle.copy(fontSize = 26.sp))
    Spacer(Modifier.height(12.dp))
    Text("Pair your computer, then run this in your app’s folder.", style = Paragraph)
    Spacer(Modifier.height(16.dp))
    CommandBox("dukoi deploy", Modifier, true)

    // On success open is cleared before the app is passed up, so the sheet leaves composition on
    // the same change the caller reacts to.
    open?.let { info ->
        TemplateSheet(
            info = info,
            onDismiss = { open = null },
            onDeployed = {
                open = null
                onDeployed(it)
            },
        )
    }
}

@Composable
private fun TemplateRow(info: TemplateInfo, onClick: () -> Unit) {
    // look gives a generic look for unknown ids, so every template still gets a row.
    val look = look(info.id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(card)
            .tap(onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chip(look, size = 40)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text the width left after the chip, the arrow and both spacers, so
        // long descriptions wrap instead of pushing the arrow out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(info.name, style = Styles.cardTitle.copy(fontSize = 17.sp, lineHeight = 22.sp))
            Text(info.description, style = Styles.small)
        }
        Spacer(Modifier.width(14.dp))
        Icon("arrow-right-01", size = 18.dp, tint = muted)
    }
}

/** A square icon on a colored tile. */
@Composable
private fun Chip(look: Look, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).background(look.tile),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the tile: a 40 tile gets a 20dp icon and a 48 tile gets 24dp, with odd
        // sizes rounded down by integer division.
        Icon(look.icon, size = (size / 2).dp, tint = look.tint)
    }
}

@Composable
private fun TemplateSheet(
    info: TemplateInfo,
    onDismiss: () -> Unit,
    onDeployed: (AppInfo) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open at full height, with no half-height stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val look = look(info.id)
    // The holders are kept as objects, not only as delegates, because the deploy actions receive
    // the holders themselves and can write to them after this composition has run.
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    // Read-only here; the sheet changes busy only through the holder it passes to the actions.
    val busy by busyState

    val hasToken = token.isNotBlank()
    // Ready means either no secret is needed or the token has a non-blank character; a token of
    // only spaces is not ready.
    val ready = info.secret == null || hasToken

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        containerColor = canvas,
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 10.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .background(divider),
            )
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = gutter)
                .padding(bottom = 24.dp),
        ) {
            Spacer(Modifier.height(20.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Chip(look, size = 48)
                Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(info.name, style = Styles.section)
                    Text(info.description, style = Paragraph)
                }
            }
            Spacer(Modifier.height(20.dp))

            // Apps that need a token ask for it; the rest list what they give you.
            if (info.secret == null) {
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // An unknown id gets a single line here, from the generic look.
                    for (line in look.gets) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(card)
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Dot(running)
                            Spacer(Modifier.width(12.dp))
                            Text(line, style = Line)
                        }
                    }
                }
            } else {
                // Editing the token clears any earlier error, so the footer goes back to its hint
                // while the user retypes.
                TokenSteps(
                    token = token,
                    onChange = {
                        token = it
                        error = null
                    },
                    onDone = DeployFromKeyboardAction(ready, info, scope, busyState, errorState, tokenState, state, onDeployed),
                )
            }
            Spacer(Modifier.height(20.dp))

            // When not ready, the button is only dimmed to 40% alpha and stays clickable; ready is
            // passed to the action along with the state holders.
            PrimaryButton(
                label = if (busy) "Deploying" else "Deploy",
                busy = busy,
                modifier = Modifier.graphicsLayer { alpha = if (ready) 1f else 0.4f },
                onClick = DeployFromButtonAction(ready, info, scope, busyState, errorState, tokenState, state, onDeployed),
            )

            Spacer(Modifier.height(12.dp))
            // An error replaces the hint and turns it red; with no error the hint depends on
            // whether the template needs a secret.
            Text(
                text = error ?: when {
                    info.secret == null -> "Takes about 10 seconds. Remove it any time."
                    else -> "The token stays on this phone."
                },
                modifier = Modifier.fillMaxWidth(),
                style = Styles.small,
                color = if (error != null) deepRed else muted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Starts one deploy of template. The secret, trimmed, is sent as the only env entry under the
 * template's secret name. Once the result arrives, busy is cleared. On success the sheet hides
 * first and onDeployed gets the app only after hiding completes; otherwise the result's error is
 * shown.
 */
internal fun templateSheetDeploy(
    ready: Boolean,
    template: TemplateInfo,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    secret: MutableState<String>,
    state: SheetState,
    onDeployed: (AppInfo) -> Unit,
) {
    // The early return ignores a second request while one is running, for example a double tap or
    // keyboard Done followed by the button, and also ignores any request before the inputs are
    // ready.
    if (busy.value || !ready) return
    busy.value = true
    error.value = null
    // A token typed as " abc " is sent as "abc"; a template with no secret sends an empty map,
    // whatever is in the secret holder.
    val env = template.secret?.let { mapOf(it to secret.value.trim()) } ?: emptyMap()
    scope.launch {
        // The deploy runs on the IO dispatcher; the code after withContext resumes in scope's
        // context, which is where the state writes below happen.
        val result = withContext(Dispatchers.IO, DeployResultLambda(template, env))
        // Cleared before branching, so the button leaves its busy state on both success and
        // failure.
        busy.value = false
        val app = result.app
        if (app != null) {
            // Let the sheet finish hiding before handing the app back.
            scope.launch(block = HideSheetLambda(state)).invokeOnCompletion { onDeployed(app) }
        } else {
            // If result.error is null, the footer shows its default hint again.
            error.value = result.error
        }
    }
}

@Composable
private fun TokenSteps(token: String, onChange: (String) -> Unit, onDone: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // Each Step lays its Text pieces in a Row, so the highlighted words sit inline with the
        // plain ones.
        Step(1) {
            Text(
                "Open Telegram and message ",
                style = Line,
            )
            Text("@BotFather", style = Line.copy(color = violet))
        }
        Step(2) {
            Text("Send ", style = Line)
            Text("/newbot", style = Line.copy(color = violet))
            Text(", and copy the token it gives you.", style = Line)
        }
    }
    Spacer(Modifier.height(12.dp))

    // The Password keyboard type and disabled autocorrect keep the token out of keyboard
    // suggestions; the Done key calls onDone.
    BasicTextField(
        value = token,
        onValueChange = onChange,
        textStyle = Styles.log.copy(color = ink, fontSize = 15.sp, lineHeight = 20.sp),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        cursorBrush = SolidColor(violet),
        decorationBox = { inner ->
            // Card-colored field with a 1dp border and a placeholder while empty.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(card)
                    .border(1.dp, border)
                    .padding(horizontal = 16.dp, vertical = 15.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn only while the token is empty; inner() follows it in
                // the same Box, so the cursor sits over the placeholder.
                if (token.isEmpty()) {
                    Text(
                        "123456:ABC-def…",
                        style = Styles.log.copy(color = muted, fontSize = 15.sp),
                    )
                }
                inner()
            }
        },
    )
}

/** One numbered instruction with a violet numeral. */
@Composable
private fun Step(number: Int, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(card)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 24dp width lines up step text across rows as long as the numbers stay narrow
        // enough to fit.
        Text(
            "$number",
            modifier = Modifier.width(24.dp),
            style = Styles.cardTitle.copy(fontSize = 15.sp, lineHeight = 20.sp),
            color = violet,
        )
        content()
    }
}

/** A lilac card with the command that starts your own copy of a template. */
@Composable
fun MakeItYoursCard(template: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(lilac)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Make it yours", style = Styles.cardTitle.copy(fontSize = 26.sp))
        Text(
            "On your computer, run this. You get the code, and your next deploy replaces this one.",
            style = Styles.small.copy(color = body, fontSize = 14.sp, lineHeight = 21.sp),
        )
        Spacer(Modifier.height(4.dp))
        // template goes into the command exactly as given, so "notes-api" shows "dukoi init
        // notes-api".
        CommandBox("dukoi init $template", Modifier.fillMaxWidth(), true)
    }
}

/** Icon, colors and what-you-get lines per template; unknown ids get a generic look. */
private fun look(id: String): Look = when (id) {
    "uptime-watch" -> Look(
        icon = "activity-03", tile = butter, tint = amber,
        gets = listOf(
            "Your sites checked every minute",
            "A push when one goes down",
            "Running all day on this phone",
        ),
    )
    "file-drop" -> Look(
        icon = "folder-01", tile = peach, tint = orange,
        gets = listOf(
            "An upload page on your Wi-Fi",
            "A link to share each file",
            "Files saved on this phone",
        ),
    )
    "telegram-bot" -> Look(
        icon = "telegram", tile = sky, tint = blue,
        gets = listOf(
            "A bot that answers on Telegram",
            "No public link needed",
            "Running all day on this phone",
        ),
    )
    "mcp-server" -> Look(
        icon = "mcp-server", tile = rose, tint = pink,
        gets = listOf(
            "A link your AI assistant can use",
            "One example tool to call",
            "Running all day on this phone",
        ),
    )
    "webhook-inbox" -> Look(
        icon = "webhook", tile = teal, tint = tealInk,
        gets = listOf(
            "An address to send webhooks to",
            "Each one shown as it arrives",
            "Saved on this phone",
        ),
    )
    "static-site" -> Look(
        icon = "browser", tile = mint, tint = running,
        gets = listOf(
            "A link that works on your Wi-Fi",
            "A one-page site with your name",
            "Change it with one HTML file",
        ),
    )
    "cron-jobs" -> Look(
        icon = "clock-01", tile = slate, tint = slateInk,
        gets = listOf(
            "Code that runs on a schedule",
            "How each run went, on a page",
            "Running all day on this phone",
        ),
    )
    "notes-api" -> Look(
        icon = "api", tile = lilac, tint = violet,
        gets = listOf(
            "A link that works on your Wi-Fi",
            "Add, list and delete notes",
            "Notes saved on this phone",
        ),
    )
    else -> Look(
        icon = "api", tile = lilac, tint = violet,
        gets = listOf("A link that works on your Wi-Fi"),
    )
}
