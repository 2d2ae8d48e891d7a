/*
 * Replaces Toast's looper lookup under Robolectric, so a toast shown from a thread without a
 * looper still finds one.
 */
package ir.ixleza.wallet

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * On a device a screen's coroutine resumes on the main thread, so its Toasts have a looper. Under
 * the compose test rule an answer can resume it on OkHttp's thread; its Toast then takes the main
 * looper instead of failing. Registered in robolectric.properties.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * The looper passed in is used first, then the calling thread's looper. The main looper is the
     * last resort, so the result is never null.
     */
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
