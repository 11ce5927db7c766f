package com.valtelor.dukoi

/**
 * A template: its id, name and [description], plus an optional [secret].
 */
data class TemplateInfo(val id: String, val name: String, val description: String, val secret: String?)
