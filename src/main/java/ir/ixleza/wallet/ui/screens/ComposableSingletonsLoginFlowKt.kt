package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.theme.IxlezaGoldDot

/**
 * Each lambda is created once when this object initializes and is shared by every caller, so
 * recomposition reuses it instead of allocating a new one.
 */
object ComposableSingletonsLoginFlowKt {
    /**
     * Draws nothing.
     */
    internal val lambda_1: @Composable () -> Unit = {
    }

    // Back button icon on the OTP step
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u062a\u063a\u06cc\u06cc\u0631 \u0634\u0645\u0627\u0631\u0647"
        )
    }

    /**
     * The RowScope receiver means this can only run as content of a Row-based slot, such as a
     * button's content. The four text labels here share 13.sp.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("\u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u06cc\u0646", fontSize = 13.sp)
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("\u062a\u063a\u06cc\u06cc\u0631 \u0634\u0645\u0627\u0631\u0647", fontSize = 13.sp)
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            "\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u06cc\u0646\u061f \u0648\u0631\u0648\u062f \u0628\u0627 \u067e\u06cc\u0627\u0645\u06a9",
            fontSize = 13.sp
        )
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("\u0641\u0639\u0644\u0627\u064b \u0646\u0647", fontSize = 13.sp)
    }

    internal val lambda_7: @Composable () -> Unit = {
    }

    internal val lambda_8: @Composable () -> Unit = {
    }

    /**
     * A null contentDescription makes screen readers skip the icon. Padding comes before size, so
     * the icon is 30dp but takes 30 + 2×14 = 58dp.
     */
    internal val lambda_9: @Composable () -> Unit = {
        Icon(
            Icons.Filled.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.padding(14.dp).size(30.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * This is the same arrow as lambda_2 but with a different contentDescription, so screen
     * readers announce the two back actions differently.
     */
    internal val lambda_10: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u0628\u0627\u0632\u06af\u0634\u062a"
        )
    }

    /**
     * The layout matches lambda_9 (58dp total), with only the icon and tint changed.
     */
    internal val lambda_11: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Cake,
            contentDescription = null,
            modifier = Modifier.padding(14.dp).size(30.dp),
            tint = IxlezaGoldDot
        )
    }

    // Explanation shown on the birth date verification step
    internal val lambda_12: @Composable () -> Unit = {
        Text(
            "\u062a\u0627\u0631\u06cc\u062e \u062a\u0648\u0644\u062f \u0634\u0645\u0627 \u0628\u0627 \u06a9\u062f \u0645\u0644\u06cc \u0627\u0632 \u062b\u0628\u062a \u0627\u062d\u0648\u0627\u0644 \u062a\u0637\u0628\u06cc\u0642 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u0645\u0634\u062e\u0635\u0627\u062a \u0647\u0648\u06cc\u062a\u06cc \u0634\u0645\u0627 \u0631\u0648\u06cc \u062d\u0633\u0627\u0628 \u062b\u0628\u062a \u0645\u06cc\u200c\u06af\u0631\u062f\u062f. \u06f3 \u0628\u0627\u0631 \u062a\u0637\u0627\u0628\u0642\u200c\u0646\u06cc\u0627\u0641\u062a\u0646 \u062f\u0631 \u0631\u0648\u0632 = \u0627\u0646\u0633\u062f\u0627\u062f \u06f2\u06f4 \u0633\u0627\u0639\u062a\u0647.",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}
