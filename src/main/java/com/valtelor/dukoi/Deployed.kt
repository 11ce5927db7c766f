package com.valtelor.dukoi

/** Outcome of a deploy. */
data class Deployed(val app: AppInfo? = null, val error: String? = null)
