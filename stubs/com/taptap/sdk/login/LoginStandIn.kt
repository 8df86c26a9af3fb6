// Stand-in for the sign-in SDK (com.taptap.sdk.login), which this project can't have:
// accounts live in memory, and signing in or out changes the current account and tells every
// registered TapTapLoginCallback.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.api.LoginService
import java.util.UUID

/** The MAC credentials of a signed-in account; [scopes] are those granted at sign-in. */
data class AccessToken(
    val kid: String,
    val macKey: String,
    val scopes: Set<String> = emptySet(),
)

data class TapTapAccount(
    val openId: String?,
    val unionId: String?,
    val name: String?,
    val avatar: String?,
)

class PrivateTapSdkAccount(
    val account: TapTapAccount,
    val sdkToken: AccessToken?,
    val accessToken: AccessToken?,
)

interface TapTapLoginCallback {

    fun onLoginStateChanged(authToken: AccessToken?, logoutOnly: Boolean) {}

    fun onTapAccountChanged(tapAccount: PrivateTapSdkAccount?) {}

    fun onLoginStatusChange(status: Int) {}
}

object TapTapLogin {

    const val STATUS_LOGGED_IN = 200001
    const val STATUS_LOGGED_OUT = 200004

    /** The account signed in on the device (set by a test or the example); none means the user cancels. */
    @JvmStatic
    @Volatile
    var deviceAccount: TapTapAccount? = null

    private val callbacks = mutableListOf<TapTapLoginCallback>()
    private val tokens = mutableMapOf<String, PrivateTapSdkAccount>()

    @Volatile
    internal var current: PrivateTapSdkAccount? = null

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        // The real SDK shows TapTap's authorization page; here the device account signs in at
        // once, and the key id and MAC key are random UUIDs made anew at every sign-in, not tokens
        // from TapTap's servers.
        val account = deviceAccount ?: return callback.onCancel()
        val token = AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(), scopes.toSet())
        val signedIn = PrivateTapSdkAccount(account, token, token)
        synchronized(this) { tokens[token.kid] = signedIn }
        current = signedIn
        notify { it.onLoginStateChanged(token, false); it.onTapAccountChanged(signedIn); it.onLoginStatusChange(STATUS_LOGGED_IN) }
        callback.onSuccess(account)
    }

    @JvmStatic
    fun logout() {
        val was = current ?: return
        current = null
        synchronized(this) { tokens.remove(was.sdkToken?.kid) }
        notify { it.onLoginStateChanged(null, true); it.onTapAccountChanged(null); it.onLoginStatusChange(STATUS_LOGGED_OUT) }
    }

    /** The signed-in account that holds this key id, for the server stand-in's MAC checks. */
    @JvmStatic
    fun accountOfKid(kid: String): PrivateTapSdkAccount? = synchronized(this) { tokens[kid] }

    internal fun register(callback: TapTapLoginCallback) = synchronized(this) { if (callback !in callbacks) callbacks += callback }

    private fun notify(event: (TapTapLoginCallback) -> Unit) {
        synchronized(this) { callbacks.toList() }.forEach(event)
    }
}

internal object LoginServiceStandIn : LoginService {

    override val currentTapAccount: PrivateTapSdkAccount? get() = TapTapLogin.current

    override fun registerTapLoginCallback(callback: TapTapLoginCallback) {
        TapTapLogin.register(callback)
    }
}
