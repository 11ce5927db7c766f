/*
 * Holds a paired computer's public key, display name and pairing time text.
 */
package com.valtelor.dukoi

data class PairedComputer(val publicKey: String, val name: String, val pairedAt: String)
