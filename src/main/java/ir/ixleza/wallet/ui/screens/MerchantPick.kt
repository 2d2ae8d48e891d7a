package ir.ixleza.wallet.ui.screens

// A chosen payee, with optional display details.
internal data class MerchantPick(
    val name: String,
    val code: String,
    /** Optional category. */
    val category: String?,
    /** Optional address line. */
    val address: String?,
    /** Optional contact phone. */
    val phone: String?,
    /** Optional store hours. */
    val hours: List<PublicStoreHourDto>?,
)
