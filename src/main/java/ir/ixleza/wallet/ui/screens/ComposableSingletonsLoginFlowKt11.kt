package ir.ixleza.wallet.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val loginFlowLambda8: @Composable () -> Unit = @Composable {
    // Same icon as the change-number button, but announced as plain back navigation.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "بازگشت",
    )
}
