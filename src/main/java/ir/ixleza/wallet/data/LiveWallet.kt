/*
 * Shares the latest balance in rials and the card number as state flows. Both start null, and set
 * writes the balance first, then the card number.
 */
package ir.ixleza.wallet.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide live wallet balance and card number.
 */
object LiveWallet {
    val balanceRial = MutableStateFlow<Long?>(null)
    val cardNumber = MutableStateFlow<String?>(null)
    fun set(balanceRial: Long?, cardNumber: String?) {
        this.balanceRial.value = balanceRial
        this.cardNumber.value = cardNumber
    }
}
