package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.ConnectListener
import com.taptap.sdk.battle.CreateRoomListener
import com.taptap.sdk.battle.DisconnectListener
import com.taptap.sdk.battle.GetRoomListListener
import com.taptap.sdk.battle.JoinRoomListener
import com.taptap.sdk.battle.LeaveRoomListener
import com.taptap.sdk.battle.MatchRoomListener
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.ErrorCode
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomListData
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.json.TapJson
import kotlin.text.Charsets
import kotlinx.serialization.decodeFromString

/**
 * Routes native results back to callers: each request's listener and tracking session are stored
 * under its reqID, and each callback removes both before reporting the outcome.
 */
internal object BattleManager {

    // Field declarations
    private val reqSessionMap: MutableMap<Long, String> = mutableMapOf()
    /**
     * Each listener map is locked on itself, and reqSessionMap uses a separate lock. The callbacks
     * release one lock before taking the next, so the locks are never nested.
     */
    private val connectListenerMap: MutableMap<Long, ConnectListener> = mutableMapOf()
    private val disconnectListenerMap: MutableMap<Long, DisconnectListener> = mutableMapOf()
    private val createRoomListenerMap: MutableMap<Long, CreateRoomListener> = mutableMapOf()
    private val matchRoomListenerMap: MutableMap<Long, MatchRoomListener> = mutableMapOf()
    private val getRoomListListenerMap: MutableMap<Long, GetRoomListListener> = mutableMapOf()
    private val joinRoomListenerMap: MutableMap<Long, JoinRoomListener> = mutableMapOf()
    private val leaveRoomListenerMap: MutableMap<Long, LeaveRoomListener> = mutableMapOf()
    /**
     * Holds connection-wide callbacks that are not tied to any reqID. Every entry receives each
     * notification.
     */
    private val battleNotificationCallbacks: MutableList<TapOnlineBattleCallback> = mutableListOf()

