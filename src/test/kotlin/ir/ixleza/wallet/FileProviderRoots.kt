package ir.ixleza.wallet

import androidx.core.content.FileProvider

/**
 * FileProvider keeps the roots it first read for the whole JVM, but each Robolectric test has its
 * own data folder: tests that share files call this first.
 */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
