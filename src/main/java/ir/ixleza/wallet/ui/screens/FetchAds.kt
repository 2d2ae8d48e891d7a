/*
 * Returns the raw ads API response, leaving its handling to callers.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.AdsData
import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun fetchAds(): ApiResponse<AdsData> = ServiceLocator.api.ads()
