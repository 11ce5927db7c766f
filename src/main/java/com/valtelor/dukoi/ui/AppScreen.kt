/*
 * Renders one app's detail screen: a header with the name and state, then either a crash banner or
 * the link rows, stats and action buttons, with a logs sheet pinned to the bottom. AppScreen owns
 * the sheet's height as a float state and keeps the running settle animation in a Job. LogsSheet
 * only reports toggle taps, drag deltas and release velocity back to AppScreen, which clamps the
 * height, picks a snap target and animates to it. User actions leave the screen only as the
 * strings passed to onAction: "rollback", "restart", "start" and "stop".
 */
package com.valtelor.dukoi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelor.dukoi.AppInfo
import com.valtelor.dukoi.AppState
import com.valtelor.dukoi.LogKind
import com.valtelor.dukoi.LogLine
import com.valtelor.dukoi.crashReason
import com.valtelor.dukoi.formatUptime
import com.valtelor.dukoi.ui.theme.Styles
import com.valtelor.dukoi.ui.theme.canvas
import com.valtelor.dukoi.ui.theme.card
import com.valtelor.dukoi.ui.theme.crashed
import com.valtelor.dukoi.ui.theme.deepRed
import com.valtelor.dukoi.ui.theme.ink
import com.valtelor.dukoi.ui.theme.logError
import com.valtelor.dukoi.ui.theme.logLive
import com.valtelor.dukoi.ui.theme.logNote
import com.valtelor.dukoi.ui.theme.logText
import com.valtelor.dukoi.ui.theme.logTime
import com.valtelor.dukoi.ui.theme.muted
import com.valtelor.dukoi.ui.theme.night
import com.valtelor.dukoi.ui.theme.nightGrip
import com.valtelor.dukoi.ui.theme.nightRaised
import com.valtelor.dukoi.ui.theme.softRed
import com.valtelor.dukoi.ui.theme.violet
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Release velocity (px/s) beyond which the sheet snaps in the fling's direction.
private const val FLING = 1500f

/** Per-app detail: header, the screen's real content, and a live logs panel. */
@Composable
fun AppScreen(app: AppInfo, logs: List<LogLine>, onBack: () -> Unit, onAction: (String) -> Unit) {
    // A crash swaps the details for the banner and gives the sheet a taller default height.
    val crashed = app.state == AppState.CRASHED
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    BoxWithConstraints(Modifier.fillMaxSize().background(canvas)) {
        // All three heights are in pixels because the drag deltas and the animation both work in
        // pixels. For example, at density 2.0 with a maxHeight of 800dp, collapsed is 192,
        // expanded is 600 (or 840 when crashed) and maxH is 1360.
        val collapsed = with(density) { 96.dp.toPx() }
        val expanded = with(density) { (if (crashed) 420.dp else 300.dp).toPx() }
        val maxH = with(density) { (maxHeight - 120.dp).toPx() }
        // The sheet's only state is its height — open is simply at (or past) full height.
        val height = remember { mutableFloatStateOf(expanded) }
        // Keeps the running settle animation so a new drag or toggle can cancel it before it
        // writes over the height.
        var settle by remember { mutableStateOf<Job?>(null) }
        // The 1px slack still counts a height that lands a fraction short of maxH as open.
        val open = height.floatValue >= maxH - 1f

        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            BackLink("Apps", onBack)
            Column(Modifier.padding(horizontal = gutter)) {
                Spacer(Modifier.height(12.dp))
                Text(app.name, style = Styles.title.copy(fontSize = 44.sp, lineHeight = 48.sp))
                Spacer(Modifier.height(10.dp))
                StateLabel(app.state, true)

                Spacer(Modifier.height(24.dp))
                if (crashed) {
                    CrashBanner(crashReason(app, logs), { onAction("rollback") }, { onAction("restart") })
                } else {
                    Details(app, onAction)
                }
            }
        }

        // The bar label flips once the sheet passes the midpoint between its default and full heights.
        val logsLabel = if (height.floatValue > (expanded + maxH) / 2) "${app.name} logs" else "Logs"

        // Starts a new Animatable from the current height each time, so the spring carries on from
        // wherever a drag left the sheet, and it writes every frame back into height. The velocity
        // is negated because drag velocity is positive downward, while height grows upward.
        fun animateTo(target: Float, velocity: Float = 0f) {
            settle = scope.launch {
                Animatable(height.floatValue).animateTo(
                    target,
                    spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMedium),
                    initialVelocity = -velocity,
                ) {
                    height.floatValue = value
                }
            }
        }
        // The sheet is aligned to the bottom, and its height is set from the float state, so it
        // grows upward over the content.
        LogsSheet(
            name = logsLabel,
            logs = logs,
            open = open,
            toggle = {
                settle?.cancel()
                animateTo(if (open) expanded else maxH)
            },
            drag = { delta ->
                settle?.cancel()
                // Drag up raises the sheet, down lowers it, within the collapsed..full range.
                height.floatValue = (height.floatValue - delta).coerceIn(collapsed, maxH)
            },
            release = { velocity ->
                // Snap on the fling's direction, or wherever the sheet was let go.
                val snap = when {
                    // An upward fling faster than FLING opens the sheet fully, whatever its
                    // position.
                    velocity < -FLING -> maxH
                    // A downward fling returns the sheet to its default height, never to
                    // collapsed.
                    velocity > FLING -> expanded
                    // With no fling, the sheet snaps only inside bands of 15% of the
                    // expanded-to-full span. With expanded 600 and maxH 1360 the band is 114, so a
                    // release at 1250 (above 1246) snaps full, a release at 680 (inside 486..714)
                    // snaps to expanded, and a release at 900 stays put.
                    height.floatValue > maxH - (maxH - expanded) * 0.15f -> maxH
                    height.floatValue in expanded - (maxH - expanded) * 0.15f..expanded + (maxH - expanded) * 0.15f -> expanded
                    else -> null
                }
                if (snap != null) animateTo(snap, velocity)
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .height(with(density) { height.floatValue.toDp() })
        )
    }
}

