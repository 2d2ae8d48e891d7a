package ir.ixleza.wallet.ui.screens

// Result of looking up a merchant.
internal sealed class MerchantLookup {
    data class Found(val merchant: PublicMerchantDto) : MerchantLookup()
    /**
     * Message is nullable, so a not-found result may carry no text.
     */
    data class NotFound(val message: String?) : MerchantLookup()
    data object Silent : MerchantLookup()
}
