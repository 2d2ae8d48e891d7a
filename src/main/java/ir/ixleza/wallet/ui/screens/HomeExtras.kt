/*
 * Extra Home sections: action buttons that open the deposit, family and invite dialogs, a rotating
 * ad carousel, and the coupons and achievements section. Each dialog keeps its state in remember
 * blocks that exist only while the dialog's key is set in HomeExtrasActions, and hands those
 * holders to a content builder. Data is loaded by callApi inside LaunchedEffect when a section
 * first composes, and a failure leaves the state at its empty starting value. EngagementSection
 * owns the voucher state that reloadEngagement fills; sort, status filter and search are derived
 * from it on every recomposition.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ir.ixleza.wallet.data.AcceptedMerchant
import ir.ixleza.wallet.data.Achievement
import ir.ixleza.wallet.data.AdsData
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.FamilyWorkspaceData
import ir.ixleza.wallet.data.ServedAd
import ir.ixleza.wallet.data.ServerConfig
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Voucher
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.ixlezaGradient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Home's top-up, family top-up and invite buttons; each opens its dialog. */
@Composable
internal fun HomeExtrasActions(inviteCode: String?) {
    // Which dialog is shown, by key. Null shows none, so only one dialog can be open at a time.
    var open by remember { mutableStateOf<String?>(null) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ExtraButton("افزایش اعتبار", Icons.Filled.AddCard, Modifier.weight(1f)) { open = "deposit" }
        ExtraButton("واریز خانواده", Icons.Filled.Favorite, Modifier.weight(1f)) { open = "family" }
        ExtraButton("دعوت دوستان", Icons.Filled.PersonAdd, Modifier.weight(1f)) { open = "invite" }
    }
    // Every dialog closes by resetting the key, which also drops that dialog's remembered state.
    val close = { open = null }
    // The when has no else branch, so an unknown key draws nothing.
    when (open) {
        "deposit" -> DepositDialog(close)
        "family" -> FamilyDialog(close)
        "invite" -> InviteDialog(inviteCode, close)
    }
}

@Composable
private fun ExtraButton(text: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier) {
        Icon(icon, null, Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, fontSize = 11.sp, maxLines = 1)
    }
}

/** The dialog's scope, resuming on the main thread: the submissions answer with a Toast. */
@Composable
private fun mainScope(): CoroutineScope {
    // Built from the composition's scope, the new scope shares its Job. Its coroutines are
    // cancelled when the dialog leaves composition, but they resume on Dispatchers.Main.
    val scope = rememberCoroutineScope()
    return remember(scope) { CoroutineScope(scope.coroutineContext + Dispatchers.Main) }
}

@Composable
private fun HomeDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The Dialog calls onDismiss on a back press or a tap outside; the Surface gives the content
    // rounded corners.
    Dialog(onDismissRequest = onDismiss) { Surface(shape = RoundedCornerShape(20.dp), content = content) }
}

@Composable
private fun DepositDialog(onDismiss: () -> Unit) {
    val raw = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = mainScope()
    // The content builder is created once per opening and reads the state holders passed here on
    // each recomposition.
    val content = remember { DepositDialogContent(raw, busy, err, onDismiss, context, scope) }
    HomeDialog(onDismiss) { content() }
}

/** The family top-up: the workspace (saved members, min and max) loads when the dialog opens. */
@Composable
private fun FamilyDialog(onDismiss: () -> Unit) {
    val workspace = remember { mutableStateOf<FamilyWorkspaceData?>(null) }
    val busy = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val amountRaw = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = mainScope()
    // The workspace loads once per opening. On failure it stays null.
    LaunchedEffect(Unit) {
        val r = callApi { ServiceLocator.api.familyWorkspace() }
        if (r is ApiOutcome.Ok) workspace.value = r.data
    }
    // Like the deposit dialog, the content is built once over this dialog's state holders.
    val content = remember { FamilyDialogContent(workspace, busy, phone, err, amountRaw, note, onDismiss, scope, context) }
    HomeDialog(onDismiss) { content() }
}

