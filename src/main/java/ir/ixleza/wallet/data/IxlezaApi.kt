/*
 * Declares the wallet backend's HTTP endpoints for Retrofit, which generates the implementation.
 * Each suspend method performs one request and returns its decoded payload inside ApiResponse. The
 * paths have no leading slash, so they resolve relative to the base URL's path. Query parameters
 * passed as null are left out of the URL, and default values let callers skip paging and filters.
 * Two write calls carry an Idempotency-Key header that the caller supplies.
 */
package ir.ixleza.wallet.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * All endpoints return the standard envelope ([ApiResponse]).
 */
interface IxlezaApi {

    // ---------- Auth ----------
    @POST("api/v1/auth/otp/send")
    suspend fun otpSend(@Body body: PhoneBody): ApiResponse<OtpSendData>

    /**
     * Checks a one-time code, and is used after otpSend for the same phone.
     */
    @POST("api/v1/auth/otp/verify")
    suspend fun otpVerify(@Body body: OtpVerifyBody): ApiResponse<OtpVerifyData>

    @POST("api/v1/auth/check")
    suspend fun authCheck(@Body body: PhoneBody): ApiResponse<AuthCheckData>

    /**
     * Both PIN calls answer with LoginData, so either one can complete a login.
     */
    @POST("api/v1/auth/pin/verify")
    suspend fun pinVerify(@Body body: PinVerifyBody): ApiResponse<LoginData>

    @POST("api/v1/auth/pin/set")
    suspend fun pinSet(@Body body: PinSetBody): ApiResponse<LoginData>

    @GET("api/v1/auth/me")
    suspend fun me(): ApiResponse<MeData>

    @POST("api/v1/auth/logout")
    suspend fun logout(@Body body: LogoutBody?): ApiResponse<MessageData>

    @PATCH("api/v1/auth/profile")
    suspend fun profilePatch(@Body body: ProfilePatchBody): ApiResponse<ProfilePatchData>

    @POST("api/v1/auth/national-id/verify")
    suspend fun ncVerify(@Body body: NcVerifyBody): ApiResponse<NcVerifyData>

    @POST("api/v1/auth/identity/verify")
    suspend fun identityVerify(@Body body: IdentityVerifyBody): ApiResponse<IdentityVerifyData>

    // ---------- Wallet ----------
    @GET("api/v1/wallet")
    suspend fun wallet(): ApiResponse<WalletInfo>

    @GET("api/v1/wallet/qr")
    suspend fun walletQr(): ApiResponse<WalletQrData>

    @GET("api/v1/wallet/beneficiaries")
    suspend fun beneficiaries(): ApiResponse<BeneficiariesData>

    @POST("api/v1/wallet/beneficiaries")
    suspend fun beneficiaryAdd(@Body body: BeneficiaryBody): ApiResponse<BeneficiariesData>

    // ---------- Payment ----------
    @POST("api/v1/payment/scan")
    suspend fun paymentScan(@Body body: ScanBody): ApiResponse<PaymentScanData>

    /**
     * The caller chooses the Idempotency-Key. Sending the same key again when retrying one
     * confirmation lets the server treat the repeat as the same request rather than as a second
     * payment.
     */
    @POST("api/v1/payment/confirm")
    suspend fun paymentConfirm(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: ConfirmBody,
    ): ApiResponse<PaymentConfirmData>

    // ---------- Public / QR ----------
    @GET("api/v1/public/merchant/{code}")
    suspend fun publicMerchant(@Path("code") code: String): ApiResponse<PublicMerchant>

    /**
     * sig defaults to null, and then Retrofit omits the query parameter and requests the receipt
     * by reference alone.
     */
    @GET("api/v1/public/receipt/{reference}")
    suspend fun publicReceipt(
        @Path("reference") reference: String,
        @Query("sig") sig: String? = null,
    ): ApiResponse<PublicReceiptData>

    // ---------- Transactions ----------
    @GET("api/v1/transactions")
    suspend fun transactions(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("type") type: String? = null,
    ): ApiResponse<TxnListData>

    /**
     * This single path segment takes either an id or a reference, and Retrofit URL-encodes the
     * value.
     */
    @GET("api/v1/transactions/{idOrRef}")
    suspend fun transaction(@Path("idOrRef") idOrRef: String): ApiResponse<TxnDetailData>

