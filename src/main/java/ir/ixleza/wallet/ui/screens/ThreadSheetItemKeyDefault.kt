package ir.ixleza.wallet.ui.screens

/** @see ThreadSheet */
object ThreadSheetItemKeyDefault : Function1<Any?, Any?> {
    /**
     * Gives null for every item, so no item gets its own key.
     */
    override operator fun invoke(p1: Any?): Any? = null
}
