/*
 * Connects the battle API to TapOnlineBattleRemote. Most request methods check login, build their
 * arguments (often as JSON), take a fresh reqID from an atomic counter, store the caller's
 * listener and a tracking session ID under that reqID, and call the native layer. A nonzero return
 * code fails the request at once. Otherwise the native layer later calls the matching
 * on...Callback method, which removes both entries, decodes the payload and reports to the
 * listener and BattleTracker. Notification methods decode pushed payloads and fan them out to the
 * registered TapOnlineBattleCallback list on one daemon thread. onInit ties the connection to
 * login state, and clearListeners drops pending listeners, sessions and notification callbacks.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.ConnectListener
import com.taptap.sdk.battle.CreateRoomListener
import com.taptap.sdk.battle.DisconnectListener
import com.taptap.sdk.battle.GetRoomListListener
import com.taptap.sdk.battle.JoinRoomListener
import com.taptap.sdk.battle.KickRoomPlayerListener
import com.taptap.sdk.battle.LeaveRoomListener
import com.taptap.sdk.battle.MatchRoomListener
import com.taptap.sdk.battle.SendCustomMessageListener
import com.taptap.sdk.battle.SendFrameInputListener
import com.taptap.sdk.battle.StartFrameSyncListener
import com.taptap.sdk.battle.StopFrameSyncListener
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener
import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener
import com.taptap.sdk.battle.UpdateRoomPropertiesListener
import com.taptap.sdk.battle.model.AccessToken
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorCode
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.PlayerInfo
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.battle.model.RoomListData
import com.taptap.sdk.battle.model.SignInRequest
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.login.PrivateTapSdkAccount
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Entry point that forwards battle calls (connect, disconnect, room creation and matching)
// to the native layer while keeping each caller's listener and session id until the result arrives.
internal object BattleManager {
    // 回调派发线程（守护线程）
    private val callbackExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tap-battle-callback").also { it.isDaemon = true }
    }

    /**
     * Every request method shares this counter. getAndIncrement hands out 1, 2, 3 and so on, so
     * each reqID is unique for the life of the process. clearListeners does not reset it, so IDs
     * issued after a clear never match late native results for cleared requests.
     */
    private val reqIDGenerator = AtomicLong(1L)

    /**
     * Resolved through the service manager's delegate. checkLogin and connect read
     * currentTapAccount from it, and onInit registers the two login callbacks on it.
     */
    private val loginService: LoginService by ServiceManagerComponent.inject<LoginService>()

    // 请求 ID 与埋点会话 ID 的对应关系
    /**
     * Maps each request ID to its tracking session ID while the request is with the native layer.
     * Each map here is guarded by synchronizing on the map itself, so there is one lock per map.
     * Any other read or write of this map must also synchronize on reqSessionMap itself, or it
     * will not exclude the clear below.
     */
    private val reqSessionMap: MutableMap<Long, String> = mutableMapOf()

    // 维护不同请求标识的回调列表
    /**
     * Listeners are keyed by request ID. An entry exists only when the caller passed a listener.
     * There is one listener map per request kind, keyed by reqID. Each map is guarded by
     * synchronizing on the map itself, so the locks are independent. A lock is held only for the
     * remove, never while a listener runs.
     */
    private val connectListenerMap: MutableMap<Long, ConnectListener> = mutableMapOf()
    private val disconnectListenerMap: MutableMap<Long, DisconnectListener> = mutableMapOf()
    private val createRoomListenerMap: MutableMap<Long, CreateRoomListener> = mutableMapOf()
    private val matchRoomListenerMap: MutableMap<Long, MatchRoomListener> = mutableMapOf()
    private val getRoomListListenerMap: MutableMap<Long, GetRoomListListener> = mutableMapOf()
    private val joinRoomListenerMap: MutableMap<Long, JoinRoomListener> = mutableMapOf()
    private val leaveRoomListenerMap: MutableMap<Long, LeaveRoomListener> = mutableMapOf()
    private val updatePlayerCustomStatusListenerMap: MutableMap<Long, UpdatePlayerCustomStatusListener> = mutableMapOf()
    private val updatePlayerCustomPropertiesListenerMap: MutableMap<Long, UpdatePlayerCustomPropertiesListener> = mutableMapOf()
    private val updateRoomPropertiesListenerMap: MutableMap<Long, UpdateRoomPropertiesListener> = mutableMapOf()
    private val startFrameSyncListenerMap: MutableMap<Long, StartFrameSyncListener> = mutableMapOf()
    /**
     * Entries in this map and in sendCustomMessageListenerMap are never paired with a
     * reqSessionMap entry, because sendFrameInput and sendCustomMessage store no tracking session.
     */
    private val sendFrameInputListenerMap: MutableMap<Long, SendFrameInputListener> = mutableMapOf()
    private val stopFrameSyncListenerMap: MutableMap<Long, StopFrameSyncListener> = mutableMapOf()
    private val kickRoomPlayerListenerMap: MutableMap<Long, KickRoomPlayerListener> = mutableMapOf()
    private val sendCustomMessageListenerMap: MutableMap<Long, SendCustomMessageListener> = mutableMapOf()

    // 对战通知回调
    /**
     * Holds connection-wide callbacks that are not tied to any reqID. Every entry receives each
     * notification.
     * The list is guarded by its own monitor like the maps, so iteration must hold that lock too.
     */
    private val battleNotificationCallbacks: MutableList<TapOnlineBattleCallback> = mutableListOf()

    // 获取下一个请求 ID
    private fun nextReqID(): Long {
        // The counter is atomic, so callers on different threads never receive the same ID. The
        // first call returns 1 and leaves the counter at 2.
        return reqIDGenerator.getAndIncrement()
    }

    // 登录登出事件处理
    fun onInit() {
        // The status callback goes first, so a sign-in drops an old connection before connecting.
        loginService.registerTapLoginCallback(LoginStatusCallback())
        // A non-null token starts connect() with no listener, and a null token runs disconnect()
        // with no listener. Because no listener is stored, the later onSignInCallback or
        // onSignOutCallback removes the session entry and returns before any success is tracked.
        loginService.registerTapLoginCallback(object: TapTapLoginCallback {
            override fun onLoginStateChanged(
                authToken: com.taptap.sdk.login.AccessToken?,
                logoutOnly: Boolean,
            ) {
                // Errors are logged and swallowed here, so an exception from connect or disconnect
                // never propagates back into the login service that invoked this callback.
                try {
                    if (authToken != null) {
                        // 用户登录成功，自动连接
                        connect()
                    } else {
                        // 登出
                        disconnect()
                    }
                } catch (e: Exception) {
                    logError("onLoginStateChanged failed", e)
                }
            }

            // Left empty: only login state changes drive connect and disconnect.
            override fun onTapAccountChanged(tapAccount: PrivateTapSdkAccount?) {
            }
        })
        // Recorded once per onInit call, after both login callbacks are in place.
        BattleTracker.trackInit()
    }

    // 检查登录状态
    private fun checkLogin(): Boolean {
        // Only checks that an account exists. The token fields that connect needs are validated
        // separately inside connect.
        return loginService.currentTapAccount != null
    }

    /**
     * Signs in to the battle service with a request built from sdkOptions and the current
     * account's sdkToken. Early failures (no login, missing kid or macKey, serialization) call
     * listener.onFailure directly on the caller's thread. Otherwise the result arrives later
     * through onSignInCallback under the same reqID.
     */
    fun connect(listener: ConnectListener? = null) {
        val sessionId = generateSessionId()
        // Tracking starts before the login check, so every attempt, including rejected ones, has a
        // start event paired with a fail or success under the same sessionId.
        BattleTracker.trackStart("connect", sessionId)
        if (!checkLogin()) {
            logError("connect: User not logged in to TapSDK")
            BattleTracker.trackFail("connect", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            // This runs synchronously before any reqID is taken, so no map entry exists for this
            // attempt and there is nothing to clean up.
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }
        try {
            // clientId and clientToken come from the kit's sdkOptions unchecked. Only the account
            // token parts are tested for emptiness below.
            val clientId = TapTapKit.sdkOptions.clientId
            val clientToken = TapTapKit.sdkOptions.clientToken
            val tapAccount = loginService.currentTapAccount
            val kid = tapAccount?.sdkToken?.kid
            val macKey = tapAccount?.sdkToken?.macKey
            // tapAccount is read again after checkLogin, so an account that is null at this point
            // also lands in this branch through the safe calls. isNullOrEmpty rejects both missing
            // and empty token parts.
            if (kid.isNullOrEmpty() || macKey.isNullOrEmpty()) {
                logError("connect: Invalid access token from login service")
                BattleTracker.trackFail("connect", sessionId, errorMessage = "Invalid access token")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "无效的访问令牌"))
                return
            }
            // The native layer receives this request as a JSON string, not as bytes like the room
            // requests.
            val signInRequest = SignInRequest(clientId, clientToken, AccessToken(kid, macKey))

            // 序列化失败时记录日志并返回 null
            val config: String? = try {
                // Serialization errors are caught here instead of by the outer catch, so the
                // listener is told about them with ERROR_UNKNOWN.
                TapJson.json.encodeToString(signInRequest)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
                null
            }
            if (config == null) {
                logError("connect: Failed to serialize SignInRequest")
                BattleTracker.trackFail("connect", sessionId, errorMessage = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }

            // 生成唯一请求 ID
            val reqID = nextReqID()

            // 保存回调
            if (listener != null) {
                // Stored before the native call because the result is matched back by reqID in
                // onSignInCallback. A listener stored after the call could miss a result that
                // arrives first.
                synchronized(connectListenerMap) {
                    connectListenerMap[reqID] = listener
                }
            }
            // The session entry is stored even without a listener, which lets onSignInCallback
            // pair its tracking with the start event recorded above.
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            // Zero means the native layer accepted the request and will answer through a callback.
            // Any other value is an immediate failure code: a return of 5, for example, yields
            // ErrorResponse(5, "native error: 5").
            val result = TapOnlineBattleRemote.connect(reqID, config)
            if (result != 0) {
                BattleTracker.trackFail("connect", sessionId, errorCode = result)
                // Removing the listener before calling onFailure means a later callback for this
                // reqID finds no listener and cannot report the same request twice.
                val cb = synchronized(connectListenerMap) {
                    connectListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                // The session entry is removed after the listener has been told, which completes
                // the cleanup for a request the native layer refused.
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            // Any exception from the steps above ends here. The listener is not called, so the
            // caller learns of it only through the log and tracking.
            logError("connect failed", e)
            BattleTracker.trackFail("connect", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * Unlike the other request methods there is no login check, so disconnect still reaches the
     * native layer when the login callback in onInit calls it with a null token. Only the clientId
     * is sent. onSignOutCallback carries no success flag and always reports success to the
     * listener.
     */
    fun disconnect(listener: DisconnectListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("disconnect", sessionId)
        try {
            val clientID = TapTapKit.sdkOptions.clientId

            // 生成唯一请求 ID
            val reqID = nextReqID()

            // 保存回调
            if (listener != null) {
                synchronized(disconnectListenerMap) {
                    disconnectListenerMap[reqID] = listener
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            // Both entries are removed when the native layer refuses the call, so nothing is left
            // waiting on a reqID it will not answer for.
            val result = TapOnlineBattleRemote.disconnect(reqID, clientID)
            if (result != 0) {
                BattleTracker.trackFail("disconnect", sessionId, errorCode = result)
                val cb = synchronized(disconnectListenerMap) {
                    disconnectListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            logError("disconnect failed", e)
            BattleTracker.trackFail("disconnect", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    // 创建房间
    fun createRoom(
        request: CreateRoomConfig,
        listener: CreateRoomListener? = null
    ) {
        // createRoom sends the CreateRoomConfig as JSON bytes, and the room itself arrives only in
        // onCreateRoomCallback. Nothing returned from this method carries the room.
        val sessionId = generateSessionId()
        BattleTracker.trackStart("createRoom", sessionId)
        if (!checkLogin()) {
            logError("createRoom: User not logged in")
            BattleTracker.trackFail("createRoom", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            // 序列化失败时记录日志并返回 null
            val config: String? = try {
                // TapJson.json is a kotlinx Json instance, so this encodeToString throws on
                // failure. getRoomList and the later methods instead call TapJson.encodeToString
                // and test its result for null.
                TapJson.json.encodeToString(request)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
                null
            }
            if (config == null) {
                logError("createRoom: Failed to serialize CreateRoomRequest")
                BattleTracker.trackFail("createRoom", sessionId, errorMessage = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }

            // clientId is read from sdkOptions on every call rather than cached, so each request
            // uses the options current at call time.
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            // 保存回调
            if (listener != null) {
                synchronized(createRoomListenerMap) {
                    createRoomListenerMap[reqID] = listener
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            // String.toByteArray() with no argument encodes as UTF-8 in Kotlin, the same encoding
            // the later requests name explicitly.
            val result = TapOnlineBattleRemote.createRoom(reqID, clientID, config.toByteArray())
            if (result != 0) {
                BattleTracker.trackFail("createRoom", sessionId, errorCode = result)
                val cb = synchronized(createRoomListenerMap) {
                    createRoomListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            logError("createRoom failed", e)
            BattleTracker.trackFail("createRoom", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    // 匹配房间
    fun matchRoom(
        request: MatchRoomConfig,
        listener: MatchRoomListener? = null
    ) {
        // Mirrors createRoom step for step with a MatchRoomConfig. The result comes back through
        // onMatchRoomCallback and is decoded with the same roomInfo wrapper.
        val sessionId = generateSessionId()
        BattleTracker.trackStart("matchRoom", sessionId)
        if (!checkLogin()) {
            logError("matchRoom: User not logged in")
            BattleTracker.trackFail("matchRoom", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }
        try {
            // 序列化失败时记录日志并返回 null
            val config: String? = try {
                TapJson.json.encodeToString(request)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
                null
            }
            if (config == null) {
                logError("matchRoom: Failed to serialize MatchRoomRequest")
                BattleTracker.trackFail("matchRoom", sessionId, errorMessage = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }

            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            // 保存回调
            if (listener != null) {
                synchronized(matchRoomListenerMap) {
                    matchRoomListenerMap[reqID] = listener
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            val result = TapOnlineBattleRemote.matchRoom(reqID, clientID, config.toByteArray())
            if (result != 0) {
                BattleTracker.trackFail("matchRoom", sessionId, errorCode = result)
                val cb = synchronized(matchRoomListenerMap) {
                    matchRoomListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            logError("matchRoom failed", e)
            BattleTracker.trackFail("matchRoom", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    // Room and player requests: each call opens a tracking session, registers its listener
    // under a new request ID and hands the call to the native layer.

    public fun getRoomList(roomType: String, offset: Int, limit: Int, listener: GetRoomListListener? = null) {
        // offset and limit are passed through unchecked. For example, offset 20 with limit 10
        // becomes GetRoomListReq(roomType, 20, 10), and the page returns as RoomListData in
        // onGetRoomListCallback.
        val sessionId = generateSessionId()
        BattleTracker.trackStart("getRoomList", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("getRoomList: User not logged in")
            BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            val request = GetRoomListReq(roomType, offset, limit)
            // A null result is treated as a serialization failure and reported to the listener.
            // Anything this call throws goes to the outer catch, where the listener is not called.
            val reqJson = TapJson.encodeToString(request)
            
            if (reqJson == null) {
                logError("getRoomList: Failed to serialize request")
                BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorMessage = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }

            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()
            // listener?.also stores the listener only when one is given, with the same effect as
            // the if blocks in connect and createRoom.
            listener?.also {
                synchronized(getRoomListListenerMap) {
                    getRoomListListenerMap[reqID] = it
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }
            val result = TapOnlineBattleRemote.getRoomList(reqID, clientID, reqJson.toByteArray(Charsets.UTF_8))
            if (result != 0){
                BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorCode = result)
                // The synchronized block yields the removed listener, and also calls onFailure
                // outside the lock, keeping to the rule that no listener runs while a map is
                // locked.
                synchronized(getRoomListListenerMap) {
                    getRoomListListenerMap.remove(reqID)
                }?.also {
                    it.onFailure(ErrorResponse(result, "native error: $result",))
                }
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("getRoomList failed", e)
            BattleTracker.trackFail("getRoomList", sessionId = sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * playerConfig travels inside JoinRoomReq under the JSON property playerCfg, together with
     * roomId. The joined room's RoomInfo arrives through onJoinRoomCallback.
     */
    public fun joinRoom(roomId: String, playerConfig: PlayerConfig, listener: JoinRoomListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("joinRoom", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("joinRoom: User not logged in")
            BattleTracker.trackFail("joinRoom", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }

        try {
            val request = JoinRoomReq(roomId, playerConfig)
            val reqJson = TapJson.encodeToString(request)
            if (reqJson == null) {
                logError("joinRoom: Failed to serialize request")
                BattleTracker.trackFail("joinRoom", sessionId = sessionId, errorMessage = "Failed to serialize request")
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
            BattleTracker.trackFail("joinRoom", sessionId = sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * No room is named in the call; only reqID and clientID reach the native layer.
     */
    public fun leaveRoom(listener: LeaveRoomListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("leaveRoom", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("leaveRoom: User not logged in")
            BattleTracker.trackFail("leaveRoom", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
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
            BattleTracker.trackFail("leaveRoom", sessionId = sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * status is passed to the native layer as a plain Int, with no JSON wrapper, so this method
     * has no serialization failure branch.
     */
    public fun updatePlayerCustomStatus(status: Int, listener: UpdatePlayerCustomStatusListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("updatePlayerCustomStatus", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("updatePlayerCustomStatus: User not logged in")
            BattleTracker.trackFail("updatePlayerCustomStatus", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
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
            BattleTracker.trackFail("updatePlayerCustomStatus", sessionId = sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * properties is handed on unchanged as a String. Because nothing is serialized here, there is
     * no serialization failure branch either.
     */
    public fun updatePlayerCustomProperties(properties: String, listener: UpdatePlayerCustomPropertiesListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("updatePlayerCustomProperties", sessionId = sessionId)
        
        if (!checkLogin()) {
            logError("updatePlayerCustomProperties: User not logged in")
            BattleTracker.trackFail("updatePlayerCustomProperties", sessionId = sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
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
            BattleTracker.trackFail("updatePlayerCustomProperties", sessionId = sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }


    /**
     * listener has no default value here, unlike most request methods, so callers must pass it,
     * even if only as null. roomName and properties are wrapped in UpdateRoomPropsReq and sent
     * under the keys name and customProperties.
     */
    fun updateRoomProperties(roomName: String, properties: String, listener: UpdateRoomPropertiesListener?) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("updateRoomProperties", sessionId)

        if (!checkLogin()) {
            logError("updateRoomProperties: User not logged in")
            BattleTracker.trackFail("updateRoomProperties", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                msg = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val reqString = TapJson.encodeToString(UpdateRoomPropsReq(roomName, properties))
            if (reqString == null) {
                logError("updateRoomProperties: Failed to serialize request")
                BattleTracker.trackFail("updateRoomProperties", sessionId, errorMessage = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(
                    code = ErrorCode.ERROR_UNKNOWN.code,
                    msg = "Failed to serialize request"
                ))
                return
            }
            
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

            listener?.let {
                synchronized(updateRoomPropertiesListenerMap) {
                    updateRoomPropertiesListenerMap[reqID] = it
                }
            }

            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            // ret plays the same role as result in the methods above: zero means accepted, and
            // nonzero is an immediate failure code.
            val ret = TapOnlineBattleRemote.updateRoomProperties(
                reqID,
                clientID,
                reqString.toByteArray(Charsets.UTF_8)
            )
            if (ret != 0) {
                // 跟踪调用失败
                BattleTracker.trackFail("updateRoomProperties", sessionId, errorCode = ret)

                val callback = synchronized(updateRoomPropertiesListenerMap) {
                    updateRoomPropertiesListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    msg = "native error: $ret"
                ))
                synchronized(reqSessionMap) {
                    reqSessionMap.remove(reqID)
                }
            }
        } catch (e: Exception) {
            logError("updateRoomProperties failed", e)
            // 记录异常
            BattleTracker.trackFail("updateRoomProperties", sessionId, errorMessage = e.message ?: "Unknown error")
        }
    }

    /**
     * The log messages here say startBattle, but tracking uses the startFrameSync event name. The
     * result arrives through onStartBattleCallback, which removes from startFrameSyncListenerMap.
     */
    fun startFrameSync(
        listener: StartFrameSyncListener? = null
    ){
        val sessionId = generateSessionId()
        BattleTracker.trackStart("startFrameSync", sessionId)

        if (!checkLogin()) {
            logError("startBattle: User not logged in")
            BattleTracker.trackFail("startFrameSync", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                msg = ErrorCode.ERROR_NOT_LOGIN.description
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
                    msg = "native error: $ret"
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
     * Unlike the tracked requests, this opens no tracking session and stores no reqSessionMap
     * entry; only the listener is keyed by reqID. Login and serialization failures therefore reach
     * the listener and the log but never BattleTracker.
     */
    fun sendFrameInput(data: String, listener: SendFrameInputListener? = null) {
        if (!checkLogin()) {
            logError("sendFrameInput: User not logged in")
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                msg = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            // The caller's string becomes the data field of SendFrameInputReq and is sent as UTF-8
            // JSON bytes.
            val reqString = TapJson.encodeToString(SendFrameInputReq(data))
            if (reqString == null) {
                logError("sendFrameInput: Failed to serialize request")
                listener?.onFailure(ErrorResponse(
                    code = ErrorCode.ERROR_UNKNOWN.code,
                    msg = "Failed to serialize request"
                ))
                return
            }
            
            val clientID = TapTapKit.sdkOptions.clientId
            val reqID = nextReqID()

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
                    msg = "native error: $ret"
                ))
            }
        } catch (e: Exception) {
            // Only logged; no tracking call exists anywhere on this path.
            logError("sendFrameInput failed", e)
        }
    }

    /**
     * Follows the same flow as startFrameSync. The native layer receives only reqID and clientID,
     * and the outcome arrives through onStopBattleCallback.
     */
    fun stopFrameSync(listener: StopFrameSyncListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("stopFrameSync", sessionId)

        if (!checkLogin()) {
            logError("stopBattle: User not logged in")
            BattleTracker.trackFail("stopFrameSync", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                msg = ErrorCode.ERROR_NOT_LOGIN.description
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
                    msg = "native error: $ret"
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

    /**
     * playerID goes to the native layer as a plain String without a JSON wrapper. The outcome for
     * the caller arrives in onKickRoomPlayerCallback.
     */
    fun kickRoomPlayer(playerID: String, listener: KickRoomPlayerListener? = null) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("kickRoomPlayer", sessionId)

        if (!checkLogin()) {
            logError("kickRoomPlayer: User not logged in")
            BattleTracker.trackFail("kickRoomPlayer", sessionId, errorCode = ErrorCode.ERROR_NOT_LOGIN.code, errorMessage = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                msg = ErrorCode.ERROR_NOT_LOGIN.description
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

            val ret = TapOnlineBattleRemote.kickRoomPlayer(reqID, clientID, playerID)
            if (ret != 0) {
                // 跟踪调用失败
                BattleTracker.trackFail("kickRoomPlayer", sessionId, errorCode = ret)

                val callback = synchronized(kickRoomPlayerListenerMap) {
                    kickRoomPlayerListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    msg = "native error: $ret"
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
     * Like sendFrameInput, this path is untracked and keeps no session entry. msg, type and
     * receivers are packed into SendCustomMsgReq. An empty receivers list is serialized as it is,
     * and this code gives it no special meaning.
     */
    fun sendCustomMessage(msg: String, type: Int, receivers: List<String>, listener: SendCustomMessageListener? = null) {
        if (!checkLogin()) {
            logError("sendCustomMessage: User not logged in")
            listener?.onFailure(ErrorResponse(
                code = ErrorCode.ERROR_NOT_LOGIN.code,
                msg = ErrorCode.ERROR_NOT_LOGIN.description
            ))
            return
        }

        try {
            val reqString = TapJson.encodeToString(SendCustomMsgReq(msg, type, receivers))
            if (reqString == null) {
                logError("sendCustomMessage: Failed to serialize request")
                listener?.onFailure(ErrorResponse(
                    code = ErrorCode.ERROR_UNKNOWN.code,
                    msg = "Failed to serialize request"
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

            val ret = TapOnlineBattleRemote.sendCustomMessage(reqID, clientID, reqString.toByteArray(Charsets.UTF_8))
            if (ret != 0) {
                val callback = synchronized(sendCustomMessageListenerMap) {
                    sendCustomMessageListenerMap.remove(reqID)
                }
                callback?.onFailure(ErrorResponse(
                    code = ret,
                    msg = "native error: $ret"
                ))
            }
        } catch (e: Exception) {
            logError("sendCustomMessage failed", e)
        }
    }

    // ========== 系统消息监听器管理 ==========

    fun registerBattleNotificationListener(listener: TapOnlineBattleCallback) {
        // contains uses equals, so registering the same callback twice leaves one entry, and that
        // entry is notified once per event.
        synchronized(battleNotificationCallbacks) {
            if (!battleNotificationCallbacks.contains(listener)) {
                battleNotificationCallbacks.add(listener)
            }
        }
    }

    fun unregisterBattleNotificationListener(listener: TapOnlineBattleCallback) {
        // remove drops the first equal entry, and because register never adds duplicates, that
        // takes the callback out entirely. A dispatch whose snapshot was taken earlier may still
        // call it once more.
        synchronized(battleNotificationCallbacks) {
            battleNotificationCallbacks.remove(listener)
        }
    }


    /**
     * 登录回调
     */
    internal fun onSignInCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        // Answers the connect request with the same reqID. The listener is invoked directly on
        // whichever thread calls this method, not on callbackExecutor.
        logInfo("onSignInCallback: reqID=$reqID, clientID=$clientID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId（即使没有 listener 也要清理）
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(connectListenerMap) {
            connectListenerMap.remove(reqID)
        }

        // Without a listener the method stops here, so neither success nor failure is tracked for
        // that request. This is the case for every connect started from onInit.
        if (listener == null) return

        try {
            if (success) {
                val jsonString = String(data, Charsets.UTF_8)
                // An empty payload skips decoding and gives a null response. That leads to an
                // empty playerId below rather than a failure.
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
                // Success is reported even when the payload has no playerId: for a payload of {}
                // the listener receives an empty string.
                val playerId = response?.get("playerId") ?: ""
                // 埋点：登录成功
                BattleTracker.trackSuccess("connect", sessionId)
                listener.onSuccess(playerId)
            } else {
                // parseErrorResponse catches its own exceptions and returns an ERROR_UNKNOWN
                // response instead, so this branch always gives the listener an error object.
                val errorResponse = parseErrorResponse(data)
                // 埋点：登录失败
                BattleTracker.trackFail(
                    "connect", sessionId,
                    errorCode = errorResponse.code, errorMessage = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            // Reached when the listener itself throws. The exception is logged and tracked as a
            // fail event, so one session can carry both a success and a fail. The catch also keeps
            // it from propagating to the native caller.
            logError("ConnectListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "connect", sessionId,
                errorMessage = e.message
            )
        }
    }

    /**
     * 登出回调
     */
    internal fun onSignOutCallback(reqID: Long, clientID: String) {
        // There is no success flag or payload: every sign-out callback counts as success for the
        // matching disconnect listener.
        logInfo("onSignOutCallback: reqID=$reqID, clientID=$clientID")

        // 从 reqSessionMap 中获取并删除 sessionId（即使没有 listener 也要清理）
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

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
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * 断开连接通知回调：网络问题断线或被踢下线
     */
    internal fun onDisconnectNotification(clientID: String, data: ByteArray) {
        // Not tied to any reqID. Pending request listeners stay in their maps, and the parsed
        // error is handed to every registered notification callback on callbackExecutor.
        logError("onDisconnectNotification: clientID=$clientID - 网络问题断线或被踢下线")

        val error = parseErrorResponse(data)
        logError("DisconnectNotification error: code=${error.code}, msg=${error.msg}")

        // DisconnectAction is passed as the action, so it is invoked once for each callback in the
        // snapshot taken by dispatchCallback.
        dispatchCallback(battleNotificationCallbacks, DisconnectAction(error))
    }

    /**
     * 创建房间回调
     */
    internal fun onCreateRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        // Decodes a success payload as BattleRoomInfoWrapper and passes its roomInfo to the
        // listener. An empty or undecodable payload on a success becomes a failure with
        // ERROR_UNKNOWN and the message "Failed to parse room info".
        logInfo("onCreateRoomCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(createRoomListenerMap) {
            createRoomListenerMap.remove(reqID)
        }

        // A request made without a listener ends here once its session entry is gone, and its
        // outcome is never tracked.
        if (listener == null) return

        try {
            if (success) {
                // There are two try levels. The inner one catches decode errors and logs them
                // through TapLogger; the outer one catches anything from building the string. Both
                // yield null.
                val response = try {
                    val jsonString = String(data, Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<BattleRoomInfoWrapper>(jsonString)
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
                    // The listener gets the unwrapped RoomInfo, never the wrapper.
                    listener.onSuccess(response.roomInfo)
                } else {
                    val errorResponse = ErrorResponse(
                        code = ErrorCode.ERROR_UNKNOWN.code,
                        msg = "Failed to parse room info"
                    )
                    // 埋点：解析失败
                    BattleTracker.trackFail(
                        "createRoom", sessionId,
                        errorMessage = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：创建房间失败
                BattleTracker.trackFail(
                    "createRoom", sessionId,
                    errorCode = errorResponse.code, errorMessage = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("CreateRoomListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "createRoom", sessionId,
                errorMessage = e.message
            )
        }
    }

    /**
     * 匹配房间回调
     */
    internal fun onMatchRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        // Handles the match result in the same way that onCreateRoomCallback handles creation,
        // with matchRoom as the tracked event name.
        logInfo("onMatchRoomCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(matchRoomListenerMap) {
            matchRoomListenerMap.remove(reqID)
        }

        // Same early return as for creation: with no listener, nothing is decoded or tracked.
        if (listener == null) return

        try {
            if (success) {
                val response = try {
                    val jsonString = String(data, Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<BattleRoomInfoWrapper>(jsonString)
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
                        errorMessage = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：匹配房间失败
                BattleTracker.trackFail(
                    "matchRoom", sessionId,
                    errorCode = errorResponse.code, errorMessage = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("MatchRoomListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "matchRoom", sessionId,
                errorMessage = e.message
            )
        }
    }

    /**
     * 获取房间列表回调
     */
    internal fun onGetRoomListCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        // Decodes the payload directly as RoomListData, without the wrapper used for room results.
        // Its parse-failure branch also tracks ERROR_UNKNOWN as errorCode, which the room
        // callbacks leave out.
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
                    // The whole RoomListData is passed on, so paging fields are whatever the
                    // payload held.
                    listener.onSuccess(response)
                } else {
                    // 解析失败，使用 code=-1
                    val errorResponse = ErrorResponse(
                        code = ErrorCode.ERROR_UNKNOWN.code,
                        msg = "Failed to parse getRoomList response"
                    )
                    // 埋点：解析失败
                    BattleTracker.trackFail(
                        "getRoomList", sessionId,
                        errorCode = errorResponse.code, errorMessage = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：获取房间列表失败
                BattleTracker.trackFail(
                    "getRoomList", sessionId,
                    errorCode = errorResponse.code, errorMessage = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("GetRoomListListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "getRoomList", sessionId,
                errorMessage = e.message
            )
        }
    }

    /**
     * 加入房间回调
     */
    internal fun onJoinRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        // Uses the same BattleRoomInfoWrapper decoding as create and match. A success payload of
        // {} still decodes, because the wrapper's field defaults to RoomInfo(), and the listener
        // then receives that default room.
        logInfo("onJoinRoomCallback: reqID=$reqID, success=$success")

        // 从 reqSessionMap 中获取并删除 sessionId
        val sessionId = synchronized(reqSessionMap) {
            reqSessionMap.remove(reqID) ?: ""
        }

        val listener = synchronized(joinRoomListenerMap) {
            joinRoomListenerMap.remove(reqID)
        }

        // Returns early like the other room callbacks when no listener was stored.
        if (listener == null) return

        try {
            if (success) {
                val response = try {
                    val jsonString = String(data, Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<BattleRoomInfoWrapper>(jsonString)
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
                        errorMessage = errorResponse.msg
                    )
                    listener.onFailure(errorResponse)
                }
            } else {
                val errorResponse = parseErrorResponse(data)
                // 埋点：加入房间失败
                BattleTracker.trackFail(
                    "joinRoom", sessionId,
                    errorCode = errorResponse.code, errorMessage = errorResponse.msg
                )
                listener.onFailure(errorResponse)
            }
        } catch (e: Exception) {
            logError("JoinRoomListener callback error", e)
            // 埋点：回调异常
            BattleTracker.trackFail(
                "joinRoom", sessionId,
                errorMessage = e.message
            )
        }
    }

    /**
     * 离开房间回调
     */
    internal fun onLeaveRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        // data may be null here. On failure a null payload becomes ERROR_UNKNOWN with its
        // description instead of being parsed, and a success ignores data entirely.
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
                    val errorResponse = data?.let { d ->
                        parseErrorResponse(d)
                    } ?: ErrorResponse(code = ErrorCode.ERROR_UNKNOWN.code, msg = ErrorCode.ERROR_UNKNOWN.description)
                    // 埋点：离开房间失败
                    BattleTracker.trackFail(
                        "leaveRoom", sessionId,
                        errorCode = errorResponse.code, errorMessage = errorResponse.msg
                    )
                    it.onFailure(errorResponse)
                }
            } catch (e: Exception) {
                logError("LeaveRoomListener callback error", e)
                // 埋点：回调异常
                BattleTracker.trackFail(
                    "leaveRoom", sessionId,
                    errorMessage = e.message
                )
            }
        }
    }


    // --- Callbacks: Request ---

    internal fun onUpdatePlayerCustomStatusCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        // The request callbacks from here on share one shape. The session and the listener are
        // removed under their own locks, then the listener, if any, gets onSuccess or the parsed
        // error, and a null payload on failure falls back to ERROR_UNKNOWN.
        logInfo("onUpdatePlayerCustomStatusCallback: reqID=$reqID, success=$success")

        // Declared as a val and assigned inside synchronized. Kotlin accepts this because the
        // inline synchronized block runs its body exactly once.
        val sessionId: String
        synchronized(reqSessionMap) { sessionId = reqSessionMap.remove(reqID) ?: "" }

        val listener: UpdatePlayerCustomStatusListener?
        synchronized(updatePlayerCustomStatusListenerMap) {
            listener = updatePlayerCustomStatusListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    BattleTracker.trackSuccess("updatePlayerCustomStatus", sessionId)
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
                    BattleTracker.trackFail("updatePlayerCustomStatus", sessionId,
                        errorCode = error.code, errorMessage = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("UpdatePlayerCustomStatusListener callback error", e)
                BattleTracker.trackFail("updatePlayerCustomStatus", sessionId, errorMessage = e.message)
            }
        }
    }

    internal fun onUpdatePlayerCustomPropertiesCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        // Differs from onUpdatePlayerCustomStatusCallback only in the map and the event name.
        // Nothing from a success payload reaches the listener.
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
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
                    BattleTracker.trackFail("updatePlayerCustomProperties", sessionId,
                        errorCode = error.code, errorMessage = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("UpdatePlayerCustomPropertiesListener callback error", e)
                BattleTracker.trackFail("updatePlayerCustomProperties", sessionId, errorMessage = e.message)
            }
        }
    }

    internal fun onUpdateRoomPropertiesCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        // onSuccess takes no arguments, so the updated room values are not passed back to the
        // caller here.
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
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
                    BattleTracker.trackFail("updateRoomProperties", sessionId,
                        errorCode = error.code, errorMessage = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("UpdateRoomPropertiesListener callback error", e)
                BattleTracker.trackFail("updateRoomProperties", sessionId, errorMessage = e.message)
            }
        }
    }

    /**
     * Answers startFrameSync. It removes from startFrameSyncListenerMap and tracks under
     * startFrameSync, although its own name and log say StartBattle.
     */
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
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
                    BattleTracker.trackFail("startFrameSync", sessionId,
                        errorCode = error.code, errorMessage = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("StartFrameSyncListener callback error", e)
                BattleTracker.trackFail("startFrameSync", sessionId, errorMessage = e.message)
            }
        }
    }

    internal fun onSendInputCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        // Answers sendFrameInput. Neither branch calls BattleTracker, matching the untracked send
        // path.
        logInfo("onSendInputCallback: reqID=$reqID, success=$success")

        // The session entry is dropped without being tracked
        synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
        val listener: SendFrameInputListener?
        synchronized(sendFrameInputListenerMap) {
            listener = sendFrameInputListenerMap.remove(reqID)
        }
        listener?.let {
            try {
                if (success) {
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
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
        // Answers stopFrameSync in the same way that onStartBattleCallback answers startFrameSync.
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
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
                    BattleTracker.trackFail("stopFrameSync", sessionId,
                        errorCode = error.code, errorMessage = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("StopFrameSyncListener callback error", e)
                BattleTracker.trackFail("stopFrameSync", sessionId, errorMessage = e.message)
            }
        }
    }

    internal fun onKickRoomPlayerCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        // Success carries no data for the listener. On failure the payload, when present, supplies
        // the code and message.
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
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
                    BattleTracker.trackFail("kickRoomPlayer", sessionId,
                        errorCode = error.code, errorMessage = error.msg)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("KickRoomPlayerListener callback error", e)
                BattleTracker.trackFail("kickRoomPlayer", sessionId, errorMessage = e.message)
            }
        }
    }

    internal fun onSendCustomMessageCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        // Unlike the other request callbacks, this one does not touch reqSessionMap at all, since
        // sendCustomMessage never stores a session entry.
        logInfo("onSendCustomMessageCallback: reqID=$reqID, success=$success")

        val listener: SendCustomMessageListener?
        synchronized(sendCustomMessageListenerMap) {
            listener = sendCustomMessageListenerMap.remove(reqID)
        }

        listener?.let {
            try {
                if (success) {
                    it.onSuccess()
                } else {
                    val error = data?.let { d -> parseErrorResponse(d) } ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, ErrorCode.ERROR_UNKNOWN.description)
                    it.onFailure(error)
                }
            } catch (e: Exception) {
                logError("SendCustomMessageListener callback error", e)
            }
        }
    }

    // --- Callbacks: Notification ---

    internal fun onEnterRoomNotification(clientID: String, data: ByteArray) {
        // Decodes by hand rather than through parseNotification. An empty payload is skipped
        // without any log, decode errors go to TapLogger, and only a decoded notification is
        // dispatched.
        var notification: EnterRoomNotification? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<EnterRoomNotification>(jsonString)
                } catch (e: Exception) {
                    // A payload that does not decode as EnterRoomNotification is logged and leaves the
                    // notification null, so no callback fires.
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
        }
        notification?.let {
            dispatchCallback(battleNotificationCallbacks, EnterRoomAction(it))
        }
    }

    /**
     * Dispatches LeaveRoomAction to every notification callback. A payload that is empty or fails
     * to decode produces no dispatch.
     */
    internal fun onLeaveRoomNotification(clientID: String, data: ByteArray) {
        // Leave and offline notifications share the RoomPlayerNotification shape and read the same roomId,
        // roomOwnerId and playerId fields.
        var notification: RoomPlayerNotification? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<RoomPlayerNotification>(jsonString)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
        }
        notification?.let {
            dispatchCallback(battleNotificationCallbacks, LeaveRoomAction(it))
        }
    }

    /**
     * Decodes in the same way as onLeaveRoomNotification. Only the action passed to
     * dispatchCallback differs: PlayerOfflineAction instead of LeaveRoomAction.
     */
    internal fun onPlayerOfflineNotification(clientID: String, data: ByteArray) {
        var notification: RoomPlayerNotification? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<RoomPlayerNotification>(jsonString)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
        }
        notification?.let {
            dispatchCallback(battleNotificationCallbacks, PlayerOfflineAction(it))
        }
    }

    /**
     * status defaults to 0 in CustomStatusNotification, so a payload without a status key is
     * dispatched with status 0.
     */
    internal fun onPlayerCustomStatusNotification(clientID: String, data: ByteArray) {
        var notification: CustomStatusNotification? = null
        try {
            val jsonString = data.toString(Charsets.UTF_8)
            if (jsonString.isNotEmpty()) {
                try {
                    notification = TapJson.json.decodeFromString<CustomStatusNotification>(jsonString)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                }
            }
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
        }
        notification?.let {
            dispatchCallback(battleNotificationCallbacks, CustomStatusAction(it))
        }
    }

    /**
     * parseNotification does not skip empty payloads the way the hand-written decoders above do.
     * An empty string goes to TapJson.decodeFromString, and a null result or an exception means no
     * dispatch.
     */
    internal fun onPlayerCustomPropertiesNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<CustomPropertiesNotification>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks, CustomPropertiesAction(notification))
        }
    }

    internal fun onRoomPropertiesNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<RoomPropertiesNotification>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks, RoomPropertiesAction(notification))
        }
    }

    /**
     * FrameSyncInfo is decoded straight from the payload and dispatched through
     * FrameSyncStartAction.
     */
    internal fun onFrameSyncStartNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<FrameSyncInfo>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks, FrameSyncStartAction(notification))
        }
    }

    /**
     * Each frame takes a fresh snapshot of the callback list and queues one task on the single
     * callback thread. Frames queued in order are therefore delivered to callbacks in that order.
     */
    internal fun onFrameSync(clientID: String, data: ByteArray) {
        val notification = parseNotification<FrameData>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks, FrameReceivedAction(notification))
        }
    }

    /**
     * A stop payload missing frameSyncId or reason still dispatches, with those fields at 0.
     */
    internal fun onFrameSyncStopNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<FrameSyncStopNotification>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks, FrameSyncStopAction(notification))
        }
    }

    /**
     * A lambda is passed as the action here instead of an Action object. data is not read, and
     * clientID appears only in the log.
     */
    internal fun onBattleServiceError(clientID: String, data: ByteArray) {
        logError("onBattleServiceError: clientID=$clientID")
        // 当前回调接口不携带错误信息
        dispatchCallback(battleNotificationCallbacks) {
            it.onBattleServiceError()
        }
    }

    /**
     * Only roomId and playerId are decoded; both fall back to empty strings when absent.
     */
    internal fun onRoomPlayerKickedNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<RoomPlayerKickedNotification>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks, RoomPlayerKickedAction(notification))
        }
    }

    /**
     * Decodes CustomMessageNotification, whose playerId and msg default to empty strings, and
     * dispatches it through CustomMessageAction.
     */
    internal fun onCustomMessageNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<CustomMessageNotification>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks, CustomMessageAction(notification))
        }
    }

    /**
     * Snapshots the list under its own monitor, then runs the action for each entry on
     * callbackExecutor. Callbacks therefore never run on the notifying thread or while the lock is
     * held, and ones registered after the snapshot miss this event.
     */
    private fun <T> dispatchCallback(
        listeners: List<T>,
        action: (T) -> Unit
    ) {
        // Locking on listeners takes the same monitor as register and unregister, because
        // battleNotificationCallbacks itself is passed in.
        val listenersCopy = synchronized(listeners) {
            listeners.toList()
        }
        callbackExecutor.execute {
            for (listener in listenersCopy) {
                // A callback that throws is logged, and the loop goes on to the remaining
                // callbacks in the snapshot.
                try {
                    action(listener)
                } catch (e: Exception) {
                    logError("回调监听器异常", e)
                }
            }
        }
    }

    /**
     * Decodes a UTF-8 payload as R through TapJson, returning null after logging when an exception
     * occurs.
     */
    private inline fun <reified R> parseSuccessResponse(data: ByteArray): R? {
        return try {
            val json = String(data, Charsets.UTF_8)
            TapJson.decodeFromString<R>(json)
        } catch (e: Exception) {
            logError("Failed to parse success response", e)
            null
        }
    }

    /**
     * There are two fallbacks. A null from TapJson gives the fixed text ending in "json parse
     * error". An exception puts its message into the text, for example "Failed to parse error:
     * null" when the exception has no message.
     */
    private fun parseErrorResponse(data: ByteArray): ErrorResponse {
        return try {
            val json = String(data, Charsets.UTF_8)
            TapJson.decodeFromString<ErrorResponse>(json)
                ?: ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to parse error: json parse error")
        } catch (e: Exception) {
            logError("Failed to parse error response", e)
            ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to parse error: ${e.message}")
        }
    }

    /**
     * Returns null after logging any decode exception, and the notification methods then skip
     * dispatch.
     */
    private inline fun <reified N> parseNotification(data: ByteArray): N? {
        return try {
            val json = String(data, Charsets.UTF_8)
            TapJson.decodeFromString<N>(json)
        } catch (e: Exception) {
            logError("Failed to parse notification", e)
            null
        }
    }


    /**
     * Each clear takes only its own lock, one map after another. A native result handled in
     * between may still find its listener in a map not yet cleared. Dropped listeners are never
     * called, and later results for their reqIDs return early.
     */
    fun clearListeners() {
        synchronized(reqSessionMap) { reqSessionMap.clear() }
        synchronized(connectListenerMap) { connectListenerMap.clear() }
        synchronized(disconnectListenerMap) { disconnectListenerMap.clear() }
        synchronized(createRoomListenerMap) { createRoomListenerMap.clear() }
        synchronized(matchRoomListenerMap) { matchRoomListenerMap.clear() }
        synchronized(getRoomListListenerMap) { getRoomListListenerMap.clear() }
        synchronized(joinRoomListenerMap) { joinRoomListenerMap.clear() }
        synchronized(leaveRoomListenerMap) { leaveRoomListenerMap.clear() }
        synchronized(updatePlayerCustomStatusListenerMap) { updatePlayerCustomStatusListenerMap.clear() }
        synchronized(updatePlayerCustomPropertiesListenerMap) { updatePlayerCustomPropertiesListenerMap.clear() }
        synchronized(updateRoomPropertiesListenerMap) { updateRoomPropertiesListenerMap.clear() }
        synchronized(startFrameSyncListenerMap) { startFrameSyncListenerMap.clear() }
        synchronized(sendFrameInputListenerMap) { sendFrameInputListenerMap.clear() }
        synchronized(stopFrameSyncListenerMap) { stopFrameSyncListenerMap.clear() }
        synchronized(kickRoomPlayerListenerMap) { kickRoomPlayerListenerMap.clear() }
        synchronized(sendCustomMessageListenerMap) { sendCustomMessageListenerMap.clear() }
        // Notification callbacks are removed as well, so they must be registered again after a
        // clear.
        synchronized(battleNotificationCallbacks) { battleNotificationCallbacks.clear() }
    }

    /**
     * Defaults on both fields let kotlinx decoding succeed when a key is missing, giving an empty
     * string instead of an error.
     */
    @Serializable
    internal data class CustomMessageNotification(
        val playerId: String = "",
        val msg: String = ""
    )

    /**
     * Same optional-field rule as CustomMessageNotification.
     */
    @Serializable
    internal data class CustomPropertiesNotification(
        val playerId: String = "",
        val properties: String = ""
    )

    // ================================================================
    // 内部通知模型（不对外暴露）
    // ================================================================
    @Serializable internal data class CustomStatusNotification(val playerId: String = "", val status: Int = 0)
    /**
     * playerInfo defaults to PlayerInfo(), so an enter event without player details still decodes
     * and is dispatched.
     */
    @Serializable internal data class EnterRoomNotification(val roomId: String = "", val playerInfo: PlayerInfo = PlayerInfo())
    @Serializable internal data class RoomPlayerKickedNotification(val roomId: String = "", val playerId: String = "")

    /**
     * name and customProperties default to null rather than to empty strings, so an absent field
     * decodes as null while an explicit empty string stays empty.
     */
    @Serializable
    internal data class RoomPropertiesNotification(
        val id: String = "",
        val name: String? = null,
        val customProperties: String? = null,
    )

    /**
     * frameSyncId and reason become 0 when their keys are missing.
     */
    @Serializable
    internal data class FrameSyncStopNotification(
        val roomId: String = "",
        val frameSyncId: Int = 0,
        val reason: Int = 0,
    )

    @Serializable
    internal data class RoomPlayerNotification(
        val roomId: String = "", // 房间的rid
        val roomOwnerId: String = "", // 房主的id
        val playerId: String = "" // 玩家的id
    )

    /**
     * Private, and used only for decoding: the room callbacks unwrap roomInfo before any listener
     * sees it.
     */
    @Serializable
    private data class BattleRoomInfoWrapper(
        val roomInfo: RoomInfo = RoomInfo()
    )

    // ---- 内部请求体（私有 data class，不暴露给上层） ----

    @Serializable
    private data class GetRoomListReq(
        val roomType: String = "",
        val offset: Int = 0,
        val limit: Int = 20,
    )

    /**
     * The property name playerCfg, not playerConfig, is the JSON key the player settings are sent
     * under.
     */
    @Serializable
    private data class JoinRoomReq(
        val roomId: String = "",
        val playerCfg: PlayerConfig = PlayerConfig(),
    )

    /**
     * The property names msg, type and receivers become the JSON keys, with receivers passed
     * through from sendCustomMessage as a list of strings.
     */
    @Serializable
    private data class SendCustomMsgReq(
        val msg: String = "",
        val type: Int = 0,
        val receivers: List<String> = listOf()
    )

    /**
     * Wraps the caller's frame string as a single data field, so the native layer receives a JSON
     * object even for an empty input.
     */
    @Serializable
    private data class SendFrameInputReq(
        val data: String = "",
    )

    /**
     * The keys differ from the argument names: updateRoomProperties sends roomName as name and
     * properties as customProperties.
     */
    @Serializable
    private data class UpdateRoomPropsReq(
        val name: String = "",
        val customProperties: String = "",
    )

}
