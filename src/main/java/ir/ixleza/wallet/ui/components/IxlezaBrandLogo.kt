/*
 * Shows the brand logo drawable at a square size.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import ir.ixleza.wallet.R

/** The Karnila logo drawable, drawn square at [size]. */
@Composable
fun IxlezaBrandLogo(size: Dp, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then size sets both sides. The content description lets
    // screen readers announce the logo.
    Image(
        painter = painterResource(R.drawable.karnilaa_logo),
        contentDescription = "کارنیلا",
        modifier = modifier.size(size),
    )
}
