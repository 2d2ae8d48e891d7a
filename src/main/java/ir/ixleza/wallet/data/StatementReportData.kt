/*
 * Holds a serializable statement report with role, account, range, generation time, a transaction
 * count and list, and optional rules.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding works when keys are missing.
 */
@Serializable
data class StatementReportData(
    val role: String = "USER",
    val account: StatementAccount = StatementAccount(),
    val range: StatementRange = StatementRange(),
    val generatedAt: String = "",
    val count: Int = 0,
    val transactions: List<StatementTxn> = emptyList(),
    val rules: StatementRules? = null,
)
