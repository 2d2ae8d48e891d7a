/*
 * Shows a single 12sp muted line telling the user their PIN is active for their phone number. The
 * number is passed through Fmt.fa before it is placed in the sentence.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ir.ixleza.wallet.data.MeUser
import ir.ixleza.wallet.ui.Fmt

@Composable
internal fun ProfilePhoneNoteContent(user: MeUser) {
    run {
        Text(
            "پین شما برای ${Fmt.fa(user.phone)} فعال است",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
