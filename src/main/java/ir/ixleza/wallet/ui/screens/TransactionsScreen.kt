/*
 * Shows the user's transactions as a searchable, filterable list grouped by day, with statement
 * export. The effect keyed on the selected bucket fetches page one from the server and replaces
 * the list. The bucket filter and the search then run again over the loaded rows on every
 * recomposition. Further pages come only through loadMoreAll, which fetches unfiltered pages and
 * appends new rows, so paging is offered only when no bucket or query is active. The two export
 * functions share one exporting flag, which disables both buttons while either runs.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.ServerExport
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Txn
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TxnUi
import ir.ixleza.wallet.ui.components.EmptyState
import ir.ixleza.wallet.ui.components.ErrorBanner
import ir.ixleza.wallet.ui.components.StatementReport
import ir.ixleza.wallet.ui.components.TxnRow
import ir.ixleza.wallet.ui.components.errorText
import ir.ixleza.wallet.ui.components.shareFile
import kotlinx.coroutines.launch

/** The list filters: a TxnUi.filterBucket value (null = all) and its chip label. */
private val buckets = listOf(
    null to "همه", "PAYMENT" to "پرداخت", "DEPOSIT" to "افزایش اعتبار", "TRANSFER" to "انتقال",
    "FAMILY_TOPUP" to "خانواده", "WITHDRAWAL" to "برداشت", "COUPON" to "کوپن", "OTHER" to "سایر",
)

/**
 * All transactions: pages of 20, a type filter (asked of the server, then held to the same
 * bucket), a search over the loaded rows, rows grouped by day, and the statement export as PDF
 * or Excel for the current filter.
 */