    /**
     * format is sent as json unless the caller overrides it, and a null type omits the filter.
     */
    @GET("api/v1/transactions/export")
    suspend fun statementReport(
        @Query("format") format: String = "json",
        @Query("type") type: String? = null,
    ): ApiResponse<StatementReportData>

    /** Sets the private note of a transaction. */
    @PUT("api/v1/transactions/{idOrRef}/note")
    suspend fun txnNote(
        @Path("idOrRef") idOrRef: String,
        @Body body: NoteBody,
    ): ApiResponse<NoteData>

    // ---------- Notifications ----------
    @GET("api/v1/notifications")
    suspend fun notifications(): ApiResponse<NotificationsData>

    /**
     * This call pages by offset, unlike transactions, which pages by page number. With the
     * defaults it requests 20 entries from offset 0, and the next page would use offset 20.
     */
    @GET("api/v1/notifications/history")
    suspend fun notificationsHistory(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
    ): ApiResponse<NotificationsHistoryData>

    /**
     * Marks one notification read by POSTing to its id path, with no request body.
     */
    @POST("api/v1/notifications/{id}")
    suspend fun notificationRead(@Path("id") id: String): ApiResponse<MessageData>

    @POST("api/v1/notifications/read-all")
    suspend fun notificationsReadAll(): ApiResponse<MessageData>

    // ---------- Devices ----------
    @POST("api/v1/user/devices")
    suspend fun deviceRegister(@Body body: DeviceRegBody): ApiResponse<MessageData>

    /**
     * The device token goes in the query string, because this DELETE carries no body.
     */
    @DELETE("api/v1/user/devices")
    suspend fun deviceDelete(@Query("token") token: String): ApiResponse<MessageData>

    // ---------- Tickets / Support ----------
    @GET("api/v1/tickets")
    suspend fun tickets(@Query("limit") limit: Int = 50): ApiResponse<TicketsData>

    @POST("api/v1/tickets")
    suspend fun ticketCreate(@Body body: CreateTicketBody): ApiResponse<TicketData>

    @GET("api/v1/tickets/{id}")
    suspend fun ticket(@Path("id") id: String): ApiResponse<TicketData>

    /**
     * Reply uses POST on the same path that ticket reads with GET, and both return TicketData.
     */
    @POST("api/v1/tickets/{id}")
    suspend fun ticketReply(
        @Path("id") id: String,
        @Body body: ReplyTicketBody,
    ): ApiResponse<TicketData>

    // ---------- Deposit / Vouchers / Invite / Ads / Achievements ----------
    @POST("api/v1/wallet/deposit/init")
    suspend fun depositInit(@Body body: DepositInitBody): ApiResponse<DepositInitData>

    /**
     * GET and POST share this path. GET loads the workspace, and POST starts a top-up and returns
     * the same DepositInitData shape as depositInit.
     */
    @GET("api/v1/wallet/family-topup/init")
    suspend fun familyWorkspace(): ApiResponse<FamilyWorkspaceData>

    @POST("api/v1/wallet/family-topup/init")
    suspend fun familyTopup(@Body body: FamilyTopupBody): ApiResponse<DepositInitData>

    @GET("api/v1/vouchers")
    suspend fun vouchers(@Query("status") status: String? = null): ApiResponse<VouchersData>

    /**
     * Like paymentConfirm, redeeming takes a caller-chosen Idempotency-Key so that a retry can
     * reuse it.
     */
    @POST("api/v1/vouchers/redeem")
    suspend fun voucherRedeem(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: RedeemBody,
    ): ApiResponse<RedeemData>

    @GET("api/v1/invite/count")
    suspend fun inviteCount(): ApiResponse<InviteCountData>

    /** Binds a pending referral. */
    @POST("api/v1/referral/bind")
    suspend fun referralBind(@Body body: ReferralBindBody): ApiResponse<ReferralBindData>

    @GET("api/v1/ads")
    suspend fun ads(): ApiResponse<AdsData>

    @GET("api/v1/achievements")
    suspend fun achievements(): ApiResponse<AchievementsData>

    @POST("api/v1/achievements/claim")
    suspend fun achievementClaim(@Body body: ClaimBody): ApiResponse<ClaimData>

    /** Public app release metadata. */
    @GET("api/v1/public/app-release")
    suspend fun appRelease(): ApiResponse<AppReleaseData>
}
