package com.valtelor.dukoi.ui

private enum class Mode { OFF, QUICK, DOMAIN }
