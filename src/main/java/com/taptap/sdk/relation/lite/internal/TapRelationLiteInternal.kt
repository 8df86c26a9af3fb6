/*
 * Coordinates the lightweight relation feature: it accepts invite deep links, dispatches them to
 * game listeners, opens the invite or profile screens, and forwards friend, following and fan list
 * requests and relationship syncs to the repository. onInit copies clientId and region from the
 * kit options, marks the object initialised and subscribes to login status; doOnLoggedIn,
 * inviteGame and inviteTeam refresh the app id and relation URLs from the initializer service.
 * Each public operation opens a tracker session, checks the current login (and for list queries
 * the user_friends scope) and reports failures through codes 700001 or 700002. State is shared
 * through three listener lists and a single pending invite slot, and invites are delivered only
 * after onInit has run and at least one invite listener exists.
 */
package com.taptap.sdk.relation.lite.internal

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.extensions.appendSessionPlaceholder
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.ui.portrait.PortraitMessengerActivity
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.Locale

/**
 * Process-wide singleton, so every field below is shared by all callers for the life of the
 * process.
 */
internal object TapRelationLiteInternal {
    /**
     * Values written under the "KEY_TARGET_PAGE" extra to tell the launched activity which page to
     * show.
     */
    const val PAGE_INVITE_LIST = 1
    const val PAGE_USER_PROFILE = 2

    /**
     * Both services are resolved lazily through the service manager on first property access.
     */
    private val initializerService by ServiceManagerComponent.inject<InitializerService>()
    private val loginService by ServiceManagerComponent.inject<LoginService>()

    /**
     * Empty until doOnLoggedIn, inviteGame or inviteTeam copies the app id from the initializer
     * service; a null app id also leaves it empty.
     */
    private var tapAppId: String = ""
    fun getTapAppId(): String = tapAppId
    /**
     * Set by onInit and used by isValidInviteScheme, so while it is empty every invite scheme is
     * rejected.
     */
    var clientId: String = ""
    var goTapUrl: String = ""
    var goTapUri: String = ""
    var goTapAddFriendUri: String = ""
    /**
     * Holds the CN default until onInit overwrites it with the configured region.
     */
    var region: RegionType = RegionType.CN

    /**
     * Gates invite delivery: before onInit, openUrl stores payloads without validating the scheme,
     * because clientId is not known yet.
     */
    private var didInit = false
    /**
     * Single slot rather than a queue, so a second openUrl before delivery replaces the earlier
     * payload.
     */
    private var pendingInvitePayload: RelationLiteInvitePayload? = null

    /**
     * The keyboard notifiers take a lock on this list to copy it before dispatch.
     */
    private val keyboardChangeCallbacks = mutableListOf<KeyboardChangeCallback>()

    private val relationLiteCallbacks = mutableListOf<TapTapRelationLiteCallback>()
    private val relationLiteInviteCallbacks = mutableListOf<TapTapRelationLiteInviteCallback>()

    private val loginCallback = object : TapTapLoginCallback {
        override fun onLoginStatusChange(status: Int) {
            logInfo("loginCallback: status=$status")
            when (status) {
                // Only status 200001 refreshes the relation URLs; every other status is just
                // logged.
                200001 -> {
                    doOnLoggedIn()
                }
            }
        }
    }

    /**
     * clientId must be assigned before didInit is set and before the flush, because the flush
     * validates a stored invite scheme against "tds" + clientId and discards it on mismatch.
     */
    fun onInit() {
        clientId = TapTapKit.sdkOptions.clientId
        region = TapTapKit.sdkOptions.region
        didInit = true
        flushPendingInvitePayloadsIfNeeded()
        loginService.registerTapLoginCallback(loginCallback)
        RelationLiteTracker.trackInit()
    }

    /**
     * Reloads app id and relation URLs from the initializer service; a null from the service
     * becomes an empty string, and an empty URL skips the placeholder step so it stays empty.
     */
    fun doOnLoggedIn() {
        this.tapAppId = initializerService.appId?.toString() ?: ""
        this.goTapAddFriendUri = initializerService.relationAddFriendUrl ?: ""
        this.goTapUri = initializerService.getRelationUrl("uri") ?: ""
        this.goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        // 添加占位符
        if (goTapUri.isNotEmpty()) {
            this.goTapUri = goTapUri.appendSessionPlaceholder()
        }
        if (goTapUrl.isNotEmpty()) {
            // Only the browser URL passes true to the placeholder helper; the uri variant uses the
            // helper's default.
            this.goTapUrl = goTapUrl.appendSessionPlaceholder(true)
        }
    }

