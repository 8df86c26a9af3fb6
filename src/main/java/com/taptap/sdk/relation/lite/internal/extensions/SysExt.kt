/*
 * Helpers for the relation module that launch coroutines, turn throwables into user-facing
 * messages, map message items to tracking type strings and open TapTap through a link. goTapTap
 * first checks, through isTapInstalled and the region-dependent tapPkgName, whether the matching
 * app is present. It then chooses a target, has appendSessionPlaceholder add a {SID} query
 * parameter, swaps in a session id and starts a view activity.
 */
package com.taptap.sdk.relation.lite.internal.extensions

import android.content.Intent
import android.net.Uri

import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.model.MessageItem

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asCoroutineDispatcher

internal const val PACKAGE_NAME_CN = "com.taptap"

internal const val PACKAGE_NAME_GLOBAL = "com.taptap.global"

/**
 * Built on first access with its own single thread named tap_messenger, but runAsync and
 * runOnMainWithDelay pass Dispatchers.IO or Dispatchers.Main, so their blocks run on those
 * dispatchers instead.
 */
internal val RelationApiScope: CoroutineScope by lazy {
    CoroutineScope(
        Executors.newSingleThreadExecutor { Thread(it, "tap_messenger") }.asCoroutineDispatcher()
    )
}

/**
 * Returns the launched Job, so the caller can cancel or join it.
 */
internal fun runAsync(block: suspend () -> Unit) = RelationApiScope.launch(Dispatchers.IO) { block() }

internal fun runOnMain(block: suspend () -> Unit) = runOnMainWithDelay(delayMillis = 0, block)

/**
 * The delay suspends the coroutine without blocking the main thread, and a delay of zero returns
 * at once, which is how runOnMain works.
 */
internal fun runOnMainWithDelay(delayMillis: Long = 0, block: suspend () -> Unit) = RelationApiScope.launch(Dispatchers.Main) {
    delay(delayMillis)
    block()
}

/**
 * Unlike runOnMain, this suspends the caller until the block has finished on the main thread.
 */
internal suspend fun dispatchMain(block: suspend () -> Unit) = withContext(Dispatchers.Main) {
    block()
}

/**
 * Values above 10 get no decimals and others at most one, rounded half up: 12.6 gives "13", 2.25
 * gives "2.3" and 10.0 gives "10".
 */
private fun Double.getFormatValue(): String {
    val df = DecimalFormat(if (this > 10) "#" else "#.#")
    df.roundingMode = RoundingMode.HALF_UP
    return df.format(this)
}

/**
 * Network availability is checked first, so with no connection every throwable gives the fixed
 * offline text. Otherwise the message comes from err.msg or message, and an empty one falls back
 * to backupErrorMessage, which itself defaults to empty.
 */
internal fun Throwable.getErrorMessage(backupErrorMessage: String = ""): String {
    return if (!NetworkUtil.isNetworkAvailable(TapTapKit.getContext())) {
        "当前无网络连接"
    } else {
        if (this is TapNetworkException) {
            err.msg.ifEmpty {
                backupErrorMessage
            }
        } else if (this is TapTapException) {
            // Already made from the server's message one level down.
            message.orEmpty().ifEmpty { backupErrorMessage }
        } else backupErrorMessage
    }
}


/**
 * Only the resolved message text is passed to the new exception.
 */
internal fun Throwable.toTapTapException(backupErrorMessage: String = ""): TapTapException {
    return TapTapException(getErrorMessage(backupErrorMessage))
}

/**
 * A type of "user" always means a text message whatever objType holds; any objType not listed maps
 * to message_uri_card.
 */
internal fun MessageItem.getTrackMessageType(): String = if (type == "user") {
    "message_words"
} else {
    when (this.objType) {
        "image" -> "message_image"
        "emoji" -> "message_emoji"
        "app" -> "message_game_card"
        "game_invite" -> "message_invite_game_online"
        "team_invite" -> "message_invite_join_game_team"
        "review" -> "message_game_review_card"
        "topic" -> "message_moment_card"
        "group" -> "message_group_card"
        "user" -> "message_user_card"
        else -> "message_uri_card"
    }
}

internal fun FriendsListItem.getName(): String {
    return this.user.alias.ifEmpty { this.user.name }
}

// Appends a session id query parameter whose value is the {SID} placeholder.
internal fun String.appendSessionPlaceholder(isWebUrl: Boolean = false): String {
    // The query is handled in encoded form, so existing escapes stay as they are. For example, a
    // query x=1 becomes x=1&sess_id={SID}, and a web URL with no query gets utm_sid={SID}.
    val uri = Uri.parse(this)
    val sessionKey = if (isWebUrl) "utm_sid" else "sess_id"
    return uri.buildUpon().apply {
        val query = uri.encodedQuery
        if (!query.isNullOrEmpty()) {
            encodedQuery(uri.encodedQuery + "&$sessionKey={SID}")
        } else {
            encodedQuery("$sessionKey={SID}")
        }
    }.build().toString()
}

internal val tapPkgName: String
    get() = if (TapRelationLiteInternal.region == RegionType.CN) {
        PACKAGE_NAME_CN
    } else PACKAGE_NAME_GLOBAL

internal fun isTapInstalled(): Boolean {
    return runCatching {
        // getPackageInfo throws when the package is missing, and runCatching turns that into
        // false.
        TapTapKit.getContext().packageManager.getPackageInfo(tapPkgName, 0) != null
    }.isSuccess
}

/**
 * When the app is installed, targetUri wins over targetUrl, with goTapUri as the default.
 * Otherwise targetUri is ignored and the default is goTapUrl. The defaults get no placeholder, and
 * the replacement matches {SID} in any case.
 */
fun goTapTap(targetUrl: String = "", targetUri: String = "", sessionId: String = "") {
    try {
        val browserUrl = if (isTapInstalled()) {
            if (targetUri.isEmpty()) {
                if (targetUrl.isEmpty()) {
                    TapRelationLiteInternal.goTapUri
                } else {
                    targetUrl.appendSessionPlaceholder(true)
                }
            } else {
                targetUri.appendSessionPlaceholder()
            }
        } else {
            if (targetUrl.isEmpty()) {
                TapRelationLiteInternal.goTapUrl
            } else {
                targetUrl.appendSessionPlaceholder(true)
            }
        }.replace("{SID}", sessionId.ifEmpty {
            generateSessionId()
        }, ignoreCase = true)

        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(browserUrl)
            // The kit context need not be an Activity, and starting an activity from a
            // non-Activity context requires this flag.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        TapTapKit.getContext().startActivity(intent)
    } catch (e: Throwable) {
        showToast("跳转失败，请检查链接")
    }
}
