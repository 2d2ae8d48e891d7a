/*
 * Forwards a notification id to ServiceLocator.api.notificationRead and returns that call's
 * result.
 */
package ir.ixleza.wallet.ui

private suspend fun markReadCall(id: String) = ir.ixleza.wallet.data.ServiceLocator.api.notificationRead(id)
