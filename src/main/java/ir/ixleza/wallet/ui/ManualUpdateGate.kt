package ir.ixleza.wallet.ui

import androidx.compose.runtime.mutableStateOf
import ir.ixleza.wallet.data.AppReleaseData

/** A release the user asked to install from the profile; the root shows the update gate while set. */
val manualUpdateGate = mutableStateOf<AppReleaseData?>(null)
