package com.valtelor.dukoi.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.valtelor.dukoi.AppInfo
import com.valtelor.dukoi.TemplateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * A no-argument callback forwarding its fields to templateSheetDeploy. ready is held as a plain
 * value, so a changed ready needs a new instance.
 */
internal class DeployAction4(private val ready: Boolean, private val template: TemplateInfo, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val secret: MutableState<String>, private val state: SheetState, private val onDeployed: ((AppInfo) -> Unit)) : Function0<Unit> {
    override fun invoke() {
        return templateSheetDeploy(this.ready, this.template, this.scope, this.busy, this.error, this.secret, this.state, this.onDeployed)
    }
}
