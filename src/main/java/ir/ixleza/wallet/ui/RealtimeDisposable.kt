/*
 * Stops Realtime when the DisposableEffect that returns this object leaves composition or
 * restarts.
 */
package ir.ixleza.wallet.ui

import androidx.compose.runtime.DisposableEffectResult
import ir.ixleza.wallet.data.Realtime

internal class RealtimeDisposable : DisposableEffectResult {

    override fun dispose() {
        Realtime.stop()
    }
}
