/*
 * Builds the read-only user-information card from one MeUser: an optional verified badge, then
 * labelled InfoRow entries separated by CardDivider. Missing optional fields show "—" rather than
 * hiding the row, so the card layout stays the same. Two rows offer copying through the
 * ClipboardManager and Context passed in, each copy ending in a short toast. Membership dates and
 * phone numbers are formatted through Fmt before display.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.wallet.data.MeUser
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.theme.IxlezaSuccess

/** باکس «اطلاعات کاربری» برای نمایش. */
@Composable
internal fun ProfileInfoContent(
    user: MeUser,
    clipboard: ClipboardManager,
    ctx: Context,
) {
    run {
        // The badge row appears only when identityVerifiedAt is set; its value is not displayed,
        // only its presence counts.
        if (user.identityVerifiedAt != null) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Verified,
                    null,
                    Modifier.size(14.dp),
                    tint = IxlezaSuccess,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "تأییدشده از ثبت احوال",
                    color = IxlezaSuccess,
                    fontSize = 11.sp,
                )
            }
        }
        // The three name rows share the Verified icon, and each null field falls back to "—".
        InfoRow(Icons.Filled.Verified, "نام", user.firstName ?: "—")
        CardDivider()
        InfoRow(Icons.Filled.Verified, "نام خانوادگی", user.lastName ?: "—")
        CardDivider()
        InfoRow(Icons.Filled.Verified, "نام پدر", user.fatherName ?: "—")
        CardDivider()

        // Copying is only offered when the full (unmasked) code is known.
        // The shown value falls back from full code to masked code to "—". onCopy stays null when
        // nationalCode is null, so a masked code is never put on the clipboard.
        InfoRow(
            Icons.Filled.Badge,
            "کد ملی",
            user.nationalCode ?: user.nationalCodeMasked ?: "—",
            copyable = true,
            onCopy = user.nationalCode?.let {
                {
                    clipboard.setText(AnnotatedString(it))
                    Toast.makeText(ctx, "کپی شد", Toast.LENGTH_SHORT).show()
                }
            },
        )
        CardDivider()
        InfoRow(
            Icons.Filled.Cake,
            "تاریخ تولد",
            user.birthDate ?: "—",
            copyable = true,
        )
        CardDivider()
        // The clipboard gets the raw user.phone, while the row displays
        // Fmt.phonePretty(user.phone), so what is copied can differ from what is shown.
        val onCopyPhone = {
            clipboard.setText(AnnotatedString(user.phone))
            Toast.makeText(ctx, "کپی شد", Toast.LENGTH_SHORT).show()
        }
        InfoRow(
            Icons.Filled.Smartphone,
            "شماره موبایل",
            Fmt.phonePretty(user.phone),
            copyable = true,
            onCopy = onCopyPhone,
        )
        CardDivider()
        // The joined date appears twice: as a Jalali date in the value and as a relative age in
        // the subtitle, both derived from createdAt.
        InfoRow(
            Icons.Filled.CalendarMonth,
            "تاریخ عضویت",
            Fmt.jalaliDateOnly(user.createdAt),
            subtitle = Fmt.timeAgo(user.createdAt),
        )
        CardDivider()
        // The status value is a fixed string in the success colour; no field of user is read for
        // it.
        InfoRow(
            Icons.Filled.CheckCircle,
            "وضعیت حساب",
            "فعال",
            valueColor = IxlezaSuccess,
        )
    }
}
