package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.Receipt

// Ephemeral state shared between screens: the last receipt and the last payee.
object PayFlow {
    var lastReceipt: Receipt? = null
    var lastPayee: String? = null

    /**
     * Both fields live in a process-wide object and persist until cleared here.
     */
    fun clear() {
        lastReceipt = null
        lastPayee = null
    }
}
