package ir.ixleza.wallet.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Asks before leaving the app; [onConfirm] exits. */
@Composable
internal fun ExitAppDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("خروج از برنامه") },
        text = { Text("از برنامه خارج می\u200cشوید؟") },
        confirmButton = { TextButton(onClick = onConfirm, content = exitConfirmLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = exitStayLabel) },
    )
}
