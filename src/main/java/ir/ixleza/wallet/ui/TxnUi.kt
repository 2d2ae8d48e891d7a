/*
 * Turns transaction records into display titles, short labels, status and rail text, and filter
 * keys. Peer transfers and family top-ups are told apart from other rows of the same type by the
 * start of the description. The prefix checks feed formalTitle and filterBucket, and label repeats
 * the same prefix tests on raw strings, so changing a prefix constant shifts the results of all of
 * them. The object holds no state, and every function is a pure lookup.
 */
package ir.ixleza.wallet.ui

import ir.ixleza.wallet.data.Txn

object TxnUi {
    /**
     * Each prefix is matched with startsWith against the description. The legacy family prefixes
     * are accepted alongside the current ones, so rows using either wording classify the same way.
     */
    private const val P2P_OUT = "انتقال به "
    private const val P2P_IN = "دریافت انتقال از"
    private const val FAM_IN = "افزایش اعتبار از خانواده"
    private const val FAM_OUT = "واریز به حساب خانواده"
    private const val FAM_IN_LEGACY = "شارژ توسط عزیز"
    private const val FAM_OUT_LEGACY = "شارژ حساب عزیز"

    /**
     * A null description makes the safe call yield null, and null == true is false, so a row
     * without a description is never treated as a transfer.
     */
    fun isP2pOut(t: Txn): Boolean =
        t.type == "PAYMENT" && t.description?.startsWith(P2P_OUT) == true

    fun isP2pIn(t: Txn): Boolean =
        t.type == "DEPOSIT" && t.description?.startsWith(P2P_IN) == true

    /**
     * Outgoing and incoming family checks use separate prefix pairs, so a FAMILY_TOPUP whose
     * description matches neither pair fails both checks.
     */
    fun isFamilyOut(t: Txn): Boolean =
        t.type == "FAMILY_TOPUP" &&
            (t.description?.startsWith(FAM_OUT) == true || t.description?.startsWith(FAM_OUT_LEGACY) == true)

    fun isFamilyIn(t: Txn): Boolean =
        t.type == "FAMILY_TOPUP" &&
            (t.description?.startsWith(FAM_IN) == true || t.description?.startsWith(FAM_IN_LEGACY) == true)

    /**
     * Branch order decides the result. A non-blank store name wins over every type test, so a
     * PAYMENT that is also a transfer shows the store name when one is set. REFUND and REVERSAL
     * share one title.
     */
    fun formalTitle(t: Txn): String =
        when {
            t.merchant?.storeName?.isNotBlank() == true -> t.merchant.storeName
            isP2pIn(t) -> "دریافت انتقال وجه"
            isP2pOut(t) -> "انتقال وجه"
            isFamilyIn(t) -> "واریز از حساب خانواده"
            isFamilyOut(t) -> "واریز به حساب خانواده"
            t.type == "DEPOSIT" -> "واریز از درگاه بانکی"
            t.type == "REFUND" -> "برگشت وجه"
            t.type == "REVERSAL" -> "برگشت وجه"
            t.type == "WITHDRAWAL" -> "برداشت به حساب بانکی"
            t.type == "MERCHANT_PURCHASE" -> "خرید از فروشگاه"
            t.type == "REFERRAL_VOUCHER" -> "پاداش معرفی"
            t.type == "ACHIEVEMENT_REWARD" -> "جایزه دستاورد ساریو"
            // This branch is reached only when the store name is null or blank. A blank but
            // non-null name still goes into let and is put into the text.
            t.type == "ACHIEVEMENT_COUPON" ->
                t.merchant?.storeName?.let { "کوپن دستاورد — $it" } ?: "اعتبار کوپن دستاورد ساریو"
            else -> "پرداخت"
        }