/**
 * Lays out the link rows, a template card or live stats, and the restart and start/stop buttons
 * for an app that is not crashed.
 */
@Composable
private fun Details(info: AppInfo, onAction: (String) -> Unit) {
    val manager = LocalClipboardManager.current
    val toast = LocalToast.current
    val context = LocalContext.current
    // While true, PublicLinkSheet is shown, and its dismiss callback sets this back to false.
    var sharing by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // A public URL gets a full link row; without one the slot offers to make the app public.
        if (info.publicUrl != null) {
            LinkRow(
                "Public", info.publicUrl.removePrefix("https://"), tint = violet,
                onOpen = { openInTab(context, info.publicUrl) }, onEdit = { sharing = true },
                onCopy = {
                    manager.setText(AnnotatedString(info.publicUrl))
                    toast.show("URL copied")
                },
            )
        } else Row(Modifier.fillMaxWidth().background(card).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Public", style = Styles.small.copy(fontSize = 12.sp, lineHeight = 16.sp))
                Text("Off", style = Styles.log.copy(color = muted, fontSize = 13.sp, lineHeight = 18.sp))
            }
            // "Make public" opens the same sheet the row's edit icon opens once a public URL exists.
            Text(
                "Make public", Modifier.tap { sharing = true }.padding(vertical = 6.dp),
                color = violet, style = Styles.label.copy(fontSize = 14.sp, fontWeight = Styles.button.fontWeight),
            )
        }
        val wifi = info.localUrl.removePrefix("http://")
        // The Wi-Fi row opens or copies the local URL; it has no edit action.
        LinkRow(
            "Wi-Fi", wifi, tint = ink,
            onOpen = { openInTab(context, info.localUrl) },
            onCopy = {
                manager.setText(AnnotatedString(info.localUrl))
                toast.show("URL copied")
            },
        )
    }

    if (sharing) PublicLinkSheet(info) { sharing = false }

    // The run branch is taken only when template is null, because the let block ends in a
    // Unit-returning call and so never yields null.
    info.template?.let {
        // With a template behind it, the card takes the stats' place.
        Spacer(Modifier.height(16.dp))
        MakeItYoursCard(it)
        Spacer(Modifier.height(16.dp))
    } ?: run {
        // Figures only exist while running; otherwise each shows the "–" placeholder.
        Spacer(Modifier.height(12.dp))
        // Values are rounded to the nearest whole number, so a cpuPercent of 12.6 shows "13%". A
        // null figure shows "–" even while running.
        val running = info.state == AppState.RUNNING
        StatsCard(
            listOf(
                (if (running) info.cpuPercent?.let { "${Math.round(it)}%" } ?: "–" else "–") to "CPU",
                (if (running) info.memoryMb?.let { "${Math.round(it)} MB" } ?: "–" else "–") to "Memory",
                (if (running) formatUptime(info.startedAt) else "–") to "Uptime",
            )
        )
        Spacer(Modifier.height(12.dp))
    }

    // Restart always shows; the second button starts a stopped app and stops any other.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton("Restart", Modifier.weight(1f), height = 44.dp, fill = true) { onAction("restart") }
        // A stopped app gets Start, and every other state gets Stop; both buttons share the row
        // equally with Restart.
        if (info.state == AppState.STOPPED) SecondaryButton("Start", Modifier.weight(1f), height = 44.dp, fill = true) { onAction("start") }
        else SecondaryButton("Stop", Modifier.weight(1f), height = 44.dp, fill = true) { onAction("stop") }
    }
}

/**
 * Renders one tappable URL row; the copy and edit icons appear only when their callbacks are
 * non-null.
 */