/** The invite dialog: the user's code from `auth/me`, the link on the server and `GET invite/count`. */
@Composable
private fun InviteDialog(code: String?, onDismiss: () -> Unit) {
    val count = remember { mutableStateOf<Int?>(null) }
    val codeCopied = remember { mutableStateOf(false) }
    val linkCopied = remember { mutableStateOf(false) }
    // The invite count stays null until the call succeeds, and stays null if it fails.
    LaunchedEffect(Unit) {
        val r = callApi { ServiceLocator.api.inviteCount() }
        if (r is ApiOutcome.Ok) count.value = r.data.count
    }
    // With no invite code the link is an empty string; with a code it is the server base URL plus
    // "/i/" and the code.
    val link = code?.let { ServerConfig.baseUrl() + "/i/" + it }.orEmpty()
    HomeDialog(onDismiss) {
        // The last text argument is the share message, built from the same code and link.
        InviteDialogContent(
            code, link, onDismiss, LocalClipboardManager.current, LocalContext.current, codeCopied, count,
            "به کارنیلا بپیوندید! کد دعوت من: ${code.orEmpty()}\n$link", linkCopied,
        )
    }
}

@Composable
internal fun InviteCode(code: String) {
    Text(code, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
}

/** The invite link; a tap copies it. */
@Composable
internal fun InviteLinkPreview(link: String, modifier: Modifier) {
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    Row(
        modifier.clickable {
            // The link goes to the clipboard as an AnnotatedString, and a toast confirms the copy.
            clipboard.setText(AnnotatedString(link))
            Toast.makeText(ctx, "لینک دعوت کپی شد", Toast.LENGTH_SHORT).show()
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.ContentCopy, null, Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text(link, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

/**
 * Keyed by ServedAd.gradientKey. A key missing from this map falls back to the brand gradient in
 * AdsCarousel.
 */
private val adGradients = mapOf(
    "emerald" to listOf(Color(0xFF059669), Color(0xFF0D9488)),
    "violet" to listOf(Color(0xFF7C3AED), Color(0xFF4F46E5)),
    "sky" to listOf(Color(0xFF0284C7), Color(0xFF0EA5E9)),
    "rose" to listOf(Color(0xFFE11D48), Color(0xFFF43F5E)),
)

/** `GET ads`: one ad at a time, rotating every rotationMs; a merchant ad's button opens pay for its code. */
@Composable
internal fun AdsCarousel(onPayMerchant: (String) -> Unit) {
    // Ads start as null, and index is the position of the ad on screen.
    var ads by remember { mutableStateOf<AdsData?>(null) }
    var index by remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        val r = callApi { fetchAds() }
        if (r is ApiOutcome.Ok) ads = r.data
    }
    // Disabled ads, a failed load and an empty list all reduce to no items, and the carousel draws
    // nothing.
    val items = ads?.takeIf { it.enabled }?.items.orEmpty()
    if (items.isEmpty()) return
    // Keying on index restarts the effect after every step, so each ad gets a full delay. It wraps
    // around: with 3 items, index 2 becomes 0.
    LaunchedEffect(items, index) {
        // A missing rotationMs falls back to 7000 ms.
        delay(ads?.rotationMs?.toLong() ?: 7000L)
        index = (index + 1) % items.size
    }
    // The modulo also guards against the list shrinking after index has moved past its new end.
    val ad: ServedAd = items[index % items.size]
    val gradient = adGradients[ad.gradientKey]
    val bg = if (gradient != null) Modifier.background(Brush.linearGradient(gradient)) else Modifier.ixlezaGradient()
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).then(bg).padding(14.dp)) {
        Column {
            Text(ad.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            ad.subtitle?.let { Text(it, color = Color(0xCCFFFFFF), fontSize = 11.sp) }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ad.merchant?.let { MerchantCodeText(it)() }
                Spacer(Modifier.weight(1f))
                // A merchant code takes precedence over href. Opening href is wrapped in
                // runCatching, so a link no app can handle does not crash the screen.
                Button(onClick = {
                    val code = ad.merchant?.code
                    if (code != null) onPayMerchant(code)
                    else ad.href?.let { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
                }) { Text(ad.cta ?: "مشاهده", fontSize = 12.sp) }
            }
        }
    }
}

/** Coupons (`GET vouchers`: sort, filter, search, redeem) and achievements (`GET achievements`, claim). */
@Composable
internal fun EngagementSection() {
    // vouchersLoading starts true, so the coupons card shows loading before the first reload has
    // run.
    val vouchers = remember { mutableStateOf<List<Voucher>>(emptyList()) }
    val vouchersError = remember { mutableStateOf<String?>(null) }
    val vouchersLoading = remember { mutableStateOf(true) }
    val achievements = remember { mutableStateOf<List<Achievement>>(emptyList()) }
    // Id of the achievement being claimed; its card shows a spinner and ignores taps.
    val claimingId = remember { mutableStateOf<String?>(null) }
    val sort = remember { mutableStateOf("newest") }
    val statusFilter = remember { mutableStateOf("all") }
    val query = remember { mutableStateOf("") }
    val redeemVoucher = remember { mutableStateOf<Voucher?>(null) }
    val redeemMerchant = remember { mutableStateOf<AcceptedMerchant?>(null) }
    val redeemOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The lambda ends with Unit, so it fits a () -> Unit callback instead of returning the Job.
    val reload = { scope.launch { reloadEngagement(vouchers, vouchersError, vouchersLoading, achievements) }; Unit }
    // The first load runs once on entry; later reloads go through reload.
    LaunchedEffect(Unit) { reloadEngagement(vouchers, vouchersError, vouchersLoading, achievements) }

    val all = vouchers.value
    // Counts are keyed by upper-case status, plus "all". For example, statuses active, ACTIVE and
    // used give all=3, ACTIVE=2 and USED=1. Since statuses are compared upper-cased, filter keys
    // other than "all" must be upper case.
    val counts = mapOf("all" to all.size) + all.groupingBy { it.status.uppercase() }.eachCount()
    val q = query.value.trim()
    // Search ignores case and matches the code or the gift message.
    val filtered = all
        .filter { statusFilter.value == "all" || it.status.uppercase() == statusFilter.value }
        .filter { q.isEmpty() || it.code.contains(q, true) || it.gift_message?.contains(q, true) == true }
        .let { l ->
            when (sort.value) {
                "highest" -> l.sortedByDescending { it.value.toLongOrNull() ?: 0L }
                "lowest" -> l.sortedBy { it.value.toLongOrNull() ?: 0L }
                "expiry" -> l.sortedBy { it.expiresAt ?: "~" }
                else -> l.sortedByDescending { it.createdAt.orEmpty() }
            }
        }
    // Only ACTIVE vouchers feed the total and the earliest expiry; that expiry is the smallest
    // string, or null when none has one.
    val active = all.filter { it.status.uppercase() == "ACTIVE" }
    Card(Modifier.fillMaxWidth()) {
        CouponsSectionContent(
            vouchersError.value, all, vouchersLoading.value, filtered, reload, sort, counts, statusFilter,
            active.sumOf { it.value.toLongOrNull() ?: 0L }, active.mapNotNull { it.expiresAt }.minOrNull(), query,
            redeemVoucher, redeemMerchant, redeemOpen,
        )
    }
    // The whole achievements block is hidden while the list is empty.
    if (achievements.value.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Text("دستاوردها", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        achievements.value.forEach { a ->
            Spacer(Modifier.height(8.dp))
            AchievementCard(a, claimingId.value == a.id) {
                scope.launch { claimAndReloadAchievement(a, claimingId, ctx, vouchers, vouchersError, vouchersLoading, achievements) }
            }
        }
    }
    if (redeemOpen.value) {
        // A successful redeem closes the dialog and reloads vouchers and achievements.
        RedeemDialog(
            redeemVoucher.value, redeemMerchant.value,
            onDismiss = { redeemOpen.value = false },
            onRedeemed = { redeemOpen.value = false; reload() },
        )
    }
}

@Composable
private fun AchievementCard(a: Achievement, claiming: Boolean, onClaim: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(a.title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            a.subtitle?.let { Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { if (a.threshold > 0) a.progress.toFloat() / a.threshold else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${Fmt.fa(a.progress)} از ${Fmt.fa(a.threshold)}", Modifier.weight(1f), fontSize = 11.sp)
                a.amountToman?.let { Text("جایزه ${Fmt.group(it)} تومان", fontSize = 11.sp) }
            }
            // COMPLETED shows the claim button, and CLAIMED shows the result with the coupon code
            // when there is one. Any other status shows neither.
            when (a.status) {
                "COMPLETED" -> GradientButton("دریافت جایزه", onClick = onClaim, modifier = Modifier.fillMaxWidth(), enabled = !claiming, loading = claiming)
                "CLAIMED" -> Text("دریافت شد" + (a.couponCode?.let { " · $it" } ?: ""), fontSize = 11.sp, color = EmeraldAcc)
            }
        }
    }
}