    /**
     * Duplicate registration is reported to the tracker as a failure and the list is left
     * unchanged, so each listener receives at most one copy of each result.
     */
    fun registerRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "registerRelationLiteCallback",
            sessionId = sessionId
        )
        if (!relationLiteCallbacks.contains(callback)) {
            RelationLiteTracker.trackSuccess(name = "registerRelationLiteCallback", sessionId)
            relationLiteCallbacks.add(callback)
        } else {
            RelationLiteTracker.trackFail(
                name = "registerRelationLiteCallback",
                sessionId = sessionId,
                errorMsg = "callback has already registered"
            )
        }
    }

    /**
     * Tracked as a success even when the callback was never registered, since the removal result
     * is not checked.
     */
    fun unregisterRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "unregisterRelationLiteCallback",
            sessionId = sessionId
        )
        relationLiteCallbacks.remove(callback)
        RelationLiteTracker.trackSuccess(name = "unregisterRelationLiteCallback", sessionId)
    }

    /**
     * After adding, it flushes at once, so an invite that arrived before any listener existed is
     * handed to the listeners registered at that moment; listeners added later do not see it
     * because the slot is cleared on delivery.
     */
    fun registerRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "registerRelationLiteInviteCallback",
            sessionId = sessionId
        )
        if (!relationLiteInviteCallbacks.contains(callback)) {
            relationLiteInviteCallbacks.add(callback)
            flushPendingInvitePayloadsIfNeeded()
            RelationLiteTracker.trackSuccess(name = "registerRelationLiteInviteCallback", sessionId)
        } else {
            RelationLiteTracker.trackFail(
                name = "registerRelationLiteInviteCallback",
                sessionId = sessionId,
                errorMsg = "callback has already registered"
            )
        }
    }

    fun unregisterRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "unregisterRelationLiteInviteCallback",
            sessionId = sessionId
        )
        relationLiteInviteCallbacks.remove(callback)
        RelationLiteTracker.trackSuccess(name = "unregisterRelationLiteInviteCallback", sessionId)
    }

    fun openUrl(uri: Uri?): Boolean {
        val payload = parseInvitePayload(uri) ?: return false
        if (didInit && !isValidInviteScheme(payload.scheme)) {
            return false
        }
        pendingInvitePayload = payload
        flushPendingInvitePayloadsIfNeeded()
        return true
    }

    /**
     * Runs after onInit, after openUrl and after an invite listener registers; the checks run in
     * order init, scheme, listeners, so a payload waits in the slot only while no listener exists.
     */
    private fun flushPendingInvitePayloadsIfNeeded() {
        if (!didInit) {
            return
        }
        val payload = pendingInvitePayload ?: return
        if (!isValidInviteScheme(payload.scheme)) {
            pendingInvitePayload = null
            return
        }
        if (relationLiteInviteCallbacks.isEmpty()) {
            return
        }
        // The slot is cleared before dispatch, so a listener that calls openUrl from inside its
        // callback stores a new payload instead of having it erased afterwards.
        pendingInvitePayload = null
        // Iterates over an array copy so a listener may unregister itself during dispatch without
        // disturbing the loop.
        relationLiteInviteCallbacks.toTypedArray().forEach {
            // Any type other than "invite_team" is delivered as a game invite; the parser only
            // produces the two types.
            if (payload.type == "invite_team") {
                it.onTeamInviteReceived(
                    payload.openId,
                    payload.unionId,
                    payload.teamId
                )
            } else {
                it.onGameInviteReceived(
                    payload.openId,
                    payload.unionId
                )
            }
        }
    }

    /**
     * Performs only structural checks: scheme starting with "tds" in any case, host invite_game or
     * invite_team, and at least one of open_id or union_id; the exact clientId match is left to
     * isValidInviteScheme.
     */
    private fun parseInvitePayload(uri: Uri?): RelationLiteInvitePayload? {
        if (uri == null) {
            return null
        }
        val scheme = uri.scheme ?: return null
        if (!scheme.lowercase(Locale.ROOT).startsWith("tds")) {
            return null
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // Because the host was lowercased, "INVITE_TEAM" is also accepted, and the stored type is
        // always the lowercase constant.
        val type = when (host) {
            "invite_game" -> "invite_game"
            "invite_team" -> "invite_team"
            else -> return null
        }
        val openId = getQueryParameterPreservingPlus(uri, "open_id")
        val unionId = getQueryParameterPreservingPlus(uri, "union_id")
        val teamId = getQueryParameterPreservingPlus(uri, "team_id")
        if (openId.isEmpty() && unionId.isEmpty()) {
            return null
        }
        // A team invite without team_id is rejected, while a game invite ignores team_id and
        // stores whatever was read, possibly an empty string.
        if (type == "invite_team" && teamId.isEmpty()) {
            return null
        }
        return RelationLiteInvitePayload(scheme, type, openId, unionId, teamId)
    }

    // Reads the raw query so that '+' is kept instead of being turned into a space.
    private fun getQueryParameterPreservingPlus(uri: Uri, key: String): String {
        // A missing query yields "" for every key, which the caller treats as absent. Example: for
        // "open_id=a%2Bb+c&team_id=7", key open_id decodes to "a+b+c" because Uri.decode turns
        // percent escapes back into characters but leaves '+' unchanged.
        val encodedQuery = uri.encodedQuery ?: return ""
        encodedQuery.split("&").forEach { pair ->
            val separator = pair.indexOf("=")
            // A pair without '=' counts as a key with an empty value; keys are decoded before
            // comparison and the first matching pair wins.
            val encodedKey = if (separator >= 0) pair.substring(0, separator) else pair
            if (Uri.decode(encodedKey) == key) {
                val encodedValue = if (separator >= 0) pair.substring(separator + 1) else ""
                return Uri.decode(encodedValue)
            }
        }
        return ""
    }

    /**
     * Case-insensitive exact match: with clientId "Abc", the schemes "tdsabc" and "TDSABC" both
     * pass, while "tdsabcd" fails.
     */
    private fun isValidInviteScheme(scheme: String?): Boolean {
        if (scheme == null) {
            return false
        }
        val lowerScheme = scheme.lowercase(Locale.ROOT)
        if (clientId.isEmpty()) {
            return false
        }
        return lowerScheme == "tds$clientId".lowercase(Locale.ROOT)
    }

    /**
     * Broadcasts the code to every relation listener, using an array copy so listeners can
     * unregister during the loop.
     */
    fun notifyRelationLiteResult(code: Int) {
        relationLiteCallbacks.toTypedArray().forEach {
            it.onRelationLiteResult(code)
        }
    }

    /**
     * The copy is taken under the lock and callbacks run outside it; an exception from one
     * callback is logged and skips the remaining callbacks for this event.
     */
    fun notifyKeyboardShow() {
        try {
            logInfo("Keyboard shown")
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach { it.onKeyboardShow() }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard show: ${e.message}")
        }
    }

    fun notifyKeyboardHidden() {
        try {
            logInfo("Keyboard hidden")
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach { it.onKeyboardHidden() }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard hidden: ${e.message}")
        }
    }

    /**
     * Passes both values through unchanged; the two heights are computed by whoever calls this
     * notifier.
     */
    fun notifyKeyboardHeightChange(totalBottomHeight: Int, keyboardHeight: Int) {
        try {
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach {
                it.onKeyboardHeightChanged(
                    totalBottomHeight,
                    keyboardHeight
                )
            }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard height change: ${e.message}")
        }
    }

    /**
     * Same duplicate rule as the other register methods: a second add of the same callback is
     * tracked as a failure and ignored.
     */
    fun registerKeyboardChangeCallback(callback: KeyboardChangeCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "registerKeyboardChangeCallback",
            sessionId = sessionId
        )
        if (!keyboardChangeCallbacks.contains(callback)) {
            RelationLiteTracker.trackSuccess(name = "registerKeyboardChangeCallback", sessionId)
            keyboardChangeCallbacks.add(callback)
        } else {
            RelationLiteTracker.trackFail(
                name = "registerKeyboardChangeCallback",
                sessionId = sessionId,
                errorMsg = "callback has already registered"
            )
        }
    }

    /**
     * Success is tracked before the removal and regardless of whether the callback was registered.
     */
    fun unregisterKeyboardChangeCallback(callback: KeyboardChangeCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "unregisterKeyboardChangeCallback",
            sessionId = sessionId
        )
        RelationLiteTracker.trackSuccess(name = "unregisterKeyboardChangeCallback", sessionId)
        keyboardChangeCallbacks.remove(callback)
    }

    /**
     * Refreshes the same app id and URL fields as doOnLoggedIn before launching, so the screen
     * reads current initializer values even if no login status event has arrived.
     */
    fun inviteGame() {
        this.tapAppId = initializerService.appId?.toString() ?: ""
        this.goTapAddFriendUri = initializerService.relationAddFriendUrl ?: ""
        this.goTapUri = initializerService.getRelationUrl("uri") ?: ""
        this.goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        // 添加占位符
        if (goTapUri.isNotEmpty()) {
            this.goTapUri = goTapUri.appendSessionPlaceholder()
        }
        if (goTapUrl.isNotEmpty()) {
            this.goTapUrl = goTapUrl.appendSessionPlaceholder(true)
        }

        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "inviteGame",
            sessionId = sessionId,
        )
        // When not logged in, the outcome reaches callers only through notifyRelationLiteResult
        // with 700001, since this method has no direct callback.
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail(
                name = "inviteGame",
                sessionId = sessionId,
                errorMsg = "not login",
            )
            return
        }
        val context = TapTapKit.getContext()
        // Landscape uses the dialog activity with no custom animation; portrait uses the messenger
        // activity with a bottom-to-top slide. Both open the invite list page.
        if (isLandscape()) {
            val intent = Intent(context, RelationDialogActivity::class.java)
            // NEW_TASK lets startActivity succeed when the kit context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val extras = Bundle()
            extras.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
            intent.putExtras(extras)
            context.startActivity(intent)
        } else {
            val options = ActivityOptions.makeCustomAnimation(
                context,
                R.anim.anim_portrait_slide_enter_bottom_top,
                R.anim.anim_portrait_slide_exit_top_bottom
            ).toBundle()
            val intent = Intent(context, PortraitMessengerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val extras = Bundle()
            extras.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
            intent.putExtras(extras)
            context.startActivity(intent, options)
        }
        RelationLiteTracker.trackSuccess(name = "inviteGame", sessionId)
    }

    /**
     * Identical to inviteGame, except the caller's team id is also passed under "KEY_TEAM_ID" in
     * both orientations; the id is forwarded without any check for empty values.
     */
    fun inviteTeam(teamId: String) {
        this.tapAppId = initializerService.appId?.toString() ?: ""
        this.goTapAddFriendUri = initializerService.relationAddFriendUrl ?: ""
        this.goTapUri = initializerService.getRelationUrl("uri") ?: ""
        this.goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        // 添加占位符
        if (goTapUri.isNotEmpty()) {
            this.goTapUri = goTapUri.appendSessionPlaceholder()
        }
        if (goTapUrl.isNotEmpty()) {
            this.goTapUrl = goTapUrl.appendSessionPlaceholder(true)
        }

        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "inviteTeam",
            sessionId = sessionId,
        )
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail(
                name = "inviteTeam",
                sessionId = sessionId,
                errorMsg = "not login",
            )
            return
        }
        val context = TapTapKit.getContext()
        if (isLandscape()) {
            val intent = Intent(context, RelationDialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val extras = Bundle()
            extras.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
            extras.putString("KEY_TEAM_ID", teamId)
            intent.putExtras(extras)
            context.startActivity(intent)
        } else {
            val options = ActivityOptions.makeCustomAnimation(
                context,
                R.anim.anim_portrait_slide_enter_bottom_top,
                R.anim.anim_portrait_slide_exit_top_bottom
            ).toBundle()
            val intent = Intent(context, PortraitMessengerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val extras = Bundle()
            extras.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
            extras.putString("KEY_TEAM_ID", teamId)
            intent.putExtras(extras)
            context.startActivity(intent, options)
        }
        RelationLiteTracker.trackSuccess(name = "inviteTeam", sessionId)
    }

    /**
     * An empty nextPageToken is forwarded to the repository as is; the callback receives either
     * list results or onRequestError, never both.
     */
    fun getFriendsList(
        nextPageToken: String = "",
        callback: TapTapRelationRequestCallback
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "getFriendsList",
            sessionId = sessionId
        )
        // Login is checked before scope, so a logged-out user always gets 700001 even if the scope
        // is also missing; each failure is reported both to this callback and to every relation
        // listener.
        if (!checkLogin()) {
            callback.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail(
                name = "getFriendsList",
                sessionId = sessionId,
                errorMsg = "not login"
            )
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(700002, "no user_friends scope")
            RelationLiteTracker.trackFail(
                name = "getFriendsList",
                sessionId = sessionId,
                errorMsg = "no user_friends scope"
            )
            return
        }
        RelationLiteRepository.getFriendsList(
            nextPageToken,
            object : TapTapCallback<RelationLiteUserList> {
                override fun onSuccess(result: RelationLiteUserList) {
                    RelationLiteTracker.trackSuccess("getFriendsList", sessionId)
                    // The continuation token is passed only when the server marks the page
                    // truncated, so an empty token tells the caller it has the last page.
                    callback.onFriendsListResult(
                        result.list,
                        if (result.isTruncated) result.nextContinuationToken else ""
                    )
                }

                override fun onFail(exception: TapTapException) {
                    // Server failures use code -1 and a readable message from getErrorMessage,
                    // with the given text as fallback; relation listeners are not notified in this
                    // case.
                    callback.onRequestError(
                        -1,
                        exception.getErrorMessage("获取好友列表失败")
                    )
                    RelationLiteTracker.trackFail(
                        "getFriendsList",
                        sessionId,
                        errorMsg = "server request error: ${exception.message}"
                    )
                }
            }
        )
    }

    /**
     * Follows the same steps as getFriendsList; only the repository call, the result method and
     * the fallback error text differ.
     */
    fun getFollowingList(
        nextPageToken: String = "",
        callback: TapTapRelationRequestCallback
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "getFollowingList",
            sessionId = sessionId
        )
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            callback.onRequestError(700001, "not login")
            RelationLiteTracker.trackFail(
                name = "getFollowingList",
                sessionId = sessionId,
                errorMsg = "not login"
            )
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(700002, "no user_friends scope")
            RelationLiteTracker.trackFail(
                name = "getFollowingList",
                sessionId = sessionId,
                errorMsg = "no user_friends scope"
            )
            return
        }
        RelationLiteRepository.getFollowingList(
            nextPageToken,
            object : TapTapCallback<RelationLiteUserList> {
                override fun onSuccess(result: RelationLiteUserList) {
                    RelationLiteTracker.trackSuccess("getFollowingList", sessionId)
                    callback.onFollowingListResult(
                        result.list,
                        if (result.isTruncated) result.nextContinuationToken else ""
                    )
                }

                override fun onFail(exception: TapTapException) {
                    callback.onRequestError(
                        -1,
                        exception.getErrorMessage("获取关注列表失败")
                    )
                    RelationLiteTracker.trackFail(
                        "getFollowingList",
                        sessionId,
                        errorMsg = "server request error: ${exception.message}"
                    )
                }
            }
        )
    }

    /**
     * Follows the same steps as getFriendsList, with fans endpoints and result method.
     */
    fun getFansList(
        nextPageToken: String = "",
        callback: TapTapRelationRequestCallback
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "getFansList",
            sessionId = sessionId
        )
        if (!checkLogin()) {
            callback.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail(
                name = "getFansList",
                sessionId = sessionId,
                errorMsg = "not login"
            )
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(700002, "no user_friends scope")
            RelationLiteTracker.trackFail(
                name = "getFansList",
                sessionId = sessionId,
                errorMsg = "no user_friends scope"
            )
            return
        }
        RelationLiteRepository.getFansList(
            nextPageToken,
            object : TapTapCallback<RelationLiteUserList> {
                override fun onSuccess(result: RelationLiteUserList) {
                    RelationLiteTracker.trackSuccess("getFansList", sessionId)
                    callback.onFansListResult(
                        result.list,
                        if (result.isTruncated) result.nextContinuationToken else ""
                    )
                }

                override fun onFail(exception: TapTapException) {
                    callback.onRequestError(
                        -1,
                        exception.getErrorMessage("获取粉丝列表失败")
                    )
                    RelationLiteTracker.trackFail(
                        "getFansList",
                        sessionId,
                        errorMsg = "server request error: ${exception.message}"
                    )
                }
            }
        )
    }

    /**
     * Requires login but, unlike the list queries, does not check the user_friends scope; the
     * callback is optional, so with null the outcome is visible only through tracking and, for the
     * login failure, relation listeners.
     */
    fun syncRelationshipWithOpenId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "syncRelationshipWithOpenId",
            sessionId = sessionId
        )
        if (!checkLogin()) {
            callback?.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail(
                name = "syncRelationshipWithOpenId",
                sessionId = sessionId,
                errorMsg = "not login"
            )
            return
        }
        RelationLiteRepository.syncRelationship(
            action, nickname, friendNickname,
            friendOpenId = friendOpenId,
            callback = object : TapTapCallback<Boolean> {
                // The Boolean result is not inspected, so any successful response reports success,
                // with an empty union id beside the open id.
                override fun onSuccess(result: Boolean) {
                    callback?.onSyncRelationshipSuccess(friendOpenId, "")
                    RelationLiteTracker.trackSuccess("syncRelationshipWithOpenId", sessionId)
                }

                override fun onFail(exception: TapTapException) {
                    callback?.onSyncRelationshipFail(
                        exception.message,
                        friendOpenId,
                        ""
                    )
                    RelationLiteTracker.trackFail(
                        "syncRelationshipWithOpenId",
                        sessionId,
                        errorMsg = "server request error: ${exception.message}"
                    )
                }
            }
        )
    }

    /**
     * Mirror of syncRelationshipWithOpenId, sending the union id instead and reporting it in the
     * second position with an empty open id.
     */
    fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "syncRelationshipWithUnionId",
            sessionId = sessionId
        )
        if (!checkLogin()) {
            callback?.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail(
                name = "syncRelationshipWithUnionId",
                sessionId = sessionId,
                errorMsg = "not login"
            )
            return
        }
        RelationLiteRepository.syncRelationship(
            action, nickname, friendNickname,
            friendUnionId = friendUnionId,
            callback = object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    callback?.onSyncRelationshipSuccess("", friendUnionId)
                    RelationLiteTracker.trackSuccess("syncRelationshipWithUnionId", sessionId)
                }

                override fun onFail(exception: TapTapException) {
                    callback?.onSyncRelationshipFail(
                        exception.message,
                        "",
                        friendUnionId
                    )
                    RelationLiteTracker.trackFail(
                        "syncRelationshipWithUnionId",
                        sessionId,
                        errorMsg = "server request error: ${exception.message}"
                    )
                }
            }
        )
    }

    /**
     * Always uses the dialog activity whatever the orientation, and passes both ids even when one
     * is empty.
     */
    fun showTapUserProfile(openId: String, unionId: String) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart(
            name = "showTapUserProfile",
            sessionId = sessionId
        )
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail(
                name = "showTapUserProfile",
                sessionId = sessionId,
                errorMsg = "not login"
            )
            return
        }
        val context = TapTapKit.getContext()
        context.startActivity(Intent(context, RelationDialogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("KEY_TARGET_PAGE", PAGE_USER_PROFILE).putExtra("KEY_OPEN_ID", openId).putExtra("KEY_UNION_ID", unionId))
        RelationLiteTracker.trackSuccess(name = "showTapUserProfile", sessionId)
    }

    /**
     * Logged in means the current account has an access token whose kid is non-empty; a null
     * account, token or kid counts as logged out.
     */
    private fun checkLogin(): Boolean {
        val kid = loginService.currentTapAccount?.accessToken?.kid
        return !kid.isNullOrEmpty()
    }

    /**
     * A missing account, token or scope collection counts as lacking the scope, so the list
     * queries fail with 700002.
     */
    private fun checkFriendsScope(): Boolean {
        val scopes = loginService.currentTapAccount?.sdkToken?.scopes
        return scopes?.contains("user_friends") ?: false
    }
}
