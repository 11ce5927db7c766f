package com.valtelor.dukoi.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.valtelor.dukoi.LogLine

/** One row per log line in the logs sheet. */
internal fun LazyListScope.logRows(lines: List<LogLine>) {
    // With no key, rows are tracked by position, not by line.
    items(lines) { line -> LogRow(line) }
}
