/*
 * Holds a message string together with an action string, compared by value.
 */
package com.valtelor.dukoi.ui

data class Problem(val message: String, val action: String)
