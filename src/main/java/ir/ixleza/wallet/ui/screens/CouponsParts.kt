/*
 * Building blocks for the coupon list and the redeem flow. There are chips, tiles and buttons,
 * voucher status text, and the merchant picker and code fields. Checks decide whether the presence
 * question may open. One suspend call looks a merchant up by code. Most of these take MutableState
 * holders owned by the calling screen and write to them directly: a merchant tap sets the pick,
 * the merchant code, the lookup error and the step together, and openRedeem sets the voucher and
 * merchant before it opens the dialog. Merchant data from both the accepted list and the public
 * lookup ends up as a MerchantPick for the info card.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.AcceptedMerchant
import ir.ixleza.wallet.data.ServerConfig
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Voucher
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.theme.SignAmber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request

/** Lenient JSON for text fields that carry JSON (a voucher's carrier_info). */
internal val JSON_INGEST = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * A small filter chip with an 11sp label; selection state and clicks belong to the caller.
 */
@Composable
internal fun SortChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label, fontSize = 11.sp) })
}

/**
 * The count is appended in brackets after passing through Fmt.fa.
 */
@Composable
internal fun CountChip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text("$label (${Fmt.fa(count)})", fontSize = 11.sp) })
}

@Composable
internal fun SummaryTile(label: String, value: String, accent: Color, valueColor: Color, modifier: Modifier) {
    // The tile's background is the accent colour at 8% alpha, clipped to rounded corners before it
    // is painted.
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(accent.copy(alpha = 0.08f)).padding(8.dp)) {
        Text(label, fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = valueColor)
    }
}

@Composable
internal fun PlainButton(text: String, color: Color, onClick: () -> Unit, fontSize: TextUnit, icon: ImageVector) {
    // Clipping comes before clickable, so the ripple stays inside the rounded shape.
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(12.dp), tint = color)
        Spacer(Modifier.width(3.dp))
        Text(text, color = color, fontSize = fontSize)
    }
}

@Composable
internal fun VoucherStatusText(text: String, color: Color) {
    Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium)
}

/**
 * The match ignores case. Only CANCELLED gets a translated label; any other status is shown
 * exactly as received.
 */
internal fun stateLabel(status: String): String = when (status.uppercase()) {
    "CANCELLED" -> "لغوشده"
    else -> status
}

/**
 * CANCELLED in any case gets SkyAcc; every other status is gray.
 */
internal fun stateColor(status: String): Color = if (status.uppercase() == "CANCELLED") SkyAcc else Color.Gray

/** Opens the redeem dialog for [voucher] (null: the code form) at [merchant] (null: pick one). */
internal fun openRedeem(
    redeemVoucher: MutableState<Voucher?>,
    redeemMerchant: MutableState<AcceptedMerchant?>,
    redeemOpen: MutableState<Boolean>,
    voucher: Voucher?,
    merchant: AcceptedMerchant?,
) {
    // The voucher and merchant are written before redeemOpen flips, so the dialog reads both on
    // its first composition.
    redeemVoucher.value = voucher
    redeemMerchant.value = merchant
    redeemOpen.value = true
}

@Composable
internal fun CouponInstructionsCard() {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)) {
        Row(Modifier.padding(10.dp)) {
            Icon(Icons.Filled.Info, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
            Text("کوپن را نزد یکی از پذیرندگان آن استفاده کنید؛ مبلغ کوپن به حساب پذیرنده واریز می\u200cشود.", fontSize = 10.sp)
        }
    }
}

