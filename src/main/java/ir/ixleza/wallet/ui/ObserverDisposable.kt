/*
 * Lets a Compose disposable effect end a lifecycle subscription: disposing removes the observer
 * from its owner's lifecycle, so it receives no further events.
 */
package ir.ixleza.wallet.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(val owner: LifecycleOwner, val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
