package ir.ixleza.wallet.data

import kotlin.jvm.Volatile

/**
 * Process-wide flag telling the UI that a pending "pay" action should be opened.
 */
object DeepOpen {
    /**
     * Volatile so a value set on one thread is seen by the UI thread.
     */
    @Volatile var pay: Boolean = false
}
