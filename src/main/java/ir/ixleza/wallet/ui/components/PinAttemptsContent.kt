/*
 * Shows a centred label followed by the remaining PIN attempts as a large number.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt

/**
 * Body of the attempts card in PinErrorDialogContent. The amber at two or fewer matches the card
 * colour there, so change both together.
 */
@Composable
fun PinAttemptsContent(remaining: Int) {
    // A count of two or fewer turns the number amber; otherwise it uses the theme's primary
    // colour. So 3 stays primary, while 2, 1 and 0 go amber.
    val accent = if (remaining <= 2) Color(0xFFB45309) else MaterialTheme.colorScheme.primary
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is muted and smaller, so the number carries the emphasis.
        Text("تلاش باقی‌مانده:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        Text(Fmt.fa(remaining), color = accent, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
}
