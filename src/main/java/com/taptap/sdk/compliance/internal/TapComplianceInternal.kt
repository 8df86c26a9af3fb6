/*
 * Runs one compliance session at a time on an IO coroutine scope. startup() ends the previous
 * session, then api calls made with callbacks are turned into Results by call() and lead either to
 * play()'s heartbeat loop or to the real-name form. userId, clientId and the model objects hold
 * the state other code shares, and exit() clears it; codes reach callbacks only through
 * notifyMessageInternal.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.api.checkPlay
import com.taptap.sdk.compliance.api.fetchRealNameConfig
import com.taptap.sdk.compliance.api.fetchUserAntiConfig
import com.taptap.sdk.compliance.api.getTokenWithTapToken
import com.taptap.sdk.compliance.api.requestIdentityVerifyInfoRemotely
import com.taptap.sdk.compliance.api.upgradeLegacyToken
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A compliance session: fetch the global real-name config, find the user's verified identity (legacy
 * token upgrade, TapTap token, remote record, else the real-name form), then fetch the user's config
 * and send heartbeats until the server stops play or exit() ends the session. Results go to the
 * callbacks on the main thread.
 */
internal object TapComplianceInternal {

    /**
     * Codes passed to callbacks: 500 after the first heartbeat that allows play, 1050 when a
     * heartbeat refuses it, 1100 when no identity is found and the activity is finishing, 1300
     * when an api call fails.
     */
    const val CODE_PLAY_ALLOWED = 500
    const val CODE_NO_TIME_LEFT = 1050
    const val CODE_NOT_VERIFIED = 1100
    const val CODE_NETWORK_ERROR = 1300

    @Volatile
    var userId: String = ""

    @Volatile
    var clientId: String = ""

    private var options = TapTapComplianceOptions(useTapTapToken = true, upgradeLegacyToken = true)
    /**
     * Iteration works on a snapshot, so a callback registered while results are delivered doesn't
     * disturb the loop; registering one twice delivers twice.
     */
    private val callbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()
    private val main = Handler(Looper.getMainLooper())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var session: Job? = null

    /** The real-name form on screen; touched on the main thread only. */
    private var form: RealNameDialog? = null

    fun init(clientId: String, options: TapTapComplianceOptions) {
        this.clientId = clientId
        this.options = options
    }

    fun registerCallback(callback: TapTapComplianceCallback) {
        callbacks += callback
    }

    fun notifyMessageInternal(code: Int, message: String? = null) {
        // Posted, so results arrive on the main thread in the order they were sent, even when a
        // session runs on an IO thread.
        main.post { callbacks.forEach { it.onComplianceResult(code, message) } }
    }

    fun startup(activity: Activity, userId: String) {
        // Ends any earlier session first, so one session runs at a time and its form and user
        // don't carry into this one.
        exit()
        this.userId = userId
        PlayLogModel.sessionId = generateSessionId()
        launchSession {
            // No answer lets the session go on; only a failure stops it with 1300.
            call<RealNameConfig> { fetchRealNameConfig(it) }
                ?.onFailure { return@launchSession notifyMessageInternal(CODE_NETWORK_ERROR, it.message) }
            val state = findIdentity().getOrElse { return@launchSession notifyMessageInternal(CODE_NETWORK_ERROR, it.message) }
            if (state != null) return@launchSession play(state)
            // The form needs the main thread; a finishing activity can't show it, so 1100 is sent
            // instead.
            withContext(Dispatchers.Main) {
                if (activity.isFinishing) return@withContext notifyMessageInternal(CODE_NOT_VERIFIED)
                form = RealNameDialog(activity).apply { show() }
            }
        }
    }

    /** Runs [block] as the session's work, which exit() cancels. */
    fun launchSession(block: suspend () -> Unit) {
        session = scope.launch { block() }
    }

    fun exit() {
        session?.cancel()
        session = null
        form?.dismiss()
        form = null
        // play() reads the heartbeat interval through currentUser, so a cleared user also ends its
        // loop.
        UserModel.currentUser = null
    }

    /** The first verified identity that a route gives, null when none has one. */
    private suspend fun findIdentity(): Result<IdentityVerifyState?> {
        // The first two routes only answer with a verified state; their failures and unverified
        // states fall through, so a failed legacy upgrade followed by a verified TapTap-token
        // answer returns that state.
        if (options.upgradeLegacyToken) {
            call<IdentityVerifyState> { upgradeLegacyToken(it) }?.getOrNull()?.takeIf { it.verified }?.let { return Result.success(it) }
        }
        if (options.useTapTapToken) {
            call<IdentityVerifyState> { IdentityVerifyApi.getTokenWithTapToken(TapLoginModel.accessToken, it) }
                ?.getOrNull()?.takeIf { it.verified }?.let { return Result.success(it) }
        }
        // Only the remote route's failure becomes a failure; an unverified record or no answer
        // gives success(null), which sends startup() to the form.
        return call<IdentityVerifyState> { requestIdentityVerifyInfoRemotely(it) }?.map { it.takeIf { state -> state.verified } }
            ?: Result.success(null)
    }

    /** Plays with a verified identity: 500 while the server allows play, until it stops it. */
    suspend fun play(state: IdentityVerifyState) {
        UserModel.currentUser = UserModel.User(state.antiAddictionToken)
        call<UserAntiConfig> { fetchUserAntiConfig(it) }?.onFailure { return notifyMessageInternal(CODE_NETWORK_ERROR, it.message) }
        var allowed = false
        while (true) {
            // No answer means the token expired, which checkPlay has already reported.
            val result = call<CheckPlayResult> { IdentityVerifyApi.checkPlay(it) } ?: return
            val check = result.getOrElse { return notifyMessageInternal(CODE_NETWORK_ERROR, it.message) }
            if (!check.canPlay) return notifyMessageInternal(CODE_NO_TIME_LEFT, check.description)
            if (!allowed) notifyMessageInternal(CODE_PLAY_ALLOWED, check.description)
            allowed = true
            // The interval is in seconds: 60 waits 60000 ms. play() never sets antiConfig itself;
            // when it or the user is null the loop ends with no message.
            delay((UserModel.currentUser?.antiConfig?.heartbeatInterval ?: return) * 1000L)
        }
    }

    /** What an api call gave its callback, null when it gave nothing. */
    private suspend fun <T> call(request: suspend (TapTapCallback<T>) -> Unit): Result<T>? {
        // Only a callback made before request returns is seen; onCancel isn't overridden and
        // leaves null, and if both callbacks run the later one wins.
        var outcome: Result<T>? = null
        request(object : TapTapCallback<T> {
            override fun onSuccess(result: T) {
                outcome = Result.success(result)
            }

            override fun onFail(exception: TapTapException) {
                outcome = Result.failure(exception)
            }
        })
        // Throws CancellationException when exit() cancelled the session during the request, so no
        // caller acts on a result that arrives after it.
        currentCoroutineContext().ensureActive()
        return outcome
    }
}
