package com.valtelor.dukoi

/** The charge limit's state. */
enum class ChargeLimit { ON, OFF, UNKNOWN }
