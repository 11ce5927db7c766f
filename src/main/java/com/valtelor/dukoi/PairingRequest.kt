package com.valtelor.dukoi

/** A pending pairing request awaiting approval. */
data class PairingRequest(val publicKey: String, val name: String, val code: String)
