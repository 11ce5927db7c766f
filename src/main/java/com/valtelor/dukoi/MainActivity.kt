package com.valtelor.dukoi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import com.valtelor.dukoi.ui.Toast
import com.valtelor.dukoi.ui.ToastHost
import com.valtelor.dukoi.ui.localToast
import com.valtelor.dukoi.ui.theme.DukoiTheme
import com.valtelor.dukoi.ui.theme.canvas

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use the light style with canvas in light and dark mode, so they blend into the
        // background and keep dark icons.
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
                // Composables under App() reach this single Toast through localToast, and remember
                // keeps the same instance across recompositions.
                CompositionLocalProvider(localToast provides toast) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(canvas),
                        contentAlignment = Alignment.TopStart
                    ) {
                        App()
                        // Drawn after App() inside the Box, so toasts appear above whichever
                        // screen is showing.
                        ToastHost(toast)
                    }
                }
            }
        }
    }
}
