/*
 * Maps a list index to the key that the given function derives from that item.
 */
package ir.ixleza.wallet.ui.screens

/** @see ThreadSheet */
class ThreadSheetItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any =
        key(items[index])
}
