package ir.ixleza.wallet.ui.screens

/** @see ThreadSheet */
object ThreadSheetNullContentType : Function1<Any?, Any?> {
    /**
     * Gives null for every item, so all items share one content type.
     */
    override operator fun invoke(p1: Any?): Any? = null
}
