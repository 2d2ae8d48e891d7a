package ir.ixleza.wallet.ui.components

/** نتیجهٔ تحلیل QR — Code یا خطای خوانمند برای QR نامعتبر */
sealed class QrRoute {
    /**
     * route always uppercases code.
     */
    data class Code(val code: String) : QrRoute()
    /**
     * message is user-facing text.
     */
    data class Rejected(val message: String) : QrRoute()
}
