/*
 * Runs the app's single activity: it restarts the background agent if the user left it on, then
 * hosts a Compose tree where App() picks one screen at a time. App() reloads apps, templates,
 * vitals, battery care, pending pairing requests and paired computers every 1.5 s on the IO
 * dispatcher into state holders that every screen reads. A pending pairing request always takes
 * over from the current screen until it is approved or rejected. Navigation only reassigns
 * `screen`, and bumping `reload` restarts polling and log refresh at once. Onboarding moves
 * forward through next(), which skips steps already done, and finishOnboarding stores a flag so
 * later launches open at Home.
 */
package com.valtelor.dukoi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtelor.dukoi.ui.AppScreen
import com.valtelor.dukoi.ui.BatteryCareScreen
import com.valtelor.dukoi.ui.DisconnectCloudflareSheet
import com.valtelor.dukoi.ui.Durations
import com.valtelor.dukoi.ui.EaseOut
import com.valtelor.dukoi.ui.HomeScreen
import com.valtelor.dukoi.ui.LocalToast
import com.valtelor.dukoi.ui.OnboardingStep
import com.valtelor.dukoi.ui.PairScreen
import com.valtelor.dukoi.ui.PairingRequestScreen
import com.valtelor.dukoi.ui.PermissionScreen
import com.valtelor.dukoi.ui.Problem
import com.valtelor.dukoi.ui.SettingsScreen
import com.valtelor.dukoi.ui.Toast
import com.valtelor.dukoi.ui.ToastHost
import com.valtelor.dukoi.ui.WelcomeScreen
import com.valtelor.dukoi.ui.theme.DukoiTheme
import com.valtelor.dukoi.ui.theme.canvas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bar styles use the canvas colour for their light and dark scrims, so the system
        // bars blend with the background painted below.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(canvas.toArgb(), canvas.toArgb()),
            navigationBarStyle = SystemBarStyle.light(canvas.toArgb(), canvas.toArgb()),
        )
        // If the user left the agent on, bring it back up.
        if (AgentService.isWanted(this)) AgentService.start(this)
        setContent {
            DukoiTheme {
                // Root host -- every screen's toast lives here.
                val toast = remember { Toast() }
                // Composables under App() reach this single Toast through LocalToast, and remember
                // keeps the same instance across recompositions.
                CompositionLocalProvider(LocalToast provides toast) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(canvas),
                        contentAlignment = Alignment.TopStart
                    ) {
                        App()
                        // ToastHost is the later child of the Box, so toasts draw above whatever
                        // screen App() shows.
                        ToastHost(toast)
                    }
                }
            }
        }
    }
}

