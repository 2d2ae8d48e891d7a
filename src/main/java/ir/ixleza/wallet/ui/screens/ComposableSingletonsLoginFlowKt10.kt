package ir.ixleza.wallet.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val loginFlowLambda7: @Composable () -> Unit = @Composable {
    // The AutoMirrored arrow flips under right-to-left layout. contentDescription names the
    // change-number action for screen readers.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "تغییر شماره",
    )
}
