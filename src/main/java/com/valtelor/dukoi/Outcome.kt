/*
 * Holds an optional public URL, error and code, each defaulting to null.
 */
package com.valtelor.dukoi

data class Outcome(val publicUrl: String? = null, val error: String? = null, val code: String? = null)
