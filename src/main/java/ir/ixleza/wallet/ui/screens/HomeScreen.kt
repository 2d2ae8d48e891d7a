/*
 * The Home screen draws everything in one vertically scrolling column: the bank card, the pay and
 * support actions, the extras, ads, recent transactions and the engagement section. One
 * LaunchedEffect keyed on walletPulse loads the wallet, the profile and the transactions in that
 * order. Each result is written only on success, so a failed reload keeps what was shown before.
 * The wallet is also published to LiveWallet. Navigation happens only through the callbacks; this
 * screen keeps no route state of its own.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.LiveWallet
import ir.ixleza.wallet.data.MeUser
import ir.ixleza.wallet.data.TxnListData
import ir.ixleza.wallet.data.WalletInfo
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.components.BankCard
import ir.ixleza.wallet.ui.components.EmptyState
import ir.ixleza.wallet.ui.components.ErrorBanner
import ir.ixleza.wallet.ui.components.errorText
import ir.ixleza.wallet.ui.components.TxnRow

/** How many of the loaded transactions Home lists; the rest are behind "view all". */
private const val RECENT_ROWS = 5

/**
 * Home: the bank card with the balance, quick pay, receipt inquiry and support, and the latest
 * transactions.
 *
 * Each new [walletPulse] value reloads the wallet and the transactions; `auth/me` is asked only
 * until it has answered. [onPay] gets a blank destination, which opens the scanner.
 */
@Composable
fun HomeScreen(
    onPay: (String, Long?) -> Unit,
    onAllTransactions: () -> Unit,
    onTransaction: (String) -> Unit,
    onVerifyKyc: (String, String?) -> Unit,
    onSupport: () -> Unit,
    walletPulse: Int,
) {
    // These remembered values survive pulses. Only loading and error are reset on every run.
    var wallet by remember { mutableStateOf<WalletInfo?>(null) }
    var me by remember { mutableStateOf<MeUser?>(null) }
    var txns by remember { mutableStateOf<TxnListData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // A new walletPulse cancels a run still in progress and starts a fresh one.
    LaunchedEffect(walletPulse) {
        loading = true
        val w = callApi { fetchWallet() }
        if (w is ApiOutcome.Ok) {
            wallet = w.data
            // An unparseable balance is published as null, as WalletStatusService does.
            LiveWallet.set(w.data.balance.toLongOrNull(), w.data.cardNumber)
        }
        // Once me is set, m is null and drops out of the error check below.
        val m = if (me == null) callApi { fetchMe() } else null
        if (m is ApiOutcome.Ok) me = m.data.user
        val t = callApi { fetchTransactions() }
        if (t is ApiOutcome.Ok) txns = t.data
        // The first failure is shown; a later successful pulse clears the banner.
        error = listOfNotNull(w, m, t).firstNotNullOfOrNull(::errorText)
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        // Until the calls answer, the card shows its placeholders; a tap on the number copies it.
        BankCard(
            balance = wallet?.balance,
            cardNumber = wallet?.cardNumber,
            holderName = me?.fullName.orEmpty(),
            memberSince = me?.createdAt,
        )
        if (loading) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            ErrorBanner(error)
        }

        Spacer(Modifier.height(14.dp))
        // Pay always starts with no amount.
        GradientButton("پرداخت", onClick = { onPay("", null) }, modifier = Modifier.fillMaxWidth(), icon = Icons.Filled.QrCodeScanner)
        Spacer(Modifier.height(10.dp))
        // The list carries no signature, so the inquiry opens with the latest reference and no sig.
        val latestRef = txns?.transactions?.firstOrNull()?.reference
        // When there is no reference the inquiry button is left out, and the support button's
        // weight makes it fill the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!latestRef.isNullOrBlank()) {
                OutlinedButton(onClick = { onVerifyKyc(latestRef, null) }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Verified, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("استعلام رسید", fontSize = 12.sp)
                }
            }
            OutlinedButton(onClick = onSupport, modifier = Modifier.weight(1f)) {
                Icon(Icons.Filled.SupportAgent, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("پشتیبانی", fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        HomeExtrasActions(me?.inviteCode)
        Spacer(Modifier.height(14.dp))
        // A merchant ad opens pay for its code.
        AdsCarousel { code -> onPay(code, null) }

        Spacer(Modifier.height(18.dp))
        // A local copy of txns lets the null checks below smart-cast.
        val list = txns
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("تراکنش\u200cهای اخیر", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // View all appears only when the server reports at least one transaction.
            if (list != null && list.total > 0) {
                TextButton(onClick = onAllTransactions) { ViewAllTransactionsLabel(list.total) }
            }
        }
        // A null list, meaning not loaded or failed, shows neither the empty state nor rows.
        if (list != null && list.transactions.isEmpty()) {
            EmptyState(Icons.AutoMirrored.Filled.ReceiptLong, "هنوز تراکنشی ندارید")
        }
        // At most RECENT_ROWS rows, in the server's order.
        list?.transactions?.take(RECENT_ROWS)?.forEach { t ->
            // The detail route takes a reference or an id.
            TxnRow(t, onClick = { onTransaction(t.reference ?: t.id) })
        }
        Spacer(Modifier.height(18.dp))
        EngagementSection()
        Spacer(Modifier.height(24.dp))
    }
}
