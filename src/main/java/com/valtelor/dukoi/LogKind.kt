package com.valtelor.dukoi

/** Which kind of output a log line is. */
enum class LogKind { OUT, ERR, NOTE }