@Composable
internal fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    // The onboarded flag is read once, on the first composition, to pick the start screen;
    // finishOnboarding writes it to the same file.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    val supervisor by AgentSupervisor.status.collectAsStateWithLifecycle()
    // The State holder is kept as well as the delegate because FinishOnboardingAction and
    // showHomeIfLoaded are handed the holder itself, not a setter.
    val screenState = remember {
        mutableStateOf<Screen>(
            if (prefs.getBoolean(KEY_ONBOARDED, false)) Screen.Home
            else Screen.Onboarding(OnboardingStep.WELCOME),
        )
    }
    var screen by screenState
    // Starts as null rather than an empty list; later code copes with null through orEmpty and
    // isNullOrEmpty.
    val appsState = remember { mutableStateOf<List<AppInfo>?>(null) }
    var apps by appsState
    val templatesState = remember { mutableStateOf<List<TemplateInfo>>(emptyList()) }
    val templates by templatesState
    val vitalsState = remember { mutableStateOf(Vitals(null, null, null)) }
    val vitals by vitalsState
    val careState = remember { mutableStateOf(Battery.care(context)) }
    val care by careState
    val pendingState = remember { mutableStateOf<List<PairingRequest>>(emptyList()) }
    var pending by pendingState
    val computersState = remember { mutableStateOf<List<PairedComputer>>(emptyList()) }
    var computers by computersState
    // Maps a request's public key to the time it was first seen. It lives in composition memory,
    // so it is lost if App leaves the composition.
    val seen = remember { mutableStateMapOf<String, Long>() }
    // Bumping this counter restarts the polling effect and the App screen's log refresh, so fresh
    // data loads at once instead of up to 1.5 s later.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Counts ON_RESUME events so the onboarding check below reruns after the user returns from a
    // system settings page.
    var resumed by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumed++ }

    // Reload state every 1.5 s; the first time each pairing request is seen is remembered.
    LaunchedEffect(reload) {
        // The first load runs before the loop starts, so each restart triggered by reload shows
        // data without the 1.5 s wait.
        withContext(Dispatchers.IO) { loadAppData(context, appsState, templatesState, vitalsState, careState, pendingState, computersState) }
        while (true) {
            // putIfAbsent keeps the earliest timestamp. Polls that see the same request again
            // leave it unchanged, so the request screen's time stays stable.
            pending.forEach { request -> seen.putIfAbsent(request.publicKey, System.currentTimeMillis()) }

            // When `reload` changes, the effect is cancelled here or during a load and starts
            // again from the top.
            delay(1_500)

            withContext(Dispatchers.IO) { loadAppData(context, appsState, templatesState, vitalsState, careState, pendingState, computersState) }
        }
    }

    // On resume or when the paired computers change, skip past onboarding steps that are now done.
    LaunchedEffect(resumed, computers) {
        // The step is null on every screen outside onboarding, so the effect then does nothing.
        val step = (screen as? Screen.Onboarding)?.step
        // This lets the wizard advance by itself when the user comes back from a settings page
        // having granted the current step. WELCOME is excluded so it always waits for a tap.
        if (step != null && step != OnboardingStep.WELCOME && done(step, context)) next(context, { computers }, prefs, { screen = it }, step)
        // While on the pair step, the first paired computer to appear in the polled list ends
        // onboarding.
        if (step == OnboardingStep.PAIR && computers.isNotEmpty()) finishOnboarding(prefs, { screen = it })
    }

    // If the permission is granted, the wizard moves on from BACKGROUND; if it is denied, the
    // app's notification settings page opens so the user can allow them by hand.
    val notificationsAsked = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) next(context, { computers }, prefs, { screen = it }, OnboardingStep.BACKGROUND)
        else openNotificationSettings(context)
    }

    // A pending pairing request takes over the whole screen until the user decides.
    val targetState: Any = pending.firstOrNull() ?: screen

    // Every change between screens, or into or out of a pairing request, is animated by
    // transition(), which reads the old and new target states.
    AnimatedContent(
        targetState = targetState,
        transitionSpec = { transition(initialState, targetState) },
        label = "screen",
    ) { state ->
        when (val request = state as? PairingRequest) {
            // Any state that is not a PairingRequest is treated as a Screen. In the request
            // branch, approving or rejecting calls decide in the background and removes the
            // request from `pending` at once so the next request or screen appears. Only approval
            // bumps reload. If the request has not been recorded in `seen` yet, its received time
            // falls back to now.
            null ->
                when (val current = state as Screen) {
                    is Screen.Onboarding ->
                        when (current.step) {
                            OnboardingStep.WELCOME -> WelcomeScreen { next(context, { computers }, prefs, { screen = it }, OnboardingStep.WELCOME) }

                            // The pair step finishes through FinishOnboardingAction, which gets
                            // the prefs and the screen holder directly.
                            OnboardingStep.PAIR -> PairScreen(FinishOnboardingAction(prefs, screenState))

                            else ->
                                PermissionScreen(
                                    step = current.step,
                                    onAction = {
                                        when (current.step) {
                                            // From API 33 notifications need a runtime permission.
                                            // Below that there is nothing to ask, so the wizard
                                            // simply advances.
                                            OnboardingStep.BACKGROUND ->
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationsAsked.launch(Manifest.permission.POST_NOTIFICATIONS)
                                                else next(context, { computers }, prefs, { screen = it }, current.step)

                                            // This opens only the system exemption dialog. The
                                            // wizard advances later, in the resume effect, once
                                            // Setup reports the step is done.
                                            OnboardingStep.BATTERY_LIMITS -> requestBatteryLimitsOff(context)

                                            else -> openAppSettings(context)
                                        }
                                    },
                                    onSkip = { next(context, { computers }, prefs, { screen = it }, current.step) },
                                )
                        }

                    // On Fix, a FAILED supervisor gets the agent service stopped and started
                    // again; otherwise the battery exemption dialog opens. onDeployed swaps in the
                    // new app by name, shows a toast, opens that app and bumps reload so the next
                    // poll confirms the change.
                    Screen.Home ->
                        HomeScreen(
                            apps = apps,
                            vitals = vitals,
                            problem = problem(context, supervisor),
                            templates = templates,
                            onFix = {
                                if (supervisor.state == AgentSupervisor.State.FAILED) {
                                    AgentService.stop(context); AgentService.start(context)
                                } else requestBatteryLimitsOff(context)
                            },
                            onDeployed = { app ->
                                apps = (apps.orEmpty().filterNot { it.name == app.name }) + app
                                toast.show("${app.name} is live")
                                screen = Screen.App(app.name); reload++
                            },
                            onOpenApp = { name -> screen = Screen.App(name) },
                            onSettings = { screen = Screen.Settings },
                        )

                    is Screen.App -> {
                        BackHandler { screen = Screen.Home }

                        // The app is looked up by name in the latest polled list, so the screen
                        // tracks that app's updates after each poll.
                        val info = apps?.firstOrNull { it.name == current.name }
                        // Logs are kept per app name and start empty when the name changes.
                        val logs = remember(current.name) { mutableStateOf<List<LogLine>>(emptyList()) }

                        LaunchedEffect(current.name, reload) { refreshLogs(current, logs) }

                        // When the name is not in the list, showHomeIfLoaded gets both holders and
                        // runs again each time `apps` changes.
                        if (info == null) LaunchedEffect(apps) { showHomeIfLoaded(appsState, screenState) }
                        else AppScreen(info, logs.value, { screen = Screen.Home }, { action -> control(scope, toast, { reload++ }, info.name, action) })
                    }

                    Screen.Settings -> {
                        BackHandler { screen = Screen.Home }

                        // Domain status belongs to this screen only. Incrementing `disconnecting`
                        // reloads it through the effect below.
                        val domainState = remember { mutableStateOf<DomainStatus?>(null) }
                        val domainStatus by domainState
                        var pickerOpen by remember { mutableStateOf(false) }
                        var disconnecting by remember { mutableIntStateOf(0) }
                        LaunchedEffect(disconnecting) { refreshDomainStatus(domainState) }

                        // The disconnect sheet appears only once the status has loaded and the
                        // picker is open. Finishing it reloads both the domain status and the app
                        // data.
                        domainStatus?.takeIf { pickerOpen }?.let {
                            DisconnectCloudflareSheet(
                                status = it,
                                onDismiss = { pickerOpen = false },
                                onDone = { pickerOpen = false; disconnecting++; reload++ },
                            )
                        }

                        // Removing a computer drops it from the local list at once while the
                        // unpairing runs on IO. The next poll replaces the list with what
                        // loadAppData reads. Finish setup re-enters the wizard as if from WELCOME,
                        // so it lands on the first later step still undone.
                        SettingsScreen(
                            computers = computers,
                            phoneName = AgentSupervisor.phoneName(),
                            address = Phone.wifiIp(context),
                            setupDone = Setup.done(context),
                            chargeLimit = care.limit,
                            cloudflare = domainStatus,
                            hasApps = !apps.isNullOrEmpty(),
                            onBack = { screen = Screen.Home },
                            onRemove = { computer ->
                                scope.launch(Dispatchers.IO) { removePairing(computer) }

                                computers = computers - computer
                            },
                            onFinishSetup = { next(context, { computers }, prefs, { screen = it }, OnboardingStep.WELCOME) },
                            onBatteryCare = { screen = Screen.BatteryCare },
                            onDisconnectCloudflare = { pickerOpen = true },
                            onStopAll = StopAllAction(toast, scope, appsState, reloadState),
                        )
                    }

                    Screen.BatteryCare -> {
                        // Battery care is reached from Settings, so both back actions return there
                        // rather than to Home.
                        BackHandler { screen = Screen.Settings }

                        BatteryCareScreen(
                            care = care,
                            onBack = { screen = Screen.Settings },
                            onTurnOn = { Battery.openSettings(context) },
                        )
                    }
                }
            else ->
                PairingRequestScreen(
                    request = request,
                    receivedAtMillis = seen[request.publicKey] ?: System.currentTimeMillis(),
                    onApprove = {
                        decide(scope, context, request, true)
                        pending -= request
                        reload++
                    },
                    onReject = {
                        decide(scope, context, request, false)
                        pending -= request
                    },
                )
        }
    }
}

