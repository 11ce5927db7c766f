/*
 * Observable Compose state for one toast: show sets the text and error flag and bumps shownAt,
 * while hide clears only the message.
 */
package com.valtelor.dukoi.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tiny toast. */
@Stable
class Toast {
    var message by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf(false)
        private set

    var shownAt by mutableIntStateOf(0)
        private set

    fun show(text: String, error: Boolean = false) {
        message = text
        this.error = error
        // Changes on every show, even with identical text, so a repeated toast can be told apart.
        shownAt++
    }

    fun hide() {
        message = null
    }
}
