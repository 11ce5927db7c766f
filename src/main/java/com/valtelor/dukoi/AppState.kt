/*
 * The five lifecycle states an app can be reported in.
 */
package com.valtelor.dukoi

enum class AppState {
    STOPPED,
    STARTING,
    RUNNING,
    RESTARTING,
    CRASHED,
}
