package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.KickRoomPlayerListener
import com.taptap.sdk.battle.SendCustomMessageListener
import com.taptap.sdk.battle.SendFrameInputListener
import com.taptap.sdk.battle.StartFrameSyncListener
import com.taptap.sdk.battle.StopFrameSyncListener
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.UpdateRoomPropertiesListener
import com.taptap.sdk.battle.model.ErrorCode
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote

/**
 * Routes battle requests to TapOnlineBattleRemote. Each request gets a fresh reqID from
 * nextReqID(). Its listener is stored under that ID, and so is its tracking session for tracked
 * calls. Every map is guarded by its own monitor, and no block holds two monitors at once.
 */
internal object BattleManager {

    // 回调 Maps
    private val startFrameSyncListenerMap: MutableMap<Long, StartFrameSyncListener>
    private val updateRoomPropertiesListenerMap: MutableMap<Long, UpdateRoomPropertiesListener>
    private val sendFrameInputListenerMap: MutableMap<Long, SendFrameInputListener>
    private val stopFrameSyncListenerMap: MutableMap<Long, StopFrameSyncListener>
    private val kickRoomPlayerListenerMap: MutableMap<Long, KickRoomPlayerListener>
    private val sendCustomMessageListenerMap: MutableMap<Long, SendCustomMessageListener>

    // 系统消息回调列表
    private val battleNotificationCallbacks: MutableList<TapOnlineBattleCallback>

    // 请求-会话映射表
    private val reqSessionMap: MutableMap<Long, String>

