package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.GetRoomListListener
import com.taptap.sdk.battle.JoinRoomListener
import com.taptap.sdk.battle.LeaveRoomListener
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener
import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener
import com.taptap.sdk.battle.model.ErrorCode
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote

// Room and player requests: each call opens a tracking session, registers its listener
// under a new request ID and hands the call to the native layer.
public object BattleManager {
    /**
     * Maps each request ID to its tracking session ID while the request is with the native layer.
     * Each map here is guarded by synchronizing on the map itself, so there is one lock per map.
     */
    private val reqSessionMap: MutableMap<Long, String> = mutableMapOf()
    /**
     * Listeners are keyed by request ID. An entry exists only when the caller passed a listener.
     */
    private val getRoomListListenerMap: MutableMap<Long, GetRoomListListener> = mutableMapOf()
    private val joinRoomListenerMap: MutableMap<Long, JoinRoomListener> = mutableMapOf()
    private val leaveRoomListenerMap: MutableMap<Long, LeaveRoomListener> = mutableMapOf()
    private val updatePlayerCustomStatusListenerMap: MutableMap<Long, UpdatePlayerCustomStatusListener> = mutableMapOf()
    private val updatePlayerCustomPropertiesListenerMap: MutableMap<Long, UpdatePlayerCustomPropertiesListener> = mutableMapOf()

    /**
     * offset and limit go into the request body unchanged; no range check is made here.
     */
    public fun getRoomList(roomType: String, offset: Int, limit: Int, listener: GetRoomListListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("getRoomList", sessionId = sessionId)
        
        // Login is checked before a request ID is taken, so a rejected call leaves nothing in any
        // map.
        if (!checkLogin()) {
            logError("getRoomList: User not logged in")
            BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMsg = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            val request = _GetRoomListReq(roomType, offset, limit)
            val reqJson = TapJson.encodeToString(request)
            
            // A null from encoding is reported as ERROR_UNKNOWN with the serialization message,
            // before any request ID or map entry exists.
            if (reqJson == null) {
                logError("getRoomList: Failed to serialize request")
                BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorMsg = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }

            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()
            // The listener and session are stored before the native call, so both are already
            // keyed by reqID while that call runs.
            listener?.also {
                synchronized(getRoomListListenerMap) {
                    getRoomListListenerMap[reqID] = it
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }
            // The JSON goes to the native layer as UTF-8 bytes.
            val result = TapOnlineBattleRemote.getRoomList(reqID, clientID, reqJson.toByteArray(Charsets.UTF_8))
            // Zero means the native layer accepted the request. Any other value becomes both the
            // tracked error code and the ErrorResponse code.
            if (result != 0){
                BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorCode = result)
                // The entry is removed under the lock and onFailure runs after the lock is
                // released, so the listener never runs while the map is locked. Removing it first
                // also means this path calls it at most once.
                synchronized(getRoomListListenerMap) {
                    getRoomListListenerMap.remove(reqID)
                }?.also {
                    it.onFailure(ErrorResponse(result, "native error: $result",))
                }
                // The session entry is dropped too, so a rejected request leaves no entries
                // behind.
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("getRoomList failed", e)
            BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorMsg = e.message ?: "Unknown error")
        }
    }

