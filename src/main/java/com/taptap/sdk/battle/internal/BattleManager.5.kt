package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.KickRoomPlayerListener
import com.taptap.sdk.battle.SendCustomMessageListener
import com.taptap.sdk.battle.SendFrameInputListener
import com.taptap.sdk.battle.StartFrameSyncListener
import com.taptap.sdk.battle.StopFrameSyncListener
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener
import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener
import com.taptap.sdk.battle.UpdateRoomPropertiesListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import kotlinx.serialization.decodeFromString

/**
 * Routes each request result to the listener stored under its reqID, and broadcasts room
 * notifications to every registered callback.
 */
internal object BattleManager {

    /**
     * Maps each pending reqID to the session ID used for tracking. The matching result callback
     * consumes the entry.
     */
    private val reqSessionMap = mutableMapOf<Long, String>()
    /**
     * There is one listener map per request kind, keyed by reqID. Each map is guarded by
     * synchronizing on the map itself, so the locks are independent. A lock is held only for the
     * remove, never while a listener runs.
     */
    private val updatePlayerCustomStatusListenerMap =
        mutableMapOf<Long, UpdatePlayerCustomStatusListener?>()
    private val updatePlayerCustomPropertiesListenerMap =
        mutableMapOf<Long, UpdatePlayerCustomPropertiesListener?>()
    private val updateRoomPropertiesListenerMap =
        mutableMapOf<Long, UpdateRoomPropertiesListener?>()
    private val startFrameSyncListenerMap =
        mutableMapOf<Long, StartFrameSyncListener?>()
    private val sendFrameInputListenerMap =
        mutableMapOf<Long, SendFrameInputListener?>()
    private val stopFrameSyncListenerMap =
        mutableMapOf<Long, StopFrameSyncListener?>()
    private val kickRoomPlayerListenerMap =
        mutableMapOf<Long, KickRoomPlayerListener?>()
    private val sendCustomMessageListenerMap =
        mutableMapOf<Long, SendCustomMessageListener?>()

    /**
     * Observers for room notifications. Every notification handler below fans out to all of them
     * through dispatchCallback.
     */
    private val battleNotificationCallbacks = mutableListOf<TapOnlineBattleCallback>()

    // --- Callbacks: Request ---

    internal fun onUpdatePlayerCustomStatusCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onUpdatePlayerCustomStatusCallback: reqID=$reqID, success=$success")

        val sessionId: String
        // Removing the entry makes each session ID single-use, and a missing entry falls back to
        // an empty session ID. It is dropped before the listener lookup, so it is cleared even
        // when no listener was registered.
        synchronized(reqSessionMap) { sessionId = reqSessionMap.remove(reqID) ?: "" }

