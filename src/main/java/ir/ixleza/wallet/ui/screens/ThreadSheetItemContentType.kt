/*
 * Maps a list index to its item's content type by applying the given function to that item.
 */
package ir.ixleza.wallet.ui.screens

/** @see ThreadSheet */
class ThreadSheetItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? =
        contentType(items[index])
}
