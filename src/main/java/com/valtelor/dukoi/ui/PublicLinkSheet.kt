/*
 * A bottom sheet lets the user choose how an app is reached publicly: off, a quick link, or a
 * domain name they type in. The starting mode comes from the app's current domain or public URL.
 * When the sheet opens, a background status fetch fills in the zone, the login flag and a
 * suggested hostname. The button compares the chosen mode and hostname with that starting state.
 * If nothing changed it only closes the sheet; otherwise it launches one of three coroutine flows
 * that call Phone on the IO dispatcher. Every flow ends in finish, which clears busy, shows a
 * toast and closes the sheet only on success.
 */
package com.valtelor.dukoi.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelor.dukoi.AppInfo
import com.valtelor.dukoi.DomainStatus
import com.valtelor.dukoi.Outcome
import com.valtelor.dukoi.Phone
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.border
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.card
import com.valtelor.dukoi.ui.theme.ink
import com.valtelor.dukoi.ui.theme.muted
import com.valtelor.dukoi.ui.theme.violet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All sheet state is held in remember, so it survives recomposition but resets each time the sheet
 * enters composition again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicLinkSheet(app: AppInfo, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A domain takes precedence over a public URL, so an app with both starts in DOMAIN. Because
    // initial is not remembered, it is recomputed from app on every recomposition, while mode
    // keeps the value it got first.
    val initial = when {
        app.domain != null -> Mode.DOMAIN
        app.publicUrl != null -> Mode.QUICK
        else -> Mode.OFF
    }
    var mode by remember { mutableStateOf(initial) }
    var zone by remember { mutableStateOf<String?>(null) }
    // Starts true so the log-in hint stays hidden until a status reports loggedIn as false.
    var connected by remember { mutableStateOf(true) }
    var hostname by remember { mutableStateOf(app.domain ?: "") }
    // Null means idle. Any other value is the button's text, and the hint compares it word for
    // word with "Waiting for Cloudflare".
    var busy by remember { mutableStateOf<String?>(null) }

    // Runs once per composition. A null status leaves zone null and connected true, because null
    // != false is true.
    LaunchedEffect(Unit) {
        val status = withContext(Dispatchers.IO) { fetchDomainStatus() }
        zone = status?.zone
        connected = status?.loggedIn != false
        // Suggests a hostname only when the field is empty, e.g. app "api" and zone "example.com"
        // give "api.example.com".
        if (hostname.isEmpty() && zone != null) hostname = app.name + "." + zone
    }

    // onDismiss runs only after the hide animation's job completes, and invokeOnCompletion also
    // fires if that job is cancelled.
    fun done() = scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }

    // On failure the toast shows the error and the sheet stays open for another try, so callers
    // pass "" as the message on paths that only fail.
    fun finish(error: String?, message: String) {
        busy = null
        if (error == null) {
            toast.show(message)
            done()
        } else {
            toast.show(error, true)
        }
    }

    // Sets the busy text before launching, so the button shows it at once.
    fun turnOff() {
        busy = "Turning off"
        scope.launch {
            val outcome = withContext(Dispatchers.IO) { setAppPrivate(app) }
            finish(outcome.error, app.name + " is private")
        }
    }

    fun getQuickLink() {
        busy = "Asking Cloudflare"
        scope.launch {
            // Leaving an existing domain for a quick link calls leaveDomain first. Its result is
            // not checked before the link request.
            if (initial == Mode.DOMAIN) withContext(Dispatchers.IO) { leaveDomain(app) }
            val outcome = withContext(Dispatchers.IO) { requestQuickLink(app) }
            finish(outcome.error, "Quick link ready")
        }
    }

    // A blank hostname does nothing and leaves busy unchanged. Unlike the other flows, busy is set
    // inside the coroutine.
    fun useDomain() {
        val entered = hostname.trim()
        if (entered.isEmpty()) return
        scope.launch {
            busy = "Pointing $entered"
            var outcome = withContext(Dispatchers.IO) { pointDomain(app, entered) }
            // On NEEDS_LOGIN: start the login, open its URL, poll until logged in, then retry
            // the domain exactly once. A second failure goes to finish unchanged.
            if (outcome.code == "NEEDS_LOGIN") {
                busy = "Waiting for Cloudflare"
                // The pair holds either a status or an error text. With no status, that error text
                // goes to finish.
                val (status, startErr) = withContext(Dispatchers.IO) { startDomainLogin() }
                if (status == null) {
                    finish(startErr, "")
                    return@launch
                }
                // The login URL opens in a browser tab only when the status carries one; polling
                // still runs if it does not.
                status.loginUrl?.let { openInTab(ctx, it) }
                var loggedIn = status.loggedIn
                // Poll every two seconds until the login completes, for at most ten minutes.
                val deadline = System.currentTimeMillis() + 600_000
                while (!loggedIn && System.currentTimeMillis() < deadline) {
                    delay(2000)
                    val candidate = withContext(Dispatchers.IO) { pollDomainStatus() }
                    loggedIn = candidate?.loggedIn == true
                }
                // The deadline passed without a login, so this error is reported and no retry of
                // the domain call is made.
                if (!loggedIn) {
                    finish("Cloudflare login wasn’t finished. Try again.", "")
                    return@launch
                }
                busy = "Pointing $entered"
                outcome = withContext(Dispatchers.IO) { pointDomainAgain(app, entered) }
            }
            val shown = outcome.publicUrl?.removePrefix("https://") ?: entered
            finish(outcome.error, "$shown is live")
        }
    }

    // An unchanged choice closes the sheet without any call. For DOMAIN, the trimmed field must
    // also equal the current domain, so " a.b " against "a.b" counts as unchanged.
    fun onAct() {
        if (mode == initial && (mode != Mode.DOMAIN || hostname.trim() == app.domain)) {
            done(); return
        }
        when (mode) {
            Mode.OFF -> turnOff()
            Mode.QUICK -> getQuickLink()
            Mode.DOMAIN -> {
                if (hostname.trim() == app.domain) done() else useDomain()
            }
        }
    }

    // Dismissing by swipe or outside tap calls onDismiss directly and skips finish and its toast.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        containerColor = canvas,
        dragHandle = {
            Box(
                Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .background(border, CircleShape),
            )
        },
    ) {
        // Bottom padding for the navigation bar is applied before the fixed padding, so both add
        // up.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = gutter, vertical = 0.dp)
                .padding(bottom = 24.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Text("Public link", style = Styles.section)
            Spacer(Modifier.height(16.dp))

            // The 1.dp gaps between cards let the sheet's canvas colour show through as dividers.
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Option("Off", mode == Mode.OFF) { mode = Mode.OFF }
                Option("Quick link", mode == Mode.QUICK) { mode = Mode.QUICK }
                Option("Your domain", mode == Mode.DOMAIN) { mode = Mode.DOMAIN }
            }

            // Hiding the field does not clear hostname, so switching away from DOMAIN and back
            // keeps what was typed.
            AnimatedVisibility(
                visible = mode == Mode.DOMAIN,
                enter = expandVertically(tween(Durations.SMALL, easing = EaseOut)) + fadeIn(tween(Durations.SMALL)),
                exit = shrinkVertically(tween(140, easing = EaseOut)) + fadeOut(tween(100)),
            ) {
                Column {
                    Spacer(Modifier.height(12.dp))
                    // The keyboard's Done key calls useDomain directly, bypassing onAct's
                    // unchanged check and the button's busy state.
                    BasicTextField(
                        value = hostname,
                        onValueChange = { hostname = it },
                        textStyle = Styles.log.copy(color = ink, fontSize = 15.sp, lineHeight = 20.sp),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done,
                            autoCorrectEnabled = false,
                        ),
                        keyboardActions = KeyboardActions(onDone = { useDomain() }),
                        singleLine = true,
                        cursorBrush = SolidColor(violet),
                        decorationBox = { inner ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .background(card)
                                    .border(1.dp, border)
                                    .padding(horizontal = 16.dp, vertical = 15.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The placeholder is drawn under the text field's inner content
                                // and only while hostname is empty.
                                if (hostname.isEmpty()) {
                                    Text(
                                        "api.example.com",
                                        style = Styles.log.copy(color = muted, fontSize = 15.sp),
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    // The login wait takes priority over the first-time log-in notice, and both
                    // rely on the exact strings set in useDomain and on connected.
                    val hint = when {
                        busy == "Waiting for Cloudflare" -> "Finish logging in to Cloudflare in the browser tab."
                        !connected -> "The first time, Cloudflare asks you to log in."
                        else -> null
                    }
                    if (hint != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(hint, style = Styles.small)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // Busy text overrides everything. The "Done" test matches onAct's unchanged test, so
            // the label always names what a tap will do.
            val label = when {
                busy != null -> busy!!
                mode == initial && (mode != Mode.DOMAIN || hostname.trim() == app.domain) -> "Done"
                mode == Mode.OFF -> "Turn off"
                mode == Mode.QUICK -> "Get quick link"
                else -> "Use domain"
            }
            PrimaryButton(label = label, busy = busy != null, onClick = { onAct() })
        }
    }
}

/**
 * A row acting as a radio button: tapping anywhere on the row calls onClick, and selected drives
 * the ring colour and the animated dot.
 */
@Composable
private fun Option(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(card)
            .tap(onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = Styles.body)
        // Animates between 0 and 1 over Durations.SMALL whenever selected flips.
        val ring by animateFloatAsState(
            targetValue = if (selected) 1f else 0f,
            animationSpec = tween(Durations.SMALL, easing = EaseOut),
            label = "radio",
        )
        Box(
            Modifier.size(20.dp).border(1.5.dp, if (selected) violet else border, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.size(10.dp).graphicsLayer {
                    alpha = ring
                    // Scale runs from 0.6 at ring 0 to 1.0 at ring 1; halfway, ring 0.5 gives
                    // scale 0.8 and alpha 0.5.
                    scaleX = 0.6f + ring * 0.4f
                    scaleY = 0.6f + ring * 0.4f
                }.background(violet, CircleShape),
            )
        }
    }
}

/**
 * Every helper runs its Phone call on Dispatchers.IO. Callers also wrap them in IO, which is just
 * a nested switch to the same dispatcher.
 */
private suspend fun fetchDomainStatus(): DomainStatus? = withContext(Dispatchers.IO) { Phone.domainStatus() }

private suspend fun startDomainLogin(): Pair<DomainStatus?, String?> =
    withContext(Dispatchers.IO) { Phone.startDomainLogin() }

private suspend fun pollDomainStatus(): DomainStatus? = withContext(Dispatchers.IO) { Phone.domainStatus() }

private suspend fun pointDomain(app: AppInfo, name: String): Outcome =
    withContext(Dispatchers.IO) { Phone.setDomain(app.name, name) }

/**
 * Same call as pointDomain; only used for the retry after login.
 */
private suspend fun pointDomainAgain(app: AppInfo, name: String): Outcome =
    withContext(Dispatchers.IO) { Phone.setDomain(app.name, name) }

private suspend fun setAppPrivate(app: AppInfo): Outcome = withContext(Dispatchers.IO) { Phone.makePrivate(app.name) }

/**
 * Same Phone.makePrivate call as setAppPrivate; its Outcome is discarded by getQuickLink.
 */
private suspend fun leaveDomain(app: AppInfo): Outcome = withContext(Dispatchers.IO) { Phone.makePrivate(app.name) }

private suspend fun requestQuickLink(app: AppInfo): Outcome = withContext(Dispatchers.IO) { Phone.quickLink(app.name) }
