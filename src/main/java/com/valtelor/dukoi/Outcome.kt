package com.valtelor.dukoi

/**
 * All three fields are nullable, so callers must check which ones are set.
 */
data class Outcome(val publicUrl: String?, val error: String?, val code: String?)