@Composable
fun TransactionsScreen(onOpened: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<Txn>>(emptyList()) }
    val page = remember { mutableStateOf(1) }
    val totalPages = remember { mutableStateOf(1) }
    val total = remember { mutableStateOf(0) }
    // Starts true so the empty state is not shown before the first response arrives.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val bucket = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val exporting = remember { mutableStateOf(false) }

    // Selecting a chip changes the key. That cancels any earlier fetch still running and starts
    // over from page one, so a slow older response cannot overwrite the new filter's rows.
    LaunchedEffect(bucket.value) {
        loading.value = true
        // Asks for page one with 20 rows; the bucket (null for all) is passed through
        // ServerExport.serverTypeParam.
        when (val r = callApi { ServiceLocator.api.transactions(1, 20, ServerExport.serverTypeParam(bucket.value)) }) {
            is ApiOutcome.Ok -> {
                list.value = r.data.transactions
                page.value = r.data.page
                totalPages.value = r.data.totalPages
                total.value = r.data.total
                error.value = null
            }
            else -> error.value = errorText(r)
        }
        // On failure the list and the page counters keep their old values; only the banner
        // changes.
        loading.value = false
    }

    // Trimmed, so a query of only spaces counts as empty and filters nothing.
    val q = query.value.trim()
    // Recomputed on each recomposition from the loaded rows. A row stays if it is in the chosen
    // bucket and, when there is a query, any of its non-null title, reference, description or note
    // contains that query, ignoring case. For example, the query "ab" keeps a row whose reference
    // is "XAB9".
    val shown = list.value.filter { t ->
        (bucket.value == null || TxnUi.filterBucket(t) == bucket.value) &&
            (q.isEmpty() || listOfNotNull(TxnUi.formalTitle(t), t.reference, t.description, t.note).any { it.contains(q, ignoreCase = true) })
    }

    // The header with search, chips and export buttons is the first lazy item, so it scrolls away
    // with the rows.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("txn-list")) {
        item {
            Column {
                Text("همه تراکنش\u200cها", Modifier.padding(top = 12.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = { Text("جستجو در عنوان، شماره پیگیری یا یادداشت") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("txn-search"),
                )
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The all chip has a null bucket, so its test tag falls back to filter-ALL.
                    buckets.forEach { (b, label) ->
                        FilterChip(
                            selected = bucket.value == b,
                            onClick = { bucket.value = b },
                            label = { Text(label, fontSize = 12.sp) },
                            modifier = Modifier.testTag("filter-${b ?: "ALL"}"),
                        )
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The click checks the flag as well as enabled. A second tap that lands before
                    // recomposition disables the button therefore does not start a second export.
                    OutlinedButton(
                        onClick = { if (!exporting.value) scope.launch { exportPdf(ctx, bucket.value, exporting) } },
                        enabled = !exporting.value,
                        modifier = Modifier.weight(1f).testTag("export-pdf"),
                    ) { Text("صورت\u200cحساب PDF", fontSize = 12.sp) }
                    OutlinedButton(
                        onClick = { if (!exporting.value) scope.launch { exportExcel(ctx, bucket.value, exporting) } },
                        enabled = !exporting.value,
                        modifier = Modifier.weight(1f).testTag("export-xlsx"),
                    ) { Text("خروجی اکسل", fontSize = 12.sp) }
                }
                // One bar covers both the page load and an export in progress.
                if (loading.value || exporting.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 6.dp))
                ErrorBanner(error.value)
            }
        }
        // Shown only after loading ends; during a load, an empty result shows just the progress
        // bar.
        if (!loading.value && shown.isEmpty()) {
            item { EmptyState(Icons.AutoMirrored.Filled.ReceiptLong, "تراکنشی پیدا نشد") }
        }
        // Rows come newest first, so each day's rows follow one another under its header.
        shown.groupBy { Fmt.dayKey(it.createdAt) }.forEach { (day, rows) ->
            item(key = "day-$day") {
                // The header text is formatted from the first row of the group, which shares its
                // dayKey with every other row there.
                Text(
                    Fmt.dayHeader(rows.first().createdAt),
                    Modifier.padding(top = 12.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Opens the row by its reference when it has one, otherwise by its id.
            items(rows, key = { it.id }) { t -> TxnRow(t, onClick = { onOpened(t.reference ?: t.id) }) }
        }
        if (!loading.value) {
            // While a filter or query is active, the footer shows FilterResultsItem instead of
            // paging. The load-more footer appears only when no filter is set and unfetched pages
            // remain.
            item {
                // Search and filter look only at what is loaded; more pages load for the full list.
                if (bucket.value != null || q.isNotEmpty()) FilterResultsItem(list, total)
                else if (page.value < totalPages.value) LoadMoreItem(scope, loadingMore, page, loading, error, list, totalPages, total)
            }
        }
    }
}

/** Fetches the page after [page] of the unfiltered list and appends its rows. */
internal suspend fun loadMoreAll(
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    list: MutableState<List<Txn>>,
    totalPages: MutableState<Int>,
    total: MutableState<Int>,
) {
    // Skips while the first page is loading and once the last page is reached, for example on page
    // 3 of 3.
    if (loading.value || page.value >= totalPages.value) return
    loadingMore.value = true
    // No type is passed, so these pages are unfiltered. This matches the footer condition in
    // TransactionsScreen, which offers paging only with no bucket selected.
    when (val r = callApi { ServiceLocator.api.transactions(page = page.value + 1, limit = 20) }) {
        is ApiOutcome.Ok -> {
            // A row that moved onto the next page when new ones arrived is not shown twice.
            val seen = list.value.map { it.id }.toSet()
            // Suppose rows 1 to 20 are loaded and a new transaction pushes row 20 onto page two.
            // Its copy there is dropped and the other 19 rows are appended.
            list.value = list.value + r.data.transactions.filter { it.id !in seen }
            // The page number is taken from the response rather than incremented locally.
            page.value = r.data.page
            totalPages.value = r.data.totalPages
            total.value = r.data.total
            error.value = null
        }
        else -> error.value = errorText(r)
    }
    loadingMore.value = false
}

/** The statement PDF: the server's rows for [bucket] drawn by StatementReport, then shared. */
private suspend fun exportPdf(ctx: Context, bucket: String?, busy: MutableState<Boolean>) {
    busy.value = true
    // The report is requested as json and drawn into a PDF on the device.
    when (val r = callApi { ServiceLocator.api.statementReport("json", ServerExport.serverTypeParam(bucket)) }) {
        is ApiOutcome.Ok -> {
            // Any exception while building or writing the PDF becomes null, which shows the
            // failure toast instead of sharing.
            val file = runCatching { StatementReport.generatePdfFile(ctx, StatementReport.buildJob(r.data)) }.getOrNull()
            if (file != null) shareFile(ctx, file, "application/pdf")
            else Toast.makeText(ctx, "ساخت فایل PDF ناموفق بود", Toast.LENGTH_SHORT).show()
        }
        else -> Toast.makeText(ctx, errorText(r), Toast.LENGTH_SHORT).show()
    }
    busy.value = false
}

/** The server's Excel statement for [bucket], saved and shared. */
private suspend fun exportExcel(ctx: Context, bucket: String?, busy: MutableState<Boolean>) {
    busy.value = true
    // A null result is treated as failure; otherwise the returned file is shared with the XLSX
    // MIME type.
    val result = ServerExport.downloadExcel(ctx, bucket)
    if (result != null) shareFile(ctx, result.file, ServerExport.XLSX_MIME)
    else Toast.makeText(ctx, "دریافت فایل اکسل ناموفق بود", Toast.LENGTH_SHORT).show()
    // Cleared after either path, so both export buttons become enabled again.
    busy.value = false
}
