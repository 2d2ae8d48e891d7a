package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.OtpVerifyBody
import ir.ixleza.wallet.data.OtpVerifyData
import ir.ixleza.wallet.data.ServiceLocator

/**
 * Sends the phone and full code as an OtpVerifyBody to the otpVerify call and returns its response
 * unchanged.
 */
suspend fun verifyOtp(normPhone: String, fullCode: String): ApiResponse<OtpVerifyData> =
    ServiceLocator.api.otpVerify(OtpVerifyBody(normPhone, fullCode))
