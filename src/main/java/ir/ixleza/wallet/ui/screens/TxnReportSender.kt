/*
 * Sends a user's violation report for a transaction as a support ticket, built from the detail
 * screen's Compose state. invoke raises the busy flag, builds a newline-joined body from the
 * reference, type label, optional merchant, amount, date, sorted reasons and trimmed message, then
 * posts it through callApi. On Ok it toasts and resets the form state and closes the dialog; any
 * other outcome only toasts failure; the busy flag is then cleared.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.CreateTicketBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Txn
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TxnUi

/**
 * ارسال گزارش تخلف تراکنش به‌صورت تیکت، ساخته‌شده از state صفحهٔ جزئیات تراکنش.
 */
internal class TxnReportSender(
    private val ctx: Context,
    private val reportBusy: MutableState<Boolean>,
    private val reference: String,
    private val t: Txn,
    private val reportReasons: MutableState<Set<String>>,
    private val reportMsg: MutableState<String>,
    private val reportOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        reportBusy.value = true
        val lines = buildList {
            add("🚩 گزارش تخلف تراکنش از سمت کاربر")
            add("")
            add("شماره پیگیری: $reference")
            add("نوع: ${TxnUi.label(t.type, t.description)}")
            // The merchant line appears only when t.merchant is non-null.
            t.merchant?.let { add("پذیرنده: ${it.storeName} (${it.merchantCode})") }
            add("مبلغ: ${Fmt.toman(t.amount)} تومان")
            add("تاریخ: ${Fmt.jalaliFull(t.createdAt)}")
            if (reportReasons.value.isNotEmpty()) {
                add("")
                add("دلایل انتخابی:")
                // Sorting gives a fixed reason order whatever the Set's iteration order is.
                reportReasons.value.sorted().forEach { add("- $it") }
            }
            add("")
            add("شرح کاربر:")
            // A blank message still leaves the header followed by an empty line.
            add(reportMsg.value.trim())
        }.joinToString("\n")
        // در صورت موفقیت فرم پاک و دیالوگ گزارش بسته می‌شود.
        when (callApi { ServiceLocator.api.ticketCreate(CreateTicketBody("گزارش تخلف تراکنش: $reference", "TRANSACTION_REPORT", lines)) }) {
            is ApiOutcome.Ok -> {
                Toast.makeText(ctx, "گزارش ثبت شد و برای کارشناس تیکت و پشتیبانی ارسال شد", Toast.LENGTH_SHORT).show()
                // The reasons and message are reset only here, so after a failure the user's input
                // stays for a retry.
                reportMsg.value = ""; reportReasons.value = emptySet(); reportOpen.value = false
            }
            else -> Toast.makeText(ctx, "ارسال گزارش ناموفق بود — دوباره تلاش کنید", Toast.LENGTH_SHORT).show()
        }
        reportBusy.value = false
    }
}