    fun updateRoomProperties(roomName: String, properties: String, listener: UpdateRoomPropertiesListener?) {
        val sessionId = generateSessionId()
        // Tracking starts before the login check, so a call made while logged out is still
        // recorded as a started and then failed attempt.
        BattleTracker.trackStart("updateRoomProperties", sessionId)

        if (!checkLogin()) {
            logError("updateRoomProperties: User not logged in")
            BattleTracker.trackFail("updateRoomProperties", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                message = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val reqString = TapJson.encodeToString(_UpdateRoomPropsReq(roomName, properties))
            // A serialization failure is reported as ERROR_UNKNOWN before any reqID is taken, so
            // nothing is stored in the maps for it.
            if (reqString == null) {
                logError("updateRoomProperties: Failed to serialize request")
                BattleTracker.trackFail("updateRoomProperties", sessionId, errorMessage = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(
                    code = ErrorCode.ERROR_UNKNOWN.code,
                    message = "Failed to serialize request"
                ))
                return
            }
            
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            // The listener is stored before the native call. If the call returns nonzero it is
            // taken back out below, so entries remain only for requests whose call returned 0.
            listener?.let {
                synchronized(updateRoomPropertiesListenerMap) {
                    updateRoomPropertiesListenerMap[reqID] = it
                }
            }

            // Links reqID to this call's tracking session. It is removed again on a nonzero
            // return.
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            // The JSON request goes to the native side as UTF-8 bytes.
            val ret = TapOnlineBattleRemote.updateRoomProperties(
                reqID,
                clientID,
                reqString.toByteArray(Charsets.UTF_8)
            )
            // A nonzero return is passed through as the ErrorResponse code. For example, ret = 5
            // gives code 5 and message "native error: 5".
            if (ret != 0) {
                // 跟踪调用失败
                BattleTracker.trackFail("updateRoomProperties", sessionId, errorCode = ret)

                // The listener is removed inside the lock but invoked outside it, so a listener
                // that calls back into BattleManager does not run while this map is locked.
                // Removing it first also means this path delivers the failure at most once.
                val callback = synchronized(updateRoomPropertiesListenerMap) {
                    updateRoomPropertiesListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    message = "native error: $ret"
                ))
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and tracked here, and they do not propagate to the caller. The
            // listener is not called from this block.
            logError("updateRoomProperties failed", e)
            // 记录异常
            BattleTracker.trackFail("updateRoomProperties", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * Takes no payload; only reqID and clientID reach the native call.
     */
    fun startFrameSync(
        listener: StartFrameSyncListener? = null
    ){
        val sessionId = generateSessionId()
        BattleTracker.trackStart("startFrameSync", sessionId)

        if (!checkLogin()) {
            logError("startBattle: User not logged in")
            BattleTracker.trackFail("startBattle", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                message = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            listener?.let {
                synchronized(startFrameSyncListenerMap) {
                    startFrameSyncListenerMap[reqID] = it
                }
            }

            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            val ret = TapOnlineBattleRemote.startFrameSync(
                reqID,
                clientID
            )
            if (ret != 0) {
                // 跟踪调用失败
                BattleTracker.trackFail("startFrameSync", sessionId, errorCode = ret)

                val callback = synchronized(startFrameSyncListenerMap) {
                    startFrameSyncListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    message = "native error: $ret"
                ))
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("startBattle failed", e)
            // 记录异常
            BattleTracker.trackFail("startFrameSync", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * Frame input is not tracked: it has no session ID and adds no reqSessionMap entry, unlike the
     * room calls above.
     */
    fun sendFrameInput(data: String, listener: SendFrameInputListener? = null) {
        if (!checkLogin()) {
            logError("sendFrameInput: User not logged in")
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                message = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val reqString = TapJson.encodeToString(_SendFrameInputReq(data))
            if (reqString == null) {
                logError("sendFrameInput: Failed to serialize request")
                listener?.onFailure(ErrorResponse(
                    code = ErrorCode.ERROR_UNKNOWN.code,
                    message = "Failed to serialize request"
                ))
                return
            }
            
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            // Same order as updateRoomProperties: the listener is stored first and removed again
            // if the native call returns nonzero.
            listener?.let {
                synchronized(sendFrameInputListenerMap) {
                    sendFrameInputListenerMap[reqID] = it
                }
            }

            val ret = TapOnlineBattleRemote.sendFrameInput(
                reqID,
                clientID,
                reqString.toByteArray(Charsets.UTF_8)
            )
            if (ret != 0) {
                val callback = synchronized(sendFrameInputListenerMap) {
                    sendFrameInputListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    message = "native error: $ret"
                ))
            }
        } catch (e: Exception) {
            logError("sendFrameInput failed", e)
        }
    }

    /**
     * Same flow as startFrameSync: track, check login, store the listener and session, call
     * native, and undo both on a nonzero return.
     */
    fun stopFrameSync(listener: StopFrameSyncListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("stopFrameSync", sessionId)

        if (!checkLogin()) {
            logError("stopBattle: User not logged in")
            BattleTracker.trackFail("stopBattle", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                message = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            listener?.let {
                synchronized(stopFrameSyncListenerMap) {
                    stopFrameSyncListenerMap[reqID] = it
                }
            }

            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            val ret = TapOnlineBattleRemote.stopFrameSync(reqID, clientID)
            if (ret != 0) {
                // 跟踪调用失败
                BattleTracker.trackFail("stopFrameSync", sessionId, errorCode = ret)

                val callback = synchronized(stopFrameSyncListenerMap) {
                    stopFrameSyncListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    message = "native error: $ret"
                ))
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("stopBattle failed", e)
            // 记录异常
            BattleTracker.trackFail("stopFrameSync", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    fun kickRoomPlayer(playerID: String, listener: KickRoomPlayerListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("kickRoomPlayer", sessionId)

        if (!checkLogin()) {
            logError("kickRoomPlayer: User not logged in")
            BattleTracker.trackFail("kickRoomPlayer", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                message = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            listener?.let {
                synchronized(kickRoomPlayerListenerMap) {
                    kickRoomPlayerListenerMap[reqID] = it
                }
            }

            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            // playerID is passed to the native call as a plain string, with no JSON wrapping.
            val ret = TapOnlineBattleRemote.kickRoomPlayer(reqID, clientID, playerID)
            if (ret != 0) {
                // 跟踪调用失败
                BattleTracker.trackFail("kickRoomPlayer", sessionId, errorCode = ret)

                val callback = synchronized(kickRoomPlayerListenerMap) {
                    kickRoomPlayerListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    message = "native error: $ret"
                ))
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("kickRoomPlayer failed", e)
            // 记录异常
            BattleTracker.trackFail("kickRoomPlayer", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * Like sendFrameInput, this call is untracked and adds no reqSessionMap entry. receivers and
     * type are carried inside the JSON payload.
     */
    fun sendCustomMessage(msg: String, type: Int, receivers: List<String>, listener: SendCustomMessageListener? = null) {
        if (!checkLogin()) {
            logError("sendCustomMessage: User not logged in")
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                message = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val reqString = TapJson.encodeToString(_SendCustomMsgReq(msg, type, receivers))
            if (reqString == null) {
                logError("sendCustomMessage: Failed to serialize request")
                listener?.onFailure(ErrorResponse(
                    code = ErrorCode.ERROR_UNKNOWN.code,
                    message = "Failed to serialize request"
                ))
                return
            }
            
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            listener?.let {
                synchronized(sendCustomMessageListenerMap) {
                    sendCustomMessageListenerMap[reqID] = it
                }
            }

            // The payload is sent as UTF-8 bytes. A nonzero return removes the listener and
            // reports the code, as in the other calls.
            val ret = TapOnlineBattleRemote.sendCustomMessage(reqID, clientID, reqString.toByteArray(Charsets.UTF_8))
            if (ret != 0) {
                val callback = synchronized(sendCustomMessageListenerMap) {
                    sendCustomMessageListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    message = "native error: $ret"
                ))
            }
        } catch (e: Exception) {
            logError("sendCustomMessage failed", e)
        }
    }

    // ========== 系统消息监听器管理 ==========

    fun registerBattleNotificationListener(listener: TapOnlineBattleCallback) {
        synchronized(battleNotificationCallbacks) {
            // Registering the same listener twice is a no-op, so each listener appears at most
            // once and a single unregister removes it completely. Equality follows the listener's
            // equals.
            if (!battleNotificationCallbacks.contains(listener)) {
                battleNotificationCallbacks.add(listener)
            }
        }
    }

    fun unregisterBattleNotificationListener(listener: TapOnlineBattleCallback) {
        synchronized(battleNotificationCallbacks) {
            // Removing a listener that was never registered leaves the list unchanged.
            battleNotificationCallbacks.remove(listener)
        }
    }

}
