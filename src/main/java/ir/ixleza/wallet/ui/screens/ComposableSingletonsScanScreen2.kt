package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// User-visible scanning guidance.
@Composable
internal fun ScanGuidance() = Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // fillMaxWidth lets TextAlign.Center centre each wrapped line across the whole column.
    Text("کد QR پذیرنده را داخل کادر قرار دهید", Modifier.fillMaxWidth(), color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(3.dp))
    // White at 72% alpha and a smaller size keep this line below the bold instruction. It says a
    // sound plays before the payment screen opens.
    Text("پس از تأیید، صدای کارنیلا پخش می‌شود و وارد صفحه پرداخت می‌شوید", Modifier.fillMaxWidth(), color = Color.White.copy(alpha = .72f), fontSize = 10.5.sp, textAlign = TextAlign.Center)
}
