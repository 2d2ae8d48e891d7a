/*
 * Suspends for 1.5 seconds, then clears the reference-copied flag so dependent UI recomposes.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetReferenceCopied(referenceCopied: MutableState<Boolean>) {
    delay(1500)
    referenceCopied.value = false
}
