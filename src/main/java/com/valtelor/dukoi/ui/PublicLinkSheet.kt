package com.valtelor.dukoi.ui

import com.valtelor.dukoi.AppInfo
import com.valtelor.dukoi.DomainStatus
import com.valtelor.dukoi.Outcome
import com.valtelor.dukoi.Phone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every Phone call here runs on Dispatchers.IO, so callers on the main thread suspend instead of
 * blocking.
 */
private suspend fun statusDomain(): DomainStatus = withContext(Dispatchers.IO) { Phone.domainStatus() }

private suspend fun goDomainLogin(): Pair<DomainStatus, String> =
    withContext(Dispatchers.IO) { Phone.startDomainLogin() }

private suspend fun goDomainStatus(): DomainStatus = withContext(Dispatchers.IO) { Phone.domainStatus() }

/**
 * Only app.name is passed on, followed by the requested name.
 */
private suspend fun goDomainSetAndGo(app: AppInfo, name: String): Outcome =
    withContext(Dispatchers.IO) { Phone.setDomain(app.name, name) }

private suspend fun goDomainResult(app: AppInfo, name: String): Outcome =
    withContext(Dispatchers.IO) { Phone.setDomain(app.name, name) }

private suspend fun goOffPrivate(app: AppInfo): Outcome = withContext(Dispatchers.IO) { Phone.makePrivate(app.name) }

private suspend fun goQuickPrivate(app: AppInfo): Outcome = withContext(Dispatchers.IO) { Phone.makePrivate(app.name) }

private suspend fun goQuickLink(app: AppInfo): Outcome = withContext(Dispatchers.IO) { Phone.quickLink(app.name) }
