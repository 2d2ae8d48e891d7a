/*
 * Renders a merchant's code as bold white monospace text, showing a dash when the code is null.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.AdMerchant

internal class MerchantCodeText(private val merchant: AdMerchant) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The monospace font with 1sp letter spacing gives every character the same width.
        Text(
            text = merchant.code ?: "—",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp
        )
    }
}
