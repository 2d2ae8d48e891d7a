/*
 * Keeps the app's small settings in one private SharedPreferences file, exposing each as a
 * property whose getter reads and whose setter writes a single key. init must run with a Context
 * before any property is touched, because every accessor goes through the lateinit handle. Writes
 * use apply, so the in-memory value changes at once and the disk write happens in the background.
 */
package ir.ixleza.wallet.data

import android.content.Context
import android.content.SharedPreferences

/** ذخیرهٔ ساده با SharedPreferences */
object Prefs {
    private const val NAME = "ixleza_prefs"
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, so every
     * property below depends on init having run first.
     */
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    // قفل اپ و بیومتریک
    private const val KEY_APP_LOCK = "app_lock"
    private const val KEY_BIOMETRIC = "biometric"
    var appLock: Boolean
        get() = prefs.getBoolean(KEY_APP_LOCK, false)
        set(v) = prefs.edit().putBoolean(KEY_APP_LOCK, v).apply()
    var biometric: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, false)
        set(v) = prefs.edit().putBoolean(KEY_BIOMETRIC, v).apply()
    /**
     * Removes the key instead of writing false; the getter then falls back to its default, which
     * is also false.
     */
    fun clearBiometric() = prefs.edit().remove(KEY_BIOMETRIC).apply()

    // مخفی کردن مبلغ‌ها
    private const val KEY_HIDE_BALANCE = "hide_balance"
    var hideBalance: Boolean
        get() = prefs.getBoolean(KEY_HIDE_BALANCE, false)
        set(v) = prefs.edit().putBoolean(KEY_HIDE_BALANCE, v).apply()

    // بیوی پیشنهادی
    private const val KEY_SUGGESTED_BIO = "suggested_bio"
    var suggestedBio: String?
        get() = prefs.getString(KEY_SUGGESTED_BIO, null)
        set(v) = prefs.edit().putString(KEY_SUGGESTED_BIO, v).apply()

    // ── صدا (TTS) ────────────────────────────────────────
    private const val KEY_VOICE = "voice"
    private const val KEY_USER_VOICE = "user_voice"  // صدا پخش شود؟
    /**
     * Unlike the other flags, this one defaults to true, so speech plays until the user turns it
     * off.
     */
    var userVoice: Boolean
        get() = prefs.getBoolean(KEY_USER_VOICE, true)
        set(v) = prefs.edit().putBoolean(KEY_USER_VOICE, v).apply()

    // همیشه ثابت روی صدای m2
    private const val KEY_VOICE_GENDER = "voice_gender"
    /**
     * The getter returns "m2" whatever is stored, and the setter ignores its argument and writes
     * "m2", so this property always reads "m2".
     */
    var voiceGender: String
        get() = "m2"
        set(v) = prefs.edit().putString(KEY_VOICE_GENDER, "m2").apply()

    // آخرین شماره
    private const val KEY_LAST_PHONE = "last_phone"
    /**
     * Assigning null to this or any other String? property here removes its key, so the getter
     * returns null again.
     */
    var lastPhone: String?
        get() = prefs.getString(KEY_LAST_PHONE, null)
        set(v) = prefs.edit().putString(KEY_LAST_PHONE, v).apply()

    // ── بروزرسانی ──────────────
    // کد آخرین اعلان «بروزرسانی» که نشان داده شده
    private const val KEY_LAST_UPDATE_NOTIF = "last_update_notif_code"
    /**
     * Reads 0 until a code has been stored.
     */
    var lastUpdateNotifCode: Int
        get() = prefs.getInt(KEY_LAST_UPDATE_NOTIF, 0)
        set(v) = prefs.edit().putInt(KEY_LAST_UPDATE_NOTIF, v).apply()

    // ── اعلان‌های سرور ───────────────────────────
    // تگ آخرین اعلانی که نشان داده شده
    private const val KEY_LAST_ANNOUNCE_TAG = "last_announce_tag"
    var lastAnnounceTag: String?
        get() = prefs.getString(KEY_LAST_ANNOUNCE_TAG, null)
        set(v) = prefs.edit().putString(KEY_LAST_ANNOUNCE_TAG, v).apply()

    // آخرین اعلانی که کاربر دیده
    private const val KEY_LAST_NOTIF_SEEN = "last_notif_seen"
    var lastNotifSeen: String?
        get() = prefs.getString(KEY_LAST_NOTIF_SEEN, null)
        set(v) = prefs.edit().putString(KEY_LAST_NOTIF_SEEN, v).apply()

    // ── اجازهٔ اعلان قبلاً پرسیده شده؟ ──────────────
    private const val KEY_NOTIF_PERM_ASKED = "notif_perm_asked"
    var notifPermAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIF_PERM_ASKED, false)
        set(v) = prefs.edit().putBoolean(KEY_NOTIF_PERM_ASKED, v).apply()

    // آخرین توکن FCM
    private const val KEY_FCM_TOKEN = "fcm_token"
    var fcmToken: String?
        get() = prefs.getString(KEY_FCM_TOKEN, null)
        set(v) = prefs.edit().putString(KEY_FCM_TOKEN, v).apply()
}
