package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.theme.IxlezaGoldDot
import ir.ixleza.wallet.ui.theme.IxlezaSuccess

/**
 * Each lambda is created once when this object initializes and is shared by every caller, so
 * recomposition reuses it instead of allocating a new one.
 */
object LoginFlowSlots {
    /**
     * Shown inside a Card on the phone step, the hint stacks its heading row above the explanatory
     * paragraph.
     */
    internal val signupHint: @Composable () -> Unit = @Composable {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 11.dp)) {
            // Vertical centering lines the 16dp icon up with the 13sp heading text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no description because the heading beside it carries the meaning. It
                // shares the success tint with that heading.
                Icon(Icons.Filled.PersonAdd, null, Modifier.size(16.dp), tint = IxlezaSuccess)
                Spacer(Modifier.width(7.dp))
                // The ExtraBold weight and success color set the heading apart from the muted
                // paragraph below.
                Text("حساب کاربری ندارید؟", color = IxlezaSuccess, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
            // A 5dp gap separates the heading row from the paragraph.
            Spacer(Modifier.height(5.dp))
            // The explicit 17sp lineHeight, about 1.5 times the 11sp size, keeps this multi-line
            // paragraph readable. The string is split only for source width and joins into one
            // paragraph.
            Text(
                "همین حالا داخل برنامه ثبت‌نام کنید — شمارهٔ خود را وارد کنید و ادامه را بزنید. " +
                    "ثبت‌نام با پیامک واقعی، تطبیق کد ملی از شاهکار و استعلام هویتی از ثبت‌احوال، " +
                    "کامل و بدون مراجعه به سایت انجام می‌شود و حساب شما با نام رسمی شما ساخته می‌شود.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }

    // Back button icon on the OTP step
    internal val otpBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u062a\u063a\u06cc\u06cc\u0631 \u0634\u0645\u0627\u0631\u0647"
        )
    }

    /**
     * The RowScope receiver means this can only run as content of a Row-based slot, such as a
     * button's content. The four text labels here share 13.sp.
     */
    internal val backToPinLabel: @Composable RowScope.() -> Unit = {
        Text("\u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u06cc\u0646", fontSize = 13.sp)
    }

    /**
     * The OTP, identity and PIN steps share this label. Each of those TextButtons assigns
     * LoginStep.Phone, so it always leads back to phone entry.
     */
    internal val changeNumberLabel: @Composable RowScope.() -> Unit = {
        Text("\u062a\u063a\u06cc\u06cc\u0631 \u0634\u0645\u0627\u0631\u0647", fontSize = 13.sp)
    }

    /**
     * This labels the PIN step's button that moves to LoginStep.Otp with the RECOVERY reason,
     * which makes backToPinLabel appear on that step.
     */
    internal val forgotPinLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u06cc\u0646\u061f \u0648\u0631\u0648\u062f \u0628\u0627 \u067e\u06cc\u0627\u0645\u06a9",
            fontSize = 13.sp
        )
    }

    /**
     * Built like the other RowScope labels as a single 13sp Text, it fits any button row the same
     * way.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("\u0641\u0639\u0644\u0627\u064b \u0646\u0647", fontSize = 13.sp)
    }

    /**
     * The PIN step's back button uses this icon and, like the other back buttons here, returns to
     * LoginStep.Phone rather than to the previous step.
     */
    internal val pinBackIcon: @Composable () -> Unit = @Composable {
        // The AutoMirrored arrow flips under right-to-left layout. contentDescription names the
        // change-number action for screen readers.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "تغییر شماره",
        )
    }

    /**
     * The national code step uses this icon; its back button also returns to LoginStep.Phone,
     * skipping the OTP step it came from.
     */
    internal val ncBackIcon: @Composable () -> Unit = @Composable {
        // Same icon as the change-number button, but announced as plain back navigation.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت",
        )
    }

    /**
     * A null contentDescription makes screen readers skip the icon. Padding comes before size, so
     * the icon is 30dp but takes 30 + 2×14 = 58dp.
     */
    internal val identityIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.padding(14.dp).size(30.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * This is the same arrow as otpBackIcon but with a different contentDescription, so screen
     * readers announce the two back actions differently.
     */
    internal val birthDateBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u0628\u0627\u0632\u06af\u0634\u062a"
        )
    }

    /**
     * The layout matches identityIcon (58dp total), with only the icon and tint changed.
     */
    internal val birthDateIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Cake,
            contentDescription = null,
            modifier = Modifier.padding(14.dp).size(30.dp),
            tint = IxlezaGoldDot
        )
    }

    // Explanation shown on the birth date verification step
    internal val birthDateNotice: @Composable () -> Unit = {
        Text(
            "\u062a\u0627\u0631\u06cc\u062e \u062a\u0648\u0644\u062f \u0634\u0645\u0627 \u0628\u0627 \u06a9\u062f \u0645\u0644\u06cc \u0627\u0632 \u062b\u0628\u062a \u0627\u062d\u0648\u0627\u0644 \u062a\u0637\u0628\u06cc\u0642 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u0645\u0634\u062e\u0635\u0627\u062a \u0647\u0648\u06cc\u062a\u06cc \u0634\u0645\u0627 \u0631\u0648\u06cc \u062d\u0633\u0627\u0628 \u062b\u0628\u062a \u0645\u06cc\u200c\u06af\u0631\u062f\u062f. \u06f3 \u0628\u0627\u0631 \u062a\u0637\u0627\u0628\u0642\u200c\u0646\u06cc\u0627\u0641\u062a\u0646 \u062f\u0631 \u0631\u0648\u0632 = \u0627\u0646\u0633\u062f\u0627\u062f \u06f2\u06f4 \u0633\u0627\u0639\u062a\u0647.",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}
