package com.valtelor.dukoi

/** Domain login state and the domains in use. */
data class DomainStatus(
    val loggedIn: Boolean,
    val zone: String?,
    val loginUrl: String?,
    val domains: List<AppDomain> = emptyList()
)
