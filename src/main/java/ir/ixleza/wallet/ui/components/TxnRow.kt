/*
 * Draws one transaction as a tappable list row. The row has a direction icon, a title with an
 * optional status chip, a line with the note and time, and a signed, coloured amount with a
 * secondary line under it. TxnRow compares Txn's string fields with fixed literals such as
 * "CREDIT", "DEBIT", "PENDING" and "COMPLETED", so any other value gets neutral styling or no
 * extra element. Title, clock and amount text come from TxnUi and Fmt. StatusChip is the small
 * tinted label shown beside the title for pending and failed rows.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.Txn
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TxnUi
import ir.ixleza.wallet.ui.theme.SignAmber
import ir.ixleza.wallet.ui.theme.SignGreen
import ir.ixleza.wallet.ui.theme.SignRed

/**
 * ردیف تراکنش.
 */
@Composable
fun TxnRow(t: Txn, onClick: () -> Unit) {
    // The clip comes before clickable so the ripple stays inside the rounded corners. The padding
    // comes after clickable so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the exact string "CREDIT" counts as incoming. A null, "DEBIT" or any other value
        // gets the outgoing arrow and the neutral background.
        val isCredit = t.entryDirection == "CREDIT"
        // Reward types change only the amount's sign and colour further down. The icon still
        // follows isCredit.
        val isReward = t.type == "REFERRAL_VOUCHER" || t.type == "ACHIEVEMENT_COUPON"

        // آیکون فرم نرم
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isCredit) SignGreen.copy(0.07f) else MaterialTheme.colorScheme.surfaceVariant.copy(0.5f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isCredit) Icons.Filled.SouthWest else Icons.Filled.NorthEast,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isCredit) SignGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives this column all the leftover width, so the amount column at the end keeps
        // its natural size and is never squeezed.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the title takes only the width its text needs, so the chip
                // sits right after a short title. A long title is still limited to the remaining
                // width and cut to one line.
                Text(
                    TxnUi.formalTitle(t),
                    // جا برای badge کنار متن بماند
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // status chip for non-completed rows
                when (t.status) {
                    "PENDING" -> {
                        Spacer(Modifier.width(6.dp))
                        StatusChip(text = "در انتظار", color = SignAmber)
                    }
                    "FAILED" -> {
                        Spacer(Modifier.width(6.dp))
                        StatusChip(text = "ناموفق", color = SignRed)
                    }
                    else -> {}
                }
            }

            // تایم‌استمپ + توضیح
            val extras = buildList {
                // The note goes first only if it has non-whitespace content. For example, a note
                // "rent" and a time of 14:30 give "rent · 14:30".
                if (!t.note.isNullOrBlank()) add(t.note!!)
                // The completion time is preferred. A row that has no completion time yet shows
                // its creation time instead.
                add(Fmt.clockFa(t.completedAt ?: t.createdAt))
            }.joinToString(" · ")
            if (extras.isNotBlank()) {
                Text(
                    extras,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp,
                    maxLines = 1
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // rewards: no sign, amber amount
            val sign = if (isReward) "" else {
                when (t.entryDirection) {
                    "CREDIT" -> "+"
                    "DEBIT" -> "−"
                    else -> ""
                }
            }
            Text(
                "$sign${Fmt.toman(t.amount)}",
                color = when {
                    // Branch order matters here. The reward check comes first, so a credited
                    // reward is amber rather than green.
                    isReward -> SignAmber
                    isCredit -> SignGreen
                    t.entryDirection == "DEBIT" -> SignRed
                    else -> MaterialTheme.colorScheme.onSurface
                },
                fontSize = 13.sp, fontWeight = FontWeight.Bold
            )

            // مقدار خالی = "" یعنی نمایش نده.
            val displayText: String = when {
                // انتقال خانواده از بانک
                t.type == "FAMILY_TOPUP" && !isCredit ->
                    "از کارت بانکی — بدون تغییر مانده"
                // موفق و یک مقدار معتبر balance_after رسیده → نمایش مانده
                    !(t.balanceAfter.isNullOrBlank()) && t.status == "COMPLETED" ->
                    "مانده ${Fmt.toman(t.balanceAfter!!)}"
                // بقیه حالت‌ها: مرجع
                    !t.reference.isNullOrBlank() ->
                    t.reference!!
                else -> ""
            }
            // The first matching case picks displayText. A non-credit FAMILY_TOPUP shows a fixed
            // bank-card message. Otherwise a COMPLETED row with a non-blank balanceAfter shows
            // that balance, and failing that, the reference is shown. For example, a PENDING row
            // that has both a balanceAfter and a reference shows the reference. A blank result
            // leaves this line out.
            if (displayText.isNotBlank()) {
                Text(
                    displayText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.5.sp
                )
            }
        }
    }
}


// ─── Status Chip ──────────────────────────────────

/** chip حالت PENDING/FAILED — لون معنایی ملایم در کنار عنوان رسمی. */
@Composable
fun StatusChip(text: String, color: Color) {
    // The background is the chip's own colour at 10% alpha, so the text in full colour stands out
    // against a faint tint of itself.
    val bg = color.copy(alpha = 0.10f)
    Surface(
        shape = RoundedCornerShape(5.dp),
        color = bg
    ) {
        // The small vertical padding keeps the chip close to the height of the 13sp title beside
        // it.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = color,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
