package com.valtelor.dukoi

import kotlinx.coroutines.CoroutineScope

// Remove a paired computer on the phone.
internal suspend fun CoroutineScope.removePairing(c: PairedComputer) {
    // Only the public key identifies which computer is removed.
    Pairing.remove(c.publicKey)
}
