/*
 * Sends the server a read mark for one notification row through callApi.
 */
package ir.ixleza.wallet.ui

import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi

internal suspend fun markAnnouncementRowRead(rowId: String) {
    callApi { ServiceLocator.api.notificationRead(rowId) }
}
