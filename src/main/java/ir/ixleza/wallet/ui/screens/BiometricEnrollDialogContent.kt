/*
 * Lays out the body of a biometric enrollment prompt as one padded vertical column: a title and
 * subtitle, three numbered step lines, a centered fingerprint icon, two note lines, then an enable
 * button and a "later" button. The composable holds no state of its own. It only forwards taps,
 * onEnable from the primary button and onDismiss from the text button, so the caller decides what
 * happens after either choice.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.components.BrandButton

@Composable
internal fun BiometricEnrollDialogContent(onEnable: () -> Unit, onDismiss: () -> Unit) {
    Column(Modifier.padding(22.dp)) {
        Text("ورود سریع با اثر انگشت / چهره", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text("مرحله‌به‌مرحله با هم فعالش می‌کنیم — فقط یک تأیید لازم است.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

        Spacer(Modifier.height(16.dp))
        // The step lines come from a fixed list, so every row gets the same 4 dp vertical padding
        // and 13 sp size, and adding an entry adds a row.
        listOf(
            "۱. دکمه «فعال‌سازی» را بزنید",
            "۲. اجازه دسترسی به قفل صفحه را تأیید کنید",
            "۳. انگشت خود را روی حسگر بگذارید یا با چهره تأیید کنید",
        ).forEach {
            Text(it, modifier = Modifier.padding(vertical = 4.dp), fontSize = 13.sp)
        }

        Spacer(Modifier.height(12.dp))
        // A null contentDescription makes accessibility services skip the icon. The align modifier
        // centers only the icon, while the other children keep the Column's default start
        // alignment.
        Icon(
            Icons.Filled.Fingerprint,
            contentDescription = null,
            modifier = Modifier.size(56.dp).align(Alignment.CenterHorizontally),
            tint = MaterialTheme.colorScheme.primary,
        )

        Spacer(Modifier.height(12.dp))
        Text(
            "ورود به حساب بدون تایپ پین ۴ رقمی",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(14.dp))
        Text(
            "کلید بیومتریک فقط روی همین دستگاه ذخیره می‌شود و هر زمان از تنظیمات قابل حذف است.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(18.dp))
        // BrandButton takes the label, the click handler and the modifier positionally. The
        // full-width modifier makes it match the dismiss button below.
        BrandButton("فعال‌سازی اثر انگشت", onEnable, Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("بعداً", fontSize = 13.sp) }
    }
}