internal fun finishOnboarding(prefs: SharedPreferences, setScreen: (Screen) -> Unit) {
    // apply() writes the flag in the background, and the screen switches without waiting for the
    // write.
    prefs.edit().putBoolean(KEY_ONBOARDED, true).apply()

    setScreen(Screen.Home)
}

/** Moves to the next wizard step that isn't already done (paired counts as the pair step),
 *  or finishes onboarding when nothing is left. */
private fun next(
    context: Context,
    computers: () -> List<PairedComputer>,
    prefs: SharedPreferences,
    setScreen: (Screen) -> Unit,
    from: OnboardingStep,
) {
    // Takes the first step declared after `from` that is not done. PAIR also counts as done when
    // any computer is paired, so an already paired phone never sees the pair step again.
    val upcoming =
        OnboardingStep.entries
            .filter { it.ordinal > from.ordinal }
            .firstOrNull { step -> !(done(step, context) || step == OnboardingStep.PAIR && computers().isNotEmpty()) }

    // A null result means every later step is done, so onboarding ends.
    if (upcoming == null) finishOnboarding(prefs, setScreen)
    else setScreen(Screen.Onboarding(upcoming))
}

private fun control(
    scope: CoroutineScope,
    toast: Toast,
    reload: () -> Unit,
    name: String,
    action: String,
) {
    // Any action other than start, stop or restart is treated as a rollback. Stop shows no
    // progress toast, only the result.
    val (doing, done) =
        when (action) {
            "start" -> "Starting $name" to "Started $name"

            "stop" -> null to "Stopped $name"

            "restart" -> "Restarting $name" to "Restarted $name"

            else -> "Rolling back $name" to "Rolled back $name"
        }

    doing?.let { toast.show(it) }

    scope.launch {
        // A null result from controlProblem counts as success; anything else is shown as the error
        // text.
        val failure = withContext(Dispatchers.IO) { controlProblem(name, action) }

        if (failure == null) toast.show(done) else toast.show(failure, true)

        // Reload runs after both success and failure, so the list shows the real state of the app.
        reload()
    }
}

