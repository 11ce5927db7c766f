/*
 * Declares a three-value enum whose constants carry no fields or behavior.
 */
package com.valtelor.dukoi.ui

internal enum class Mode { OFF, QUICK, DOMAIN }