        val listener: UpdatePlayerCustomStatusListener?
        synchronized(updatePlayerCustomStatusListenerMap) {
            // The listener is removed rather than read, so it fires at most once per reqID. A
            // duplicate or late callback finds nothing and returns without any tracking.
            listener = updatePlayerCustomStatusListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    // Tracking runs before the listener, so it is recorded even if the listener
                    // throws. In that case the catch below also records a failure, which gives
                    // both a success record and a fail record for one request.
                    BattleTracker.trackSuccess("updatePlayerCustomStatus", sessionId)
                    it.onSuccess()
                } else {
                    // Null data falls back to code -1 with a generic message, so onFailure always
                    // receives a non-null ErrorResponse.
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    BattleTracker.trackFail("updatePlayerCustomStatus", sessionId,
                        errorCode = error.code, errorMsg = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                // Exceptions from the listener or the tracker stop here and never reach the code
                // delivering the callback. The tracked failure carries only the exception message,
                // with no error code.
                logError("UpdatePlayerCustomStatusListener callback error", e)
                BattleTracker.trackFail("updatePlayerCustomStatus", sessionId, errorMsg = e.message)
            }
        }
    }

    internal fun onUpdatePlayerCustomPropertiesCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onUpdatePlayerCustomPropertiesCallback: reqID=$reqID, success=$success")

        val sessionId: String
        synchronized(reqSessionMap) { sessionId = reqSessionMap.remove(reqID) ?: "" }

        val listener: UpdatePlayerCustomPropertiesListener?
        synchronized(updatePlayerCustomPropertiesListenerMap) {
            listener = updatePlayerCustomPropertiesListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    BattleTracker.trackSuccess("updatePlayerCustomProperties", sessionId)
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    BattleTracker.trackFail("updatePlayerCustomProperties", sessionId,
                        errorCode = error.code, errorMsg = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("UpdatePlayerCustomPropertiesListener callback error", e)
                BattleTracker.trackFail("updatePlayerCustomProperties", sessionId, errorMsg = e.message)
            }
        }
    }

    internal fun onUpdateRoomPropertiesCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onUpdateRoomPropertiesCallback: reqID=$reqID, success=$success")

        val sessionId: String
        synchronized(reqSessionMap) { sessionId = reqSessionMap.remove(reqID) ?: "" }

        val listener: UpdateRoomPropertiesListener?
        synchronized(updateRoomPropertiesListenerMap) {
            listener = updateRoomPropertiesListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    BattleTracker.trackSuccess("updateRoomProperties", sessionId)
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    BattleTracker.trackFail("updateRoomProperties", sessionId,
                        errorCode = error.code, errorMsg = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("UpdateRoomPropertiesListener callback error", e)
                BattleTracker.trackFail("updateRoomProperties", sessionId, errorMsg = e.message)
            }
        }
    }

    internal fun onStartBattleCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onStartBattleCallback: reqID=$reqID, success=$success")

        val sessionId: String
        synchronized(reqSessionMap) { sessionId = reqSessionMap.remove(reqID) ?: "" }

        val listener: StartFrameSyncListener?
        synchronized(startFrameSyncListenerMap) {
            listener = startFrameSyncListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    BattleTracker.trackSuccess("startFrameSync", sessionId)
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    BattleTracker.trackFail("startFrameSync", sessionId,
                        errorCode = error.code, errorMsg = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("StartFrameSyncListener callback error", e)
                BattleTracker.trackFail("startFrameSync", sessionId, errorMsg = e.message)
            }
        }
    }

    internal fun onSendInputCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onSendInputCallback: reqID=$reqID, success=$success")

        // The session entry is dropped without being tracked
        synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
        // Send-input results are tracked neither as success nor as failure, and listener
        // exceptions are only logged.
        val listener: SendFrameInputListener?
        synchronized(sendFrameInputListenerMap) {
            listener = sendFrameInputListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("SendFrameInputListener callback error", e)
            }
        }
    }

    internal fun onStopBattleCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onStopBattleCallback: reqID=$reqID, success=$success")

        val sessionId: String
        synchronized(reqSessionMap) { sessionId = reqSessionMap.remove(reqID) ?: "" }

        val listener: StopFrameSyncListener?
        synchronized(stopFrameSyncListenerMap) {
            listener = stopFrameSyncListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    BattleTracker.trackSuccess("stopFrameSync", sessionId)
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    BattleTracker.trackFail("stopFrameSync", sessionId,
                        errorCode = error.code, errorMsg = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("StopFrameSyncListener callback error", e)
                BattleTracker.trackFail("stopFrameSync", sessionId, errorMsg = e.message)
            }
        }
    }

    internal fun onKickRoomPlayerCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onKickRoomPlayerCallback: reqID=$reqID, success=$success")

        val sessionId: String
        synchronized(reqSessionMap) { sessionId = reqSessionMap.remove(reqID) ?: "" }

        val listener: KickRoomPlayerListener?
        synchronized(kickRoomPlayerListenerMap) {
            listener = kickRoomPlayerListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    BattleTracker.trackSuccess("kickRoomPlayer", sessionId)
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    BattleTracker.trackFail("kickRoomPlayer", sessionId,
                        errorCode = error.code, errorMsg = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("KickRoomPlayerListener callback error", e)
                BattleTracker.trackFail("kickRoomPlayer", sessionId, errorMsg = e.message)
            }
        }
    }

    internal fun onSendCustomMessageCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        logInfo("onSendCustomMessageCallback: reqID=$reqID, success=$success")

        // This path reads no session ID and records no tracking. Only the listener entry is
        // consumed.
        val listener: SendCustomMessageListener?
        synchronized(sendCustomMessageListenerMap) {
            listener = sendCustomMessageListenerMap.remove(reqID)
        }

        listener?.let {
            try {
                if (success) {
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(-1, "Unknown error")
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("SendCustomMessageListener callback error", e)
            }
        }
    }

    // --- Callbacks: Notification ---

    internal fun onEnterRoomNotification(clientID: String, data: ByteArray) {
        // A parse failure at any stage leaves this null, so a bad payload never raises out of this
        // method.
        var notification: EnterRoomN? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            // An empty payload is skipped without logging and without dispatch.
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<EnterRoomN>(jsonString)
                } catch (e: Exception) {
                    // A payload that does not decode as EnterRoomN is logged and leaves the
                    // notification null, so no callback fires.
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            // The outer catch covers the UTF-8 conversion and anything thrown while logging a
            // decode failure.
            logError("Failed to parse notification", e)
        }
        // Every registered callback receives the decoded room ID and player info. Dispatch is
        // skipped entirely when decoding failed.
        notification?.let { n ->
            dispatchCallback(battleNotificationCallbacks) { callback ->
                callback.onPlayerEnterRoom(n.roomId, n.playerInfo)
            }
        }
    }

    internal fun onLeaveRoomNotification(clientID: String, data: ByteArray) {
        // Leave and offline notifications share the TripleStrN shape and read the same roomId and
        // playerId fields.
        var notification: TripleStrN? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<TripleStrN>(jsonString)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
        }
        notification?.let { n ->
            dispatchCallback(battleNotificationCallbacks) { callback ->
                callback.onPlayerLeaveRoom(n.roomId, n.playerId)
            }
        }
    }

    internal fun onPlayerOfflineNotification(clientID: String, data: ByteArray) {
        var notification: TripleStrN? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<TripleStrN>(jsonString)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
        }
        notification?.let { n ->
            dispatchCallback(battleNotificationCallbacks) { callback ->
                callback.onPlayerOffline(n.roomId, n.playerId)
            }
        }
    }

    internal fun onPlayerCustomStatusNotification(clientID: String, data: ByteArray) {
        var notification: CustomStatusN? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<CustomStatusN>(jsonString)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
        }
        // The status is passed on exactly as decoded, with no validation here.
        notification?.let { n ->
            dispatchCallback(battleNotificationCallbacks) { callback ->
                callback.onPlayerCustomStatusChange(n.roomId, n.playerId, n.status)
            }
        }
    }

}
