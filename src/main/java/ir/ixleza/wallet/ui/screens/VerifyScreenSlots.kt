/*
 * Holds the composable pieces that `VerifyScreen` passes into its slots: the back icon, the
 * reference placeholder, the code prefix, the invalid-receipt notice and three inquire-again
 * button labels. The labels take a RowScope receiver because they fill `OutlinedButton` content,
 * which is row-scoped. The three labels draw the same search icon and text, but each card passes
 * its own val.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is a val on a singleton object, so it is built once and the same instance is passed
 * on every recomposition.
 */
object VerifyScreenSlots {
    /** The header's back arrow. */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت") }
    
    /**
     * The placeholder is centered monospace text at 12.sp, giving the expected reference shape as
     * an example inside the empty field.
     */
    val referencePlaceholder: @Composable () -> Unit = {
        Text("TRN-260924-328644", fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
    
    /**
     * RowScope receiver means this content can only be placed in a row-scoped slot. The icon has
     * no content description, so the text alone labels the action.
     */
    val validInquireAgainLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp)); Text("استعلام مجدد", fontSize = 12.sp)
    }
    
    /**
     * Monospace at 12.sp matches the reference line above, so the prefix lines up with it.
     */
    val codePrefix: @Composable () -> Unit = {
        Text("KRNL-", fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
    
    /**
     * Content for the inquire-again button on the invalid-receipt card.
     */
    val invalidInquireAgainLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp)); Text("استعلام مجدد", fontSize = 12.sp)
    }
    
    val invalidReceiptNotice: @Composable () -> Unit = {
        Text("اگر این رسید را از پذیرنده دریافت کرده\u200cاید و نامعتبر نشان داده می\u200cشود، پیش از هر اقدامی با پشتیبانی تاروین تماس بگیرید.",
               fontSize = 10.sp, color = CertAmberText, modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
    }
    
    /**
     * Content for the inquire-again button under a network or server error.
     */
    val errorInquireAgainLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp)); Text("استعلام مجدد", fontSize = 12.sp)
    }
}
