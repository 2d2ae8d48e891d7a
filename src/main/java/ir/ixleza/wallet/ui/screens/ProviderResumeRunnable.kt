/*
 * Bridges a CameraX ProcessCameraProvider future into a suspended coroutine; run it only after the
 * future completes, because future.get() blocks until then.
 */
package ir.ixleza.wallet.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Resumes the suspended continuation with the future's result, or with its failure. */
internal class ProviderResumeRunnable(
    private val cont: CancellableContinuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    override fun run() {
        try {
            // The isActive checks skip a continuation already cancelled or resumed, since resuming
            // it a second time throws.
            if (cont.isActive) cont.resume(future.get())
        } catch (e: Exception) {
            if (cont.isActive) cont.resumeWithException(e)
        }
    }
}
