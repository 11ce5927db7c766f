package com.valtelor.dukoi

/** One line in the log. */
data class LogLine(val time: String, val kind: LogKind, val text: String)
