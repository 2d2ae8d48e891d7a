/*
 * Wraps the phone, birth date and temporary token in one IdentityVerifyBody, sends it to
 * ServiceLocator's kycApi, and returns the raw ApiResponse, leaving outcome mapping to callApi.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.IdentityVerifyBody
import ir.ixleza.wallet.data.IdentityVerifyData
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun verifyIdentity(phone: String, bd: String, tempToken: String): ApiResponse<IdentityVerifyData> =
    ServiceLocator.kycApi.identityVerify(IdentityVerifyBody(phone, bd, tempToken))