    public fun joinRoom(roomId: String, playerConfig: PlayerConfig, listener: JoinRoomListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("joinRoom", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("joinRoom: User not logged in")
            BattleTracker.trackFail("joinRoom", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMsg = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            // roomId and playerConfig are serialized together into one JSON request body.
            val request = _JoinRoomReq(roomId, playerConfig)
            val reqJson = TapJson.encodeToString(request)
            if (reqJson == null) {
                logError("joinRoom: Failed to serialize request")
                BattleTracker.trackFail("joinRoom", sessionId = sessionId, errorMsg = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()
            listener?.also {
                synchronized(joinRoomListenerMap) {
                    joinRoomListenerMap[reqID] = it
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }
            val result = TapOnlineBattleRemote.joinRoom(reqID, clientID, reqJson.toByteArray(Charsets.UTF_8))
            if (result != 0){
                BattleTracker.trackFail("joinRoom", sessionId = sessionId, errorCode = result)
                synchronized(joinRoomListenerMap) {
                    joinRoomListenerMap.remove(reqID)
                }?.also {
                    it.onFailure(ErrorResponse(result, "native error: $result",))
                }
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("joinRoom failed", e)
            BattleTracker.trackFail("joinRoom", sessionId = sessionId, errorMsg = e.message ?: "Unknown error")
        }
    }

    public fun leaveRoom(listener: LeaveRoomListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("leaveRoom", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("leaveRoom: User not logged in")
            BattleTracker.trackFail("leaveRoom", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMsg = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()
            listener?.also {
                synchronized(leaveRoomListenerMap) {
                    leaveRoomListenerMap[reqID] = it
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }
            // There is no request body; only the request ID and client ID are passed.
            val result = TapOnlineBattleRemote.leaveRoom(reqID, clientID)
            if (result != 0){
                BattleTracker.trackFail("leaveRoom", sessionId = sessionId, errorCode = result)
                synchronized(leaveRoomListenerMap) {
                    leaveRoomListenerMap.remove(reqID)
                }?.also {
                    it.onFailure(ErrorResponse(result, "native error: $result",))
                }
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("leaveRoom failed", e)
            BattleTracker.trackFail("leaveRoom", sessionId = sessionId, errorMsg = e.message ?: "Unknown error")
        }
    }

    public fun updatePlayerCustomStatus(status: Int, listener: UpdatePlayerCustomStatusListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("updatePlayerCustomStatus", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("updatePlayerCustomStatus: User not logged in")
            BattleTracker.trackFail("updatePlayerCustomStatus", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMsg = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()
            listener?.also {
                synchronized(updatePlayerCustomStatusListenerMap) {
                    updatePlayerCustomStatusListenerMap[reqID] = it
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }
            // The status goes to the native layer as a plain Int, without JSON encoding.
            val result = TapOnlineBattleRemote.updatePlayerCustomStatus(reqID, clientID, status)
            if (result != 0){
                BattleTracker.trackFail("updatePlayerCustomStatus", sessionId = sessionId, errorCode = result)
                synchronized(updatePlayerCustomStatusListenerMap) {
                    updatePlayerCustomStatusListenerMap.remove(reqID)
                }?.also {
                    it.onFailure(ErrorResponse(result, "native error: $result",))
                }
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("updatePlayerCustomStatus failed", e)
            BattleTracker.trackFail("updatePlayerCustomStatus", sessionId = sessionId, errorMsg = e.message ?: "Unknown error")
        }
    }

    public fun updatePlayerCustomProperties(properties: String, listener: UpdatePlayerCustomPropertiesListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("updatePlayerCustomProperties", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("updatePlayerCustomProperties: User not logged in")
            BattleTracker.trackFail("updatePlayerCustomProperties", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMsg = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()
            listener?.also {
                synchronized(updatePlayerCustomPropertiesListenerMap) {
                    updatePlayerCustomPropertiesListenerMap[reqID] = it
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }
            // properties is passed as given; it is not encoded or checked here.
            val result = TapOnlineBattleRemote.updatePlayerCustomProperties(reqID, clientID, properties)
            if (result != 0){
                BattleTracker.trackFail("updatePlayerCustomProperties", sessionId = sessionId, errorCode = result)
                synchronized(updatePlayerCustomPropertiesListenerMap) {
                    updatePlayerCustomPropertiesListenerMap.remove(reqID)
                }?.also {
                    it.onFailure(ErrorResponse(result, "native error: $result",))
                }
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("updatePlayerCustomProperties failed", e)
            BattleTracker.trackFail("updatePlayerCustomProperties", sessionId = sessionId, errorMsg = e.message ?: "Unknown error")
        }
    }
}