@Composable
private fun LinkRow(
    label: String,
    value: String,
    tint: Color,
    onOpen: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onCopy: (() -> Unit)?,
) {
    Row(Modifier.fillMaxWidth().background(card).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The value opens the URL; the icons after it are their own targets, not nested.
        Column(Modifier.weight(1f).tap(onOpen), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, style = Styles.small.copy(fontSize = 12.sp, lineHeight = 16.sp))
            Text(value, style = Styles.log.copy(color = tint, fontSize = 13.sp, lineHeight = 18.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        onCopy?.let { CopyButton(muted, 18.dp, 32.dp, it) }
        // The edit target is 32dp square around an 18dp icon, matching the copy button's sizes.
        onEdit?.let { Box(Modifier.size(32.dp).tap(it), contentAlignment = Alignment.Center) { Icon("edit-02", 18.dp, muted) } }
    }
}

/**
 * Shows the crash reason with two equal-width buttons: "Roll back" filled violet and "Try again"
 * on the card colour.
 */
@Composable
private fun CrashBanner(reason: String, onRollBack: () -> Unit, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(softRed).padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The icon centers against the reason text however many lines it wraps to.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon("alert-02", 22.dp, crashed)
            Text(reason, color = deepRed, style = Styles.body.copy(fontWeight = Styles.button.fontWeight))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f).height(44.dp).background(violet).press(onRollBack), contentAlignment = Alignment.Center) {
                Text("Roll back", color = card, style = Styles.button.copy(fontSize = 14.sp))
            }
            Box(Modifier.weight(1f).height(44.dp).background(card).press(onRetry), contentAlignment = Alignment.Center) {
                Text("Try again", color = ink, style = Styles.button.copy(fontSize = 14.sp))
            }
        }
    }
}

/**
 * Holds no sheet state of its own; the caller decides its height and whether it counts as open,
 * and only its header area takes drag gestures.
 */
@Composable
private fun LogsSheet(
    name: String,
    logs: List<LogLine>,
    open: Boolean,
    toggle: () -> Unit,
    drag: (Float) -> Unit,
    release: (Float) -> Unit,
    modifier: Modifier,
) {
    // The draggable state calls through to the latest drag lambda, so the current height and range
    // are always used.
    val dragState = rememberDraggableState(drag)
    val list = rememberLazyListState()
    // Scroll to the newest line whenever the line count changes.
    LaunchedEffect(logs.size) { if (logs.isNotEmpty()) list.scrollToItem(logs.lastIndex) }

    Column(modifier.fillMaxWidth().background(night).navigationBarsPadding()) {
        Column(
            Modifier.fillMaxWidth()
                .draggable(dragState, Orientation.Vertical, onDragStopped = { release(it) })
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 14.dp),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(Modifier.size(width = 40.dp, height = 4.dp).background(nightGrip))
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, style = Styles.cardTitle.copy(color = Color.White, fontSize = 18.sp, lineHeight = 22.sp))
                Spacer(Modifier.width(10.dp))
                Dot(logLive.copy(alpha = breathing()))
                Grow()
                Box(Modifier.size(32.dp).background(nightRaised).tap(toggle), contentAlignment = Alignment.Center) {
                    // The arrow points the way the toggle will move: down when open (back to the
                    // default height), up otherwise (to full).
                    Icon(if (open) "arrow-down-01" else "arrow-up-01", 18.dp, Color.White)
                }
            }
        }
        // The placeholder sits above the list, which still holds its trailing spacer when there
        // are no lines.
        if (logs.isEmpty()) Text("No logs yet", Modifier.padding(horizontal = 20.dp), style = Styles.log.copy(color = logTime))
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 20.dp), state = list, verticalArrangement = Arrangement.spacedBy(7.dp)) {
            items(logs) { LogRow(it) }
            // Trailing room below the last line.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

/**
 * Draws one log line as three columns: time, a kind marker and the text, with the marker and text
 * coloured by kind.
 */
@Composable
internal fun LogRow(line: LogLine) {
    val colour = when (line.kind) {
        LogKind.NOTE -> logNote
        LogKind.ERR -> logError
        LogKind.OUT -> logText
    }
    // The timestamp sits in a fixed-width column on a single line.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Without wrapping, a timestamp wider than 64dp is cut off instead of pushing the text
        // column.
        Text(line.time, Modifier.width(64.dp), style = Styles.log.copy(color = logTime), maxLines = 1, softWrap = false)
        Text(
            when (line.kind) {
                LogKind.NOTE -> "●"
                LogKind.ERR -> "err"
                // Plain output leaves the 22dp marker column blank so its text lines up with the
                // others.
                LogKind.OUT -> ""
            },
            Modifier.width(22.dp), style = Styles.log.copy(color = colour),
        )
        Text(line.text, Modifier.weight(1f), style = Styles.log.copy(color = colour))
    }
}

/** Opens a URL in a Custom Tab, falling back to a plain view intent. */
fun openInTab(context: Context, url: String) {
    // The tab toolbar uses the app's canvas colour, and the page title is shown in place of the
    // bare URL.
    val params = CustomTabColorSchemeParams.Builder()
        .setToolbarColor(canvas.toArgb())
        .build()
    val intent = CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(params)
        .setShowTitle(true)
        .build()
    // Each launch attempt is wrapped in runCatching, so a failure in either one never escapes to
    // the caller.
    runCatching { intent.launchUrl(context, Uri.parse(url)) }
        // If the Custom Tab cannot launch, hand the URL to any app that views it. With none, the tap
        // does nothing.
        .onFailure { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
}