    /**
     * Unlike formalTitle, any FAMILY_TOPUP that does not match an incoming prefix falls to the
     * outgoing label. This includes descriptions that are null or unrecognised.
     */
    fun label(type: String, description: String? = null): String =
        when {
            type == "DEPOSIT" && description?.startsWith(P2P_IN) == true -> "دریافت انتقال"
            type == "PAYMENT" && description?.startsWith(P2P_OUT) == true -> "انتقال"
            type == "FAMILY_TOPUP" &&
                (description?.startsWith(FAM_IN) == true || description?.startsWith(FAM_IN_LEGACY) == true) ->
                "افزایش اعتبار از خانواده"
            type == "FAMILY_TOPUP" -> "واریز به حساب خانواده"
            type == "PAYMENT" -> "پرداخت"
            type == "DEPOSIT" -> "افزایش اعتبار"
            type == "WITHDRAWAL" -> "برداشت"
            type == "REFUND" -> "بازگشت وجه"
            type == "REFERRAL_VOUCHER" -> "پاداش معرفی"
            type == "AD_SPEND" -> "هزینه تبلیغ"
            type == "AD_REFUND" -> "برگشت بودجه تبلیغ"
            type == "ACHIEVEMENT_REWARD" -> "جایزه دستاورد"
            type == "ACHIEVEMENT_COUPON" -> "کوپن دستاورد"
            type == "ACH_FUND_TOPUP" -> "شارژ صندوق جوایز"
            type == "VOUCHER_REDEMPTION" -> "استفاده از کوپن"
            else -> "تراکنش"
        }

    /** Coarse activity bucket for list filters (independent of formal naming layer). */
    fun filterBucket(t: Txn): String =
        when {
            // Transfers are checked first, so a PAYMENT or DEPOSIT that is a transfer lands in
            // TRANSFER instead of its own type bucket.
            isP2pIn(t) || isP2pOut(t) -> "TRANSFER"
            t.type == "FAMILY_TOPUP" -> "FAMILY_TOPUP"
            t.type == "PAYMENT" -> "PAYMENT"
            t.type == "DEPOSIT" -> "DEPOSIT"
            t.type == "WITHDRAWAL" -> "WITHDRAWAL"
            t.type == "REFERRAL_VOUCHER" || t.type == "ACHIEVEMENT_COUPON" -> "COUPON"
            else -> "OTHER"
        }

    /**
     * An unknown status is returned unchanged.
     */
    fun statusLabel(status: String): String = when (status) {
        "COMPLETED" -> "موفق"
        "PENDING" -> "در انتظار"
        "FAILED" -> "ناموفق"
        "CANCELLED" -> "لغو شده"
        "REVERSED" -> "برگشت‌خورده"
        else -> status
    }

    /**
     * A null or unrecognised rail falls back to text that differs from the USER_PAYMENT label.
     */
    fun railLabel(rail: String?): String =
        when (rail) {
            "TOPUP" -> "افزایش اعتبار — درگاه بانکی"
            "USER_PAYMENT" -> "پرداخت درگاهی — کاربر به پذیرنده"
            "P2P_TRANSFER" -> "انتقال کارت به کارت — ساریو"
            "SETTLEMENT" -> "تسویه وجه — خروج از حلقه"
            "VOUCHER" -> "فعال‌سازی کارت هدیه معرف"
            "AD_SPEND" -> "هزینه تبلیغ — پیش‌پرداخت بودجه"
            "AD_REFUND" -> "برگشت بودجه تبلیغ"
            "MERCHANT_PURCHASE" -> "خرید B2B — پذیرنده به پذیرنده"
            "REFUND" -> "بازگشت وجه به مشتری"
            "ACHIEVEMENT_REWARD" -> "جایزه دستاورد ساریو"
            "ACHIEVEMENT_COUPON" -> "کوپن دستاورد ساریو"
            "FAMILY_TOPUP" -> "واریز به حساب خانواده"
            else -> "پرداخت کاربر به پذیرنده"
        }

    /**
     * An unknown type is shown as its raw string, and null shows a dash.
     */
    fun publicTypeLabel(type: String?): String =
        when (type) {
            "DEPOSIT" -> "افزایش اعتبار کیف پول"
            "PAYMENT" -> "پرداخت"
            "REFUND" -> "بازگشت"
            "SETTLEMENT" -> "تسویه"
            "VOUCHER_REDEMPTION" -> "استفاده از کوپن"
            else -> type ?: "—"
        }
}