internal fun stopAll(
    toast: Toast,
    scope: CoroutineScope,
    apps: List<AppInfo>?,
    reload: () -> Unit,
) {
    // The names are copied when the action is called, and a null list gives no names. With 3 apps
    // and 1 failure, the toast reads "Couldn’t stop 1 of 3 apps".
    val names = apps?.map { it.name }.orEmpty()

    toast.show("Stopping all apps")

    scope.launch {
        val failed = withContext(Dispatchers.IO) { countFailed(names) }

        if (failed == 0) toast.show("Stopped all apps")
        else toast.show("Couldn’t stop $failed of ${names.size} apps", true)

        reload()
    }
}

/**
 * Ranks states so transition() can tell forward moves from backward ones. Onboarding ranks by step
 * ordinal, and a pairing request or any other state ranks 20.
 */
private fun depth(state: Any): Int =
    when (state) {
        is Screen.Onboarding -> state.step.ordinal

        Screen.Home -> 10

        is Screen.App -> 11

        // Settings ties with the App screen at 11, so moving between them counts as forward
        // because the check uses >=.
        Screen.Settings -> 11

        Screen.BatteryCare -> 12

        else -> 20
    }

/** Pairing requests rise in from the bottom; the rest slide by direction of navigation. */
private fun transition(initial: Any, target: Any): ContentTransform =
    if (target is PairingRequest || initial is PairingRequest) {
        // An incoming request rises from 1/8 of the height below while the old screen only fades.
        // When the request leaves, it slides down 1/8 and the screen behind it fades in without
        // moving.
        val incoming = target is PairingRequest

        slideInVertically(tween(Durations.SCREEN_IN, easing = EaseOut)) { if (incoming) it / 8 else 0 } + fadeIn(tween(Durations.SCREEN_IN, easing = EaseOut)) togetherWith slideOutVertically(tween(Durations.SCREEN_OUT, easing = EaseOut)) { if (incoming) 0 else it / 8 } + fadeOut(tween(Durations.SCREEN_OUT))
    } else {
        // For example, Settings (11) to BatteryCare (12) is forward, and the reverse is backward.
        // At a width of 1000 px, a forward move brings the new screen in from +200 and moves the
        // old one out to -100; a backward move mirrors both.
        val forward = depth(target) >= depth(initial)

        slideInHorizontally(tween(Durations.SCREEN_IN, easing = EaseOut)) { if (forward) it / 5 else -it / 5 } + fadeIn(tween(Durations.SCREEN_IN, easing = EaseOut)) togetherWith
            slideOutHorizontally(tween(Durations.SCREEN_OUT, easing = EaseOut)) { if (forward) -it / 10 else it / 10 } + fadeOut(tween(Durations.SCREEN_OUT))
    }

