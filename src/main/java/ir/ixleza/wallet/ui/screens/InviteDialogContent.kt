/*
 * Draws the body of the invite dialog as one scrolling column. It holds a gradient card with the
 * invite code (or a loading row), a copy control and an optional success-count badge. Below that
 * come a link card with a share button, a reward notice and a close button. Every value comes from
 * the caller and is read during composition, so passing a non-null code replaces the loading row,
 * and a write to codeCopied or count redraws the parts that read them. The only state written here
 * is codeCopied, which the copy control sets; dismissing is left to onDismiss.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.ixlezaGradient
import ir.ixleza.wallet.ui.theme.SignAmber
import ir.ixleza.wallet.ui.theme.SignGreen

/**
 * محتوای دیالوگ دعوت: کد دعوت با دکمهٔ کپی، شمار دعوت‌های موفق،
 * لینک دعوت (در صورت وجود کد و لینک) و توضیح پاداش.
 */
@Composable
internal fun InviteDialogContent(
    code: String?,
    link: String,
    onDismiss: () -> Unit,
    clipboard: ClipboardManager,
    ctx: Context,
    codeCopied: MutableState<Boolean>,
    count: MutableState<Int?>,
    shareText: String,
    linkCopied: MutableState<Boolean>,
) {
    // verticalScroll comes before padding, so the 20.dp inset scrolls together with the content.
    // imePadding adds the keyboard inset inside the column, so the lower items can still be
    // scrolled into view while the keyboard is open.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp)
            .imePadding(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.PersonAdd, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text("دعوت دوستان به کارنیلا", fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "کد یا لینک دعوت‌تان را با دوستان به اشتراک بگذارید — ثبت‌نام‌شان با نام شما " +
                "ثبت می‌شود.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(14.dp))

        // کارت گرادیان کارنیلا — خودِ کد با جهت LTR نمایش داده می‌شود
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).ixlezaGradient(),
        ) {
            // Every child is centred horizontally, so the code, the copy pill and the badge stack
            // down the middle of the gradient card.
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("کد دعوت شما", color = Color(0xB3FFFFFF), fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                // While code is null the card shows only a spinner row. The copy pill and the link
                // card check the same null condition, so nothing that needs the code appears until
                // the caller recomposes with a value.
                if (code != null) {
                    CompositionLocalProvider(
                        LocalLayoutDirection provides
                            LayoutDirection.Ltr,
                    ) { InviteCode(code) }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(15.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("در حال دریافت کد…", color = Color(0xB3FFFFFF), fontSize = 12.sp)
                    }
                }
                // This repeats the null check from the block above so that the copy pill sits
                // below the code and appears only when there is a code to copy.
                if (code != null) {
                    Spacer(Modifier.height(10.dp))
                    // clip runs before background, border and clickable, so the fill and the touch
                    // ripple follow the 10.dp rounded shape. clickable comes before padding, so
                    // the padded area is tappable too. A tap copies the code, sets codeCopied to
                    // true and shows a short toast. Nothing in this function sets the flag back to
                    // false.
                    Row(
                        Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0x26000000))
                            .border(BorderStroke(1.dp, Color(0x40FFFFFF)), RoundedCornerShape(10.dp))
                            .clickable { clipboard.setText(AnnotatedString(code)); codeCopied.value = true; Toast.makeText(ctx, "کد دعوت کپی شد", Toast.LENGTH_SHORT).show() }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon and the label both read codeCopied.value. One write in the
                        // click handler therefore swaps PersonAdd for Check and the copy label for
                        // the copied label in the same recomposition.
                        Icon(if (codeCopied.value) Icons.Filled.Check else Icons.Filled.PersonAdd, null, Modifier.size(15.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text(if (codeCopied.value) "کپی شد" else "کپی کد", color = Color.White, fontSize = 12.sp)
                    }
                }
                // نشان «N دعوت موفق» — فقط وقتی عددی بزرگ‌تر از صفر داریم
                count.value?.takeIf { it > 0 }?.let { n ->
                    Spacer(Modifier.height(10.dp))
                    // The 50 in RoundedCornerShape(50) is a percentage, which rounds both ends
                    // fully into a pill. This row is reached only for a positive count: a count of
                    // 3 shows the badge, while 0 or null skips it.
                    Row(
                        Modifier.clip(RoundedCornerShape(50)).background(Color(0x26FFFFFF))
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.CheckCircle, null, Modifier.size(13.dp), tint = Color(0xCCFFFFFF))
                        Spacer(Modifier.width(5.dp))
                        // The count n is formatted by Fmt.fa before it is joined with the label
                        // text.
                        Text("${Fmt.fa(n)} دعوت موفق", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }

        // کارت لینک دعوت — فقط وقتی کد دریافت شده و لینک خالی نیست
        if (code != null && link.isNotBlank()) {
            // This spacer is reached only when code is non-null and link contains a non-whitespace
            // character. An empty or blank link drops the whole card, share button included.
            Spacer(Modifier.height(12.dp))
            Surface(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = SignGreen.copy(alpha = 0.04f),
                border = BorderStroke(1.dp, SignGreen.copy(alpha = 0.3f)),
            ) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    InviteLinkPreview(link, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    // The share action sends shareText as plain text through a system chooser, not
                    // the link itself. FLAG_ACTIVITY_NEW_TASK is added because ctx is a plain
                    // Context, and starting an activity from a Context that is not an Activity
                    // needs that flag.
                    Button(
                        onClick = {
                            val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                // The text/plain type is what the chooser uses to list apps that
                                // can accept shared text.
                                type = "text/plain"
                                putExtra(android.content.Intent.EXTRA_TEXT, shareText)
                            }
                            ctx.startActivity(
                                android.content.Intent.createChooser(send, "اشتراک‌گذاری لینک دعوت")
                                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        },
                        Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Filled.PersonAdd, null, Modifier.size(17.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("اشتراک‌گذاری لینک", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    // This note tells the user that the link carries the code through the Play
                    // Store install referrer.
                    Text(
                        "لینک از داخل بند Play Store Install Referrer می‌رسد — پس از نصب، " +
                            "کد به‌صورت خودکار در فرم ثبت‌نام تکمیل می‌شود.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // توضیح پاداش دعوت
        Surface(
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = SignAmber.copy(alpha = 0.09f),
            border = BorderStroke(1.dp, SignAmber.copy(alpha = 0.3f)),
        ) {
            // This notice depends on no parameter, so it shows in every state, including while the
            // code is still loading.
            Text(
                "پاداش دعوت (امتیاز و جایزه) به‌زودی فعال می‌شود. فعلاً با هر دعوتِ موفق، شماست " +
                    "که رشد کارنیلا را رقم می‌زنید ✨",
                Modifier.padding(12.dp), color = SignAmber, fontSize = 10.5.sp, lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        // The close button only calls onDismiss; hiding the dialog is up to the caller.
        Button(onClick = onDismiss, Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(12.dp)) {
            Text("بستن", fontWeight = FontWeight.Bold)
        }
    }
}
