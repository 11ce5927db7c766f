/*
 * Wraps a template deploy as a no-argument function, so each invoke calls templateSheetDeploy with
 * the values captured at construction.
 */
package com.valtelor.dukoi.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.valtelor.dukoi.AppInfo
import com.valtelor.dukoi.TemplateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * ready stays as passed here, so a changed ready needs a new instance, while the MutableState
 * arguments are shared and show later changes.
 */
internal class DeployFromKeyboardAction(private val ready: Boolean, private val template: TemplateInfo, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val secret: MutableState<String>, private val state: SheetState, private val onDeployed: ((AppInfo) -> Unit)) : () -> Unit {
    override fun invoke() {
        templateSheetDeploy(ready, template, scope, busy, error, secret, state, onDeployed)
    }
}
