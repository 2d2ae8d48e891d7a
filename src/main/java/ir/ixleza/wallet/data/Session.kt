package ir.ixleza.wallet.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The signed-in session: access and refresh tokens kept in SharedPreferences.
 * Reads are synchronous because the OkHttp interceptor and authenticator use them.
 */
object Session {
    private const val PREFS = "ixleza_session"
    private const val KEY_ACCESS = "access"
    private const val KEY_REFRESH = "refresh"
    private lateinit var prefs: SharedPreferences

    private val _expired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when the session dies because its refresh was refused. */
    val expired: SharedFlow<Unit> = _expired.asSharedFlow()

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun hasSession(): Boolean = currentRefresh() != null

    fun access(): String? = prefs.getString(KEY_ACCESS, null)

    fun currentRefresh(): String? = prefs.getString(KEY_REFRESH, null)

    /** Stores both tokens after a login or a refresh. */
    fun save(access: String, refresh: String) {
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).commit()
    }

    fun clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).commit()
    }

    /** Clears the tokens and tells the UI that the user must log in again. */
    fun expire() {
        clear()
        _expired.tryEmit(Unit)
    }
}