private const val PREFS = "dukoi"

private const val KEY_ONBOARDED = "onboarded"

/**
 * Steps not listed, including WELCOME, always return false here. The pair step's completion is
 * judged by callers from the paired computers list.
 */
private fun done(step: OnboardingStep, context: Context): Boolean =
    when (step) {
        OnboardingStep.BACKGROUND -> Setup.notifications(context)

        OnboardingStep.BATTERY_LIMITS -> Setup.batteryLimitsOff(context)

        OnboardingStep.UNRESTRICTED -> Setup.unrestricted(context)

        else -> false
    }

/** What Home should nudge about: a failed agent takes precedence over a restart-loop warning. */
private fun problem(context: Context, supervisor: AgentSupervisor.Status): Problem? =
    when {
        // A failed agent wins, and "Dukoi stopped" stands in when the supervisor gives no message.
        supervisor.state == AgentSupervisor.State.FAILED -> Problem(supervisor.problem ?: "Dukoi stopped", "Try again")

        // This warns only after two or more restarts while the battery exemption is still missing.
        // With one restart, or with the exemption granted, there is no problem.
        supervisor.restarts >= 2 && !Setup.batteryLimitsOff(context) -> Problem("Android keeps stopping Dukoi", "Fix battery settings")

        else -> null
    }

private fun decide(scope: CoroutineScope, context: Context, req: PairingRequest, approve: Boolean) {
    // The decision and clearing the notification run in order on IO, away from the UI thread that
    // tapped the button.
    scope.launch(Dispatchers.IO) {
        Pairing.decide(req.publicKey, approve)

        Pairing.clearNotification(context, req.publicKey)
    }
}

// Asks the system to exempt the app from battery optimizations.
private fun requestBatteryLimitsOff(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
    )
}

private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ),
    )
}

private fun openNotificationSettings(context: Context) {
    // Opens this package's notification settings. It is used when the runtime permission is
    // denied.
    context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
    )
}