    /**
     * 登录回调
     */
    internal fun onSignInCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        logInfo("onSignInCallback: reqID=$reqID, clientID=$clientID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId（即使没有 listener 也要清理）
        val sessionId = synchronized(reqSessionMap) {
            // Removed before the listener lookup so the session entry is cleared even when no
            // listener is waiting. A missing session is tracked as the empty string.
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(connectListenerMap) {
            // remove() under the lock hands the listener to at most one caller, so a repeated
            // callback for the same reqID finds null and returns.
            connectListenerMap.remove(reqID)
        }

        // Without a listener nothing is tracked, but the session entry above has already been
        // cleared.
        if (listener == null) return

        // If the listener throws, the error is logged and tracked as a connect failure. A success
        // event may already have been tracked just before, so one request can record both.
        try {
            if (success) {
                val jsonString = String(data, Charsets.UTF_8)
                // An empty or undecodable payload does not turn this into a failure. Sign-in still
                // succeeds, with an empty playerId.
                val response: Map<String, String>? = if (jsonString.isEmpty()) {
                    null
                } else {
                    try {
                        TapJson.json.decodeFromString<Map<String, String>>(jsonString)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
                val playerId = response?.get("playerId") ?: ""
                // 埋点：登录成功
                BattleTracker.trackSuccess("connect", sessionId)
                listener.onSuccess(playerId)
            } else {
                // On failure the whole payload is parsed as an error, and its code and message go
                // to both the tracker and the listener.
                val errorResponse = parseErrorResponse(data)
                // 埋点：登录失败
                BattleTracker.trackFail(
                    "connect", sessionId,
                    errorCode = errorResponse.code, errorMsg = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("ConnectListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "connect", sessionId,
                errorMsg = e.message
            )
        }
    }

    /**
     * 登出回调
     */
    internal fun onSignOutCallback(reqID: Long, clientID: String) {
        logInfo("onSignOutCallback: reqID=$reqID, clientID=$clientID")

        // 从 reqSessionMap 中获取并删除 sessionId（即使没有 listener 也要清理）
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        // Sign-out carries no success flag or payload, so a found listener is always given
        // onSuccess.
        val listener = synchronized(disconnectListenerMap) {
            disconnectListenerMap.remove(reqID)
        }

        listener?.let {
            try {
                // 埋点：登出成功
                BattleTracker.trackSuccess("disconnect", sessionId)
                it.onSuccess()
            } catch (e: Exception) {
                logError("DisconnectListener callback error", e)
                // 埋点：回调异常
                BattleTracker.trackFail(
                    "disconnect", sessionId,
                    errorMsg = e.message
                )
            }
        }
    }

    /**
     * 断开连接通知回调：网络问题断线或被踢下线
     */
    internal fun onDisconnectNotification(clientID: String, data: ByteArray) {
        // Unlike the request callbacks, this notification has no reqID. It goes to every
        // registered battle callback instead of one listener.
        logError("onDisconnectNotification: clientID=$clientID - 网络问题断线或被踢下线")

        val error = parseErrorResponse(data)
        logError("DisconnectNotification error: code=${error.code}, msg=${error.msg}")

        // Runs even when the error payload carries no usable details, because the disconnect
        // itself is what callers need to know.
        dispatchCallback(battleNotificationCallbacks) { 
            it.onDisconnectNotification(error) 
        }
    }

    /**
     * 创建房间回调
     */
    internal fun onCreateRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        logInfo("onCreateRoomCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(createRoomListenerMap) {
            createRoomListenerMap.remove(reqID)
        }

        // Same ordering as sign-in: the session is cleared first, then the listener is taken out
        // at most once.
        if (listener == null) return

        try {
            if (success) {
                // Unlike sign-in, a success without a decodable room wrapper is turned into a
                // failure. Empty data and JSON errors both end up null here.
                val response = try {
                    val jsonString = String(data, Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<_BattleRoomInfoWrapper>(jsonString)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    logError("Failed to parse success response", e)
                    null
                }
                if (response != null) {
                    // 埋点：创建房间成功
                    BattleTracker.trackSuccess("createRoom", sessionId)
                    listener.onSuccess(response.roomInfo)
                } else {
                    // The parse-failure tracking sends only the message, not ERROR_UNKNOWN's code.
                    // This differs from getRoomList, which sends its -1 code.
                    val errorResponse = ErrorResponse(
                        code = ErrorCode.ERROR_UNKNOWN.code,
                        msg = "Failed to parse room info"
                    )
                    // 埋点：解析失败
                    BattleTracker.trackFail(
                        "createRoom", sessionId,
                        errorMsg = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：创建房间失败
                BattleTracker.trackFail(
                    "createRoom", sessionId,
                    errorCode = errorResponse.code, errorMsg = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            // A throw from onSuccess or onFailure lands here and adds a second, failure tracking
            // event for the same session.
            logError("CreateRoomListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "createRoom", sessionId,
                errorMsg = e.message
            )
        }
    }

    /**
     * 匹配房间回调
     */
    internal fun onMatchRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        logInfo("onMatchRoomCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(matchRoomListenerMap) {
            matchRoomListenerMap.remove(reqID)
        }

        if (listener == null) return

        try {
            if (success) {
                // Same rule as createRoom: room info that cannot be decoded becomes a failure with
                // ERROR_UNKNOWN.
                val response = try {
                    val jsonString = String(data, Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<_BattleRoomInfoWrapper>(jsonString)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    logError("Failed to parse success response", e)
                    null
                }
                if (response != null) {
                    // 埋点：匹配房间成功
                    BattleTracker.trackSuccess("matchRoom", sessionId)
                    listener.onSuccess(response.roomInfo)
                } else {
                    val errorResponse = ErrorResponse(
                        code = ErrorCode.ERROR_UNKNOWN.code,
                        msg = "Failed to parse room info"
                    )
                    // 埋点：解析失败
                    BattleTracker.trackFail(
                        "matchRoom", sessionId,
                        errorMsg = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：匹配房间失败
                BattleTracker.trackFail(
                    "matchRoom", sessionId,
                    errorCode = errorResponse.code, errorMsg = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("MatchRoomListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "matchRoom", sessionId,
                errorMsg = e.message
            )
        }
    }

    /**
     * 获取房间列表回调
     */
    internal fun onGetRoomListCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        logInfo("onGetRoomListCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(getRoomListListenerMap) {
            getRoomListListenerMap.remove(reqID)
        }

        if (listener == null) return

        try {
            if (success) {
                // Here the payload is decoded directly as RoomListData with no wrapper, and the
                // decoded object is passed to the listener whole.
                val response = try {
                    val jsonString = String(data, Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<RoomListData>(jsonString)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    logError("Failed to parse success response", e)
                    null
                }
                if (response != null) {
                    // 埋点：获取房间列表成功
                    BattleTracker.trackSuccess("getRoomList", sessionId)
                    // The list is passed on as decoded. An empty room list is still a success,
                    // because only a null decode result counts as failure.
                    listener.onSuccess(response)
                } else {
                    // 解析失败，使用 code=-1
                    val errorResponse = ErrorResponse(
                        code = -1,
                        msg = "Failed to parse getRoomList response"
                    )
                    // 埋点：解析失败
                    BattleTracker.trackFail(
                        "getRoomList", sessionId,
                        errorCode = errorResponse.code, errorMsg = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：获取房间列表失败
                BattleTracker.trackFail(
                    "getRoomList", sessionId,
                    errorCode = errorResponse.code, errorMsg = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("GetRoomListListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "getRoomList", sessionId,
                errorMsg = e.message
            )
        }
    }

    /**
     * 加入房间回调
     */
    internal fun onJoinRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        logInfo("onJoinRoomCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(joinRoomListenerMap) {
            joinRoomListenerMap.remove(reqID)
        }

        if (listener == null) return

        try {
            if (success) {
                val response = try {
                    val jsonString = String(data, Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            // Same wrapper decoding as createRoom and matchRoom. Only roomInfo
                            // reaches the listener.
                            TapJson.json.decodeFromString<_BattleRoomInfoWrapper>(jsonString)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    logError("Failed to parse success response", e)
                    null
                }
                if (response != null) {
                    // 埋点：加入房间成功
                    BattleTracker.trackSuccess("joinRoom", sessionId)
                    listener.onSuccess(response.roomInfo)
                } else {
                    val errorResponse = ErrorResponse(
                        code = ErrorCode.ERROR_UNKNOWN.code,
                        msg = "Failed to parse room info"
                    )
                    // 埋点：解析失败
                    BattleTracker.trackFail(
                        "joinRoom", sessionId,
                        errorMsg = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：加入房间失败
                BattleTracker.trackFail(
                    "joinRoom", sessionId,
                    errorCode = errorResponse.code, errorMsg = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("JoinRoomListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "joinRoom", sessionId,
                errorMsg = e.message
            )
        }
    }

    /**
     * 离开房间回调
     */
    internal fun onLeaveRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        // This is the only request callback whose data may be null. It is read only when success
        // is false.
        logInfo("onLeaveRoomCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(leaveRoomListenerMap) {
            leaveRoomListenerMap.remove(reqID)
        }

        listener?.let {
            try {
                if (success) {
                    // 埋点：离开房间成功
                    BattleTracker.trackSuccess("leaveRoom", sessionId)
                    it.onSuccess()
                } else {
                    // A null payload cannot be parsed, so a failure with no data is reported as
                    // code -1 "Unknown error".
                    val errorResponse = data?.let { d ->
                        parseErrorResponse(d)
                    } ?: ErrorResponse(code = -1, msg = "Unknown error")
                    // 埋点：离开房间失败
                    BattleTracker.trackFail(
                        "leaveRoom", sessionId,
                        errorCode = errorResponse.code, errorMsg = errorResponse.msg
                    )
                    it.onFailure(errorResponse)
                }
            } catch (e: Exception) {
                // As with the other callbacks, a listener exception is logged and tracked. It
                // never propagates back to the caller of this callback.
                logError("LeaveRoomListener callback error", e)
                // 埋点：回调异常
                BattleTracker.trackFail(
                    "leaveRoom", sessionId,
                    errorMsg = e.message
                )
            }
        }
    }
}
