/*
 * Exposes the server's read-all call as a suspend function that callApi can run in a lambda.
 */
package ir.ixleza.wallet.ui

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.MessageData
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun notificationsReadAllRequest(): ApiResponse<MessageData> = ServiceLocator.api.notificationsReadAll()
