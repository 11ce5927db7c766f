/*
 * Suspend lambda over a CoroutineScope that deploys the template's id with the env map through
 * Phone.deployTemplate and returns the resulting Deployed.
 */
package com.valtelor.dukoi.ui

import com.valtelor.dukoi.Deployed
import com.valtelor.dukoi.Phone
import com.valtelor.dukoi.TemplateInfo
import kotlinx.coroutines.CoroutineScope

internal class DeployResultLambda(private val template: TemplateInfo, private val env: Map<String, String>) : suspend (CoroutineScope) -> Deployed {
    override suspend operator fun invoke(scope: CoroutineScope): Deployed {
        return Phone.deployTemplate(template.id, env)
    }
}
