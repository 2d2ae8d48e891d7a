/*
 * Wraps the phone in a PhoneBody and returns the authCheck result from ServiceLocator's api.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.AuthCheckData
import ir.ixleza.wallet.data.PhoneBody
import ir.ixleza.wallet.data.ServiceLocator

suspend fun authCheck(normPhone: String): ApiResponse<AuthCheckData> =
    ServiceLocator.api.authCheck(PhoneBody(normPhone))
