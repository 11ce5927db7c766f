package com.valtelor.dukoi

/**
 * The hostname an installed app is published at.
 */
data class AppDomain(val app: String, val hostname: String)