@Composable
internal fun VoucherSummary(voucher: Voucher?) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        // A null voucher shows only the generic title; the value, code and category lines need a
        // voucher.
        Text(voucher?.title ?: "کوپن", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (voucher != null) {
            Text("${Fmt.toman(voucher.value)} تومان · ${voucher.code}", fontSize = 12.sp)
            voucher.categoryName?.let { Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** The voucher's accepted merchants; a tap picks one and moves on to the confirm step. */
@Composable
internal fun MerchantList(
    merchants: List<AcceptedMerchant>,
    merchant: MutableState<MerchantPick?>,
    merchantCode: MutableState<String>,
    lookupError: MutableState<String?>,
    step: MutableState<String>,
) {
    LazyColumn {
        // Items are indexed by position, so the list is read from merchants on every
        // recomposition.
        items(merchants.size) { i ->
            val m = merchants[i]
            Row(
                Modifier.fillMaxWidth().clickable {
                    // These writes replace the pick and its code together and clear any earlier
                    // lookup error. Setting step to "confirm" then moves the flow past the picker.
                    merchant.value = m.toPick()
                    merchantCode.value = m.merchantCode.orEmpty()
                    lookupError.value = null
                    step.value = "confirm"
                }.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Storefront, null, Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text(m.storeName.orEmpty(), Modifier.weight(1f), fontSize = 12.sp)
                Text(m.categoryName.orEmpty(), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * A missing name or code becomes an empty string, and hours are always null because the
 * accepted-merchant data carries none here.
 */
internal fun AcceptedMerchant.toPick() =
    MerchantPick(storeName.orEmpty(), merchantCode.orEmpty(), categoryName, storeAddress, storePhone, null)

@Composable
internal fun MerchantCodeField(merchantCode: MutableState<String>) = CodeField(merchantCode, "KRNL…")

@Composable
internal fun CouponCodeField(code: MutableState<String>) = CodeField(code, "ABCD1234")

/** A code typed in any digits and case: Latin digits, upper case, at most 32 characters. */
@Composable
private fun CodeField(code: MutableState<String>, placeholder: String) {
    OutlinedTextField(
        value = code.value,
        onValueChange = { code.value = Fmt.en(it).trim().uppercase().take(32) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        singleLine = true,
    )
}

@Composable
internal fun MerchantLookupStatus(busy: Boolean, lookupError: String?, hint: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Busy wins over an error, and an error wins over the idle search icon.
        when {
            busy -> CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 2.dp)
            lookupError != null -> Icon(Icons.Filled.Warning, null, Modifier.size(13.dp), tint = MaterialTheme.colorScheme.error)
            else -> Icon(Icons.Filled.Search, null, Modifier.size(13.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(6.dp))
        // An error replaces the hint text and turns it the error colour.
        Text(
            lookupError ?: hint, fontSize = 10.sp,
            color = if (lookupError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun MerchantInfoCard(m: MerchantPick) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = EmeraldAcc.copy(alpha = 0.06f)) {
        Column(Modifier.padding(10.dp)) {
            Text(m.name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(m.code, fontSize = 11.sp)
            // Null category, address or phone lines are skipped, not drawn empty.
            listOfNotNull(m.category, m.address, m.phone).forEach { Text(it, fontSize = 10.sp) }
            // Each hours entry prints either the closed label or its open and close times. A null
            // list draws nothing.
            m.hours?.forEach { h -> Text(if (h.isClosed) "تعطیل" else "${h.openTime} – ${h.closeTime}", fontSize = 10.sp) }
        }
    }
}

@Composable
internal fun AchievementWarning() {
    Row(Modifier.padding(10.dp)) {
        Icon(Icons.Filled.Warning, null, Modifier.size(14.dp), tint = SignAmber)
        Spacer(Modifier.width(6.dp))
        Text("کوپن فقط یک بار قابل استفاده است و پس از تأیید برگشت\u200cپذیر نیست.", fontSize = 11.sp, color = SignAmber)
    }
}

@Composable
internal fun ReportMerchantButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Icon(Icons.Filled.Flag, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(4.dp))
        Text("گزارش این پذیرنده", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
    }
}

/** The achievement path needs a chosen merchant before the presence question. */
internal fun tryStartAchievement(merchant: MutableState<MerchantPick?>, context: Context, presenceOpen: MutableState<Boolean>) {
    // Without a chosen merchant the user gets a toast and the presence question stays closed.
    if (merchant.value == null) {
        Toast.makeText(context, "ابتدا پذیرنده را انتخاب کنید", Toast.LENGTH_SHORT).show()
        return
    }
    presenceOpen.value = true
}

/** The code path needs a valid coupon code, a merchant code and an amount before the presence question. */
internal fun tryStartLegacy(codeValid: Boolean, amountValid: Boolean, context: Context, merchantCode: MutableState<String>, presenceOpen: MutableState<Boolean>) {
    // The checks run in order and only the first failure is reported. For example, a bad coupon
    // code together with a blank merchant code shows just the coupon-code message.
    val problem = when {
        !codeValid -> "کد کوپن نامعتبر است"
        merchantCode.value.isBlank() -> "کد پذیرنده را وارد کنید"
        !amountValid -> "مبلغ کوپن را وارد کنید"
        else -> null
    }
    if (problem != null) Toast.makeText(context, problem, Toast.LENGTH_SHORT).show() else presenceOpen.value = true
}

/** `GET public/merchant/{code}` without a session; a failed connection is Silent. */
internal suspend fun lookupMerchant(code: String): MerchantLookup = withContext(Dispatchers.IO) {
    // Any exception ends as Silent: network errors, and also a body that does not decode. This
    // includes a missing body, which becomes "" and fails to parse.
    try {
        // The code is URL-encoded with Uri.encode, so spaces or slashes in it cannot change the
        // path.
        val req = Request.Builder().url(ServerConfig.baseUrl() + "/api/v1/public/merchant/" + Uri.encode(code)).build()
        // use closes the response whatever happens inside the block.
        ServiceLocator.plainClient.newCall(req).execute().use { r ->
            val env = ServiceLocator.json.decodeFromString(PublicMerchantEnvelopeDto.serializer(), r.body?.string().orEmpty())
            val m = env.data
            // Found needs both success and data. Otherwise NotFound carries the server's message,
            // which may be null.
            if (env.success && m != null) MerchantLookup.Found(m) else MerchantLookup.NotFound(env.error?.message)
        }
    } catch (_: Exception) {
        MerchantLookup.Silent
    }
}

/**
 * A missing code in the answer falls back to the text the user typed. Null entries in the hours
 * list are dropped.
 */
internal fun PublicMerchantDto.toPick(typed: String) =
    MerchantPick(name, code ?: typed, category, address, phone, storeHours?.filterNotNull())
