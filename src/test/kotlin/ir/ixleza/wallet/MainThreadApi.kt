/*
 * Swaps the app's API for a dynamic proxy built around the real one. Every call passes through to
 * the real instance with a wrapped continuation. That wrapper posts the resumption onto the main
 * looper, whichever thread the answer arrives on. Nothing restores the old instance.
 */
package ir.ixleza.wallet

import android.os.Handler
import android.os.Looper
import ir.ixleza.wallet.data.IxlezaApi
import ir.ixleza.wallet.data.ServiceLocator
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation

/**
 * On a device the screens' calls resume on the main thread; the compose test rule's effect
 * dispatcher would resume them on OkHttp's threads, where toasts and navigation can't run. From
 * here on the app's API answers on the main looper. Returns the real API for the test's own
 * blocking calls (which would wait on the main looper for good).
 */
fun resumeApiOnMain(): IxlezaApi {
    val real = ServiceLocator.api
    val main = Handler(Looper.getMainLooper())
    // The cast treats every interface method as a suspend function, whose last argument is its
    // continuation.
    val api = Proxy.newProxyInstance(IxlezaApi::class.java.classLoader, arrayOf(IxlezaApi::class.java)) { _, m, args ->
        @Suppress("UNCHECKED_CAST")
        val cont = args.last() as Continuation<Any?>
        // The wrapper keeps the caller's coroutine context and changes only the thread that
        // resumes it.
        val onMain = object : Continuation<Any?> {
            override val context = cont.context
            override fun resumeWith(result: Result<Any?>) { main.post { cont.resumeWith(result) } }
        }
        // Reflection wraps exceptions thrown by the real call, so the target exception is
        // rethrown. The caller then sees the same failure the real API would raise.
        try { m.invoke(real, *args.dropLast(1).toTypedArray(), onMain) } catch (e: InvocationTargetException) { throw e.targetException }
    }
    // The private `api` field is overwritten through reflection, so every later lookup of
    // `ServiceLocator.api` gets the proxy.
    ServiceLocator::class.java.getDeclaredField("api").apply { isAccessible = true }.set(ServiceLocator, api)
    return real
}
