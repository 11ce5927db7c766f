package com.valtelor.dukoi

/** Outcome of a deploy. */
data class Deployed(val app: AppInfo?, val error: String?)
