/*
 * Renders the wallet's coupon panel from values the caller has already computed: the voucher list,
 * a filtered list, per-status counts, the active total and the soonest expiry. The sort choice,
 * status filter and search text are caller-owned MutableState objects. Tapping a chip or typing
 * writes back into them, and the caller is left to pass in a new filtered list and new counts. The
 * composable never sorts or filters vouchers itself. The redeem dialog opens through openRedeem,
 * which receives the three redeem states plus an optional voucher.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.AcceptedMerchant
import ir.ixleza.wallet.data.Voucher
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.ErrorBanner
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/* === Coupons section content === */
@Composable
internal fun CouponsSectionContent(
    error: String?,
    vouchers: List<Voucher>,
    loading: Boolean,
    filtered: List<Voucher>,
    onReload: () -> Unit,
    sortState: MutableState<String>,
    counts: Map<String, Int>,
    statusFilterState: MutableState<String>,
    activeValue: Long,
    soonestExpiryIso: String?,
    queryState: MutableState<String>,
    redeemVoucher: MutableState<Voucher?>,
    redeemMerchant: MutableState<AcceptedMerchant?>,
    redeemOpen: MutableState<Boolean>,
) {
    // Property delegation makes each assignment below write straight into the caller's
    // MutableState. Every reader of that state, including whatever builds filtered and counts,
    // sees the new value on its next recomposition.
    var sort by sortState
    var statusFilter by statusFilterState
    var query by queryState

    Column {
        // A thin 3dp strip drawn above the padded content. Its horizontal gradient fades out to
        // transparent at the far end.
        Box(
            Modifier.fillMaxWidth().height(3.dp).background(
                Brush.horizontalGradient(
                    listOf(Color(0x9910B981), Color(0x6614B8A6), androidx.compose.ui.graphics.Color.Transparent),
                )
            )
        )
        Column(Modifier.padding(16.dp)) {
            // Header — Redeem icon 20dp · "کوپن\u200Cهای من" 15sp Bold
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Redeem, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("کوپن\u200Cهای من", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // The error banner appears on top of whatever content follows rather than replacing
            // it, so a stale list stays visible. The retry button only calls onReload; clearing
            // error is left to the caller.
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Column { ErrorBanner(error); TextButton(onClick = onReload) { Text("تلاش دوباره") } }
            }
            // Three mutually exclusive bodies follow: the full list UI when any vouchers exist, a
            // spinner when none exist and loading is true, and an empty-state message otherwise.
            if (vouchers.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // Sort chips (horizontal scrollable row)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each sort chip only stores a key string ("newest", "highest", "lowest",
                    // "expiry") in sortState. Any ordering of filtered has to come from code that
                    // reads that key.
                    SortChip("جدیدترین", sort == "newest") { sort = "newest" }
                    SortChip("بیشترین مبلغ", sort == "highest") { sort = "highest" }
                    SortChip("کمترین مبلغ", sort == "lowest") { sort = "lowest" }
                    SortChip("نزدیک به انقضا", sort == "expiry") { sort = "expiry" }
                }
                Spacer(Modifier.height(8.dp))
                // Quick-filter chips with counts
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The counts map is read by fixed keys: "all" plus the upper-case status
                    // names. A missing key shows as 0 rather than failing. The same strings are
                    // stored in statusFilter and matched again by the empty-filter message further
                    // down.
                    CountChip("همه", counts["all"] ?: 0, statusFilter == "all") { statusFilter = "all" }
                    CountChip("فعال", counts["ACTIVE"] ?: 0, statusFilter == "ACTIVE") { statusFilter = "ACTIVE" }
                    CountChip("استفاده\u200Cشده", counts["USED"] ?: 0, statusFilter == "USED") { statusFilter = "USED" }
                    CountChip("منقضی", counts["EXPIRED"] ?: 0, statusFilter == "EXPIRED") { statusFilter = "EXPIRED" }
                }
                Spacer(Modifier.height(12.dp))
                // Summary tiles
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // activeValue is turned into a decimal string before formatting, because
                    // Fmt.toman receives a string here, just as it receives the voucher amount
                    // further down.
                    SummaryTile("ارزش فعال (تومان)", Fmt.toman(activeValue.toString()), EmeraldAcc, Color(0xFF047857), Modifier.weight(1f))
                    // This tile reuses counts["ACTIVE"], so it always matches the number on the
                    // ACTIVE filter chip.
                    SummaryTile("کوپن فعال", Fmt.fa(counts["ACTIVE"] ?: 0), VioletAcc, Color(0xFF6D28D9), Modifier.weight(1f))
                    // When no soonest expiry is supplied (null), the tile shows a dash instead of
                    // calling Fmt.timeAgo.
                    SummaryTile(
                        "نزدیک\u200Cترین انقضا",
                        soonestExpiryIso?.let { Fmt.timeAgo(it) } ?: "—",
                        Color(0xFFD97706), Color(0xFFB45309),
                        Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Typing updates queryState on every keystroke. The list only narrows once the
                // caller supplies a new filtered list.
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    placeholder = { Text("جست\u200Cوجوی کد کوپن یا پیام هدیه") },
                    leadingIcon = {
                        Icon(ir.ixleza.wallet.ui.Ic.Search, contentDescription = null, modifier = Modifier.size(14.dp))
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(11.dp),
                )
                Spacer(Modifier.height(12.dp))
                if (loading && vouchers.isEmpty()) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp)
                    }
                } else {
                    // Cap coupon list at 420dp of vertical scroll.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // LazyColumn keys must be unique among items. A voucher with a blank id
                        // falls back to its code, so two blank-id vouchers that share a code would
                        // produce a duplicate key.
                        items(
                            count = filtered.size,
                            key = { i -> filtered[i].id.ifBlank { filtered[i].code } },
                        ) { idx ->
                            val v = filtered[idx]
                            // The timestamp is remembered per item. It is taken once when the item
                            // first enters composition and reused on later recompositions. Expiry
                            // and day counts for that row are measured against this fixed moment,
                            // not the live clock.
                            val nowMillis = remember { Clock.System.now().toEpochMilliseconds() }
                            // If gift_message is null, the row falls back to a label picked by
                            // sent_by. Only the exact value "me" selects the first label; any
                            // other value, including null, selects the second.
                            val note = v.gift_message
                                ?: (if (v.sent_by == "me") "هدیه به یک نفر" else "هدیه دریافتی")
                                // Each row is a rounded surface card. clip comes before background
                                // so the fill follows the 12dp corners, and border draws the
                                // outline on the same shape.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(MaterialTheme.colorScheme.surface)
                                        .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                ) {
                                    // Status is upper-cased once so the checks below match
                                    // regardless of the server's casing. The original v.status is
                                    // still what stateLabel and stateColor receive.
                                    val statusUpper = v.status.uppercase()
                                    // A voucher counts as received if it has a carrier or was sent
                                    // by someone else. This flag picks the row icon and tint and
                                    // also blocks the action buttons.
                                    val isReceived = v.is_carrier || v.sent_by == "other"
                                    // An ACTIVE voucher whose expiry_date fails to parse gets 0
                                    // ms. Zero is below any current epoch time, so such a voucher
                                    // is treated as expired. An ACTIVE voucher with a null
                                    // expiry_date is never expired here.
                                    val isExpired = statusUpper == "EXPIRED" ||
                                        (statusUpper == "ACTIVE" && v.expiry_date != null &&
                                            (runCatching { Instant.parse(v.expiry_date) }.getOrNull()?.toEpochMilliseconds() ?: 0L) < nowMillis)
                                    val isUsed = statusUpper == "USED"
                                    // The first name is pulled from carrier_info parsed as JSON,
                                    // with null treated as "{}". It ends up null when the key is
                                    // absent, when its value is JSON null, or when anything
                                    // throws. Throwing cases include malformed text, a non-object
                                    // root, or a non-primitive firstName, since jsonPrimitive
                                    // fails on those.
                                    val carrierFirstName = runCatching {
                                        JSON_INGEST.parseToJsonElement(v.carrier_info ?: "{}")
                                            .jsonObject["firstName"]?.let { it.jsonPrimitive.contentOrNull }
                                    }.getOrNull()
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        // A received voucher gets the download glyph in the sky
                                        // accent; every other voucher gets the upload glyph in the
                                        // emerald accent.
                                        Icon(
                                            if (isReceived) ir.ixleza.wallet.ui.Ic.Download else ir.ixleza.wallet.ui.Ic.Upload,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = if (isReceived) SkyAcc else EmeraldAcc,
                                        )
                                    Spacer(Modifier.width(10.dp))
                                        // weight(1f) gives the text column all the width left over
                                        // after the icon and the amount column. That lets the note
                                        // ellipsize after two lines instead of pushing the amount
                                        // off the row.
                                        Column(Modifier.weight(1f)) {
                                            Text(
                                                note,
                                                fontSize = 13.sp, maxLines = 2,
                                                overflow = TextOverflow.Ellipsis,
                                                color = MaterialTheme.colorScheme.onSurface,
                                            )
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // The code is split into groups of four characters
                                                // for readability. For example, "ABCD1234EF" becomes
                                                // "ABCD 1234 EF"; the last group can be shorter than
                                                // four.
                                                Text(v.code.chunked(4).joinToString(" "), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                                // The "from" label appears only when a carrier first
                                                // name was actually extracted.
                                                if (carrierFirstName != null) {
                                                    Spacer(Modifier.width(6.dp))
                                                    Text(
                                                        "از $carrierFirstName",
                                                        fontSize = 11.sp,
                                                        color = SkyAcc,
                                                    )
                                                }
                                            }
                                        }
                                        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Text(
                                                "${Fmt.toman(v.amount)} تومان",
                                                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                            )
                                            // Whole days left are computed with Long division,
                                            // which truncates toward zero. An expiry 36 hours
                                            // ahead gives 129,600,000 / 86,400,000 = 1 day. A null
                                            // expiry_date gives null, so the status line shows no
                                            // day count.
                                            val days = v.expiry_date?.let { iso ->
                                                val ms = runCatching { Instant.parse(iso) }.getOrNull()?.toEpochMilliseconds() ?: 0L
                                                ((ms - nowMillis) / 86_400_000L)
                                            }
                                            // Actions shown only for unexpired active vouchers the user owns (not carrier).
                                            val canUseInAccount =
                                                statusUpper == "ACTIVE" && !isReceived && !isExpired
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                            ) {
                                                if (canUseInAccount) {
                                                    PlainButton("ارسال مجدد", EmeraldAcc, { }, fontSize = 11.sp, icon = ir.ixleza.wallet.ui.Ic.RefreshCw)
                                                    // Opens the redeem dialog with this voucher
                                                    // preselected and no merchant. Compare the bottom
                                                    // button, which passes null for both.
                                                    PlainButton("استفاده در حساب", EmeraldAcc, { openRedeem(redeemVoucher, redeemMerchant, redeemOpen, v, null) }, fontSize = 11.sp, icon = ir.ixleza.wallet.ui.Ic.Sparkles)
                                                }
                                            }
                                            // An ACTIVE voucher past its expiry falls through to
                                            // isExpired and is labelled expired, with no day count.
                                            VoucherStatusText(
                                                when {
                                                    // The first matching branch wins. A live ACTIVE
                                                    // voucher shows the day suffix only when days is
                                                    // non-null. A status outside the four listed cases,
                                                    // such as CANCELLED, is labelled through stateLabel.
                                                    statusUpper == "ACTIVE" && !isExpired -> "فعال${days?.let { " · $it روز باقی" } ?: ""}"
                                                    statusUpper == "USED" -> "استفاده\u200Cشده"
                                                    statusUpper == "EXPIRED" -> "منقضی"
                                                    isExpired -> "منقضی"
                                                    else -> stateLabel(v.status)
                                                },
                                                color = when {
                                                    // The colour checks run in a different order from
                                                    // the label checks. A USED voucher is coloured by
                                                    // isUsed first, and an EXPIRED-status voucher
                                                    // reaches the rose branch because isExpired includes
                                                    // that status.
                                                    isUsed -> Color(0xFF6D28D9)
                                                    isExpired -> RoseAcc
                                                    statusUpper == "ACTIVE" -> EmeraldAcc
                                                    // CANCELLED gets the sky accent here, even though
                                                    // its label comes from stateLabel; any other unknown
                                                    // status is coloured through stateColor.
                                                    statusUpper == "CANCELLED" -> SkyAcc
                                                    else -> stateColor(v.status)
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        // This branch runs when vouchers exist but the caller's filter or search
                        // leaves none. Its fixed key "empty-filter" cannot clash with voucher
                        // keys, because no voucher items are emitted in this case.
                        if (filtered.isEmpty()) {
                            item(key = "empty-filter") {
                                // The message is chosen by the current status filter. Any value
                                // without its own case, including "all", gets the generic
                                // not-found text.
                                val msg = when (statusFilter) {
                                    "ACTIVE" -> "کوپن فعالی ندارید"
                                    "USED" -> "کوپن استفاده\u200Cشده ندارید"
                                    "EXPIRED" -> "کوپن منقضی نیست"
                                    "CANCELLED" -> "کوپن لغوشده ندارید"
                                    else -> "کوپنی در این فیلتر یافت نشد"
                                }
                                Text(msg, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                                )
                            }
                        }
                    }
                }
            } else if (loading) {
                // The spinner only appears while nothing has loaded yet. Once vouchers exist, a
                // reload keeps showing the list instead.
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp) }
            } else {
                // Empty state — small gift icon centered + main message + subtitle
                Spacer(Modifier.height(12.dp))
                // The empty state appears when there are no vouchers, no load in progress and,
                // possibly, an error banner above it.
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // RoundedCornerShape(50) is a 50 percent corner radius, which turns the 48dp
                    // box into a circle behind the icon.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(50))
                            .background(EmeraldAcc.copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Redeem, contentDescription = null, modifier = Modifier.size(24.dp), tint = EmeraldAcc.copy(alpha = 0.7f))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("شما کوپنی ندارید", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text("کوپن\u200Cها از طریق معرفی دوستان به\u200Cدست می\u200Cآیند",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The elements from here on render after all three body branches, so the redeem button
            // and the instructions card appear even with an error, while loading, or when the list
            // is empty.
            Spacer(Modifier.height(14.dp))
            // Opens the redeem dialog with no preselected voucher or merchant.
            GradientButton(
                text = "استفاده از کد کوپن",
                onClick = {
                    openRedeem(redeemVoucher, redeemMerchant, redeemOpen, null, null)
                },
                icon = Icons.Filled.Redeem,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // The instructions card is the last child of the padded column and takes no parameters
            // from this screen's state.
            CouponInstructionsCard()
        }
    }
}
