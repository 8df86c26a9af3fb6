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
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.SignInRequest
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.login.PrivateTapSdkAccount
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.encodeToString

// Entry point that forwards battle calls (connect, disconnect, room creation and matching)
// to the native layer while keeping each caller's listener and session id until the result arrives.
internal object BattleManager {
    // 回调派发线程（守护线程）
    private val callbackExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tap-battle-callback").also { it.isDaemon = true }
    }

    /**
     * Ids start at 1 and come from getAndIncrement, so concurrent callers on any thread each get a
     * distinct id (1, 2, 3, …) shared across all request kinds.
     */
    private val reqIDGenerator = AtomicLong(1L)

    private val loginService: LoginService by ServiceManagerComponent.inject<LoginService>()

    // 请求 ID 与埋点会话 ID 的对应关系
    private val reqSessionMap: MutableMap<Long, String> = mutableMapOf()

    // 维护不同请求标识的回调列表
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
    private val sendFrameInputListenerMap: MutableMap<Long, SendFrameInputListener> = mutableMapOf()
    private val stopFrameSyncListenerMap: MutableMap<Long, StopFrameSyncListener> = mutableMapOf()
    private val kickRoomPlayerListenerMap: MutableMap<Long, KickRoomPlayerListener> = mutableMapOf()
    private val sendCustomMessageListenerMap: MutableMap<Long, SendCustomMessageListener> = mutableMapOf()

    // 对战通知回调
    private val battleNotificationCallbacks: MutableList<TapOnlineBattleCallback> = mutableListOf()

    // 获取下一个请求 ID
    private fun nextReqID(): Long {
        return reqIDGenerator.getAndIncrement()
    }

    // 登录登出事件处理
    fun onInit() {
        // A non-null token connects and a null token disconnects, both without a listener.
        // Exceptions are caught so they do not propagate back into the login service.
        loginService.registerTapLoginCallback(object: TapTapLoginCallback {
            override fun onLoginStateChanged(
                authToken: com.taptap.sdk.login.AccessToken?,
                logoutOnly: Boolean,
            ) {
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

            // Account changes by themselves trigger no connect or disconnect.
            override fun onTapAccountChanged(tapAccount: PrivateTapSdkAccount?) {
            }
        })
    }

    // 检查登录状态
    private fun checkLogin(): Boolean {
        // Being logged in means only that the login service holds a current account. Token fields
        // are checked separately in connect.
        return loginService.currentTapAccount != null
    }

    fun connect(listener: ConnectListener? = null) {
        // The session id is created before the login check so even an early failure is tracked
        // under its own session. No reqID is used on that path.
        val sessionId = generateSessionId()
        BattleTracker.trackStart("connect", sessionId)
        if (!checkLogin()) {
            logError("connect: User not logged in to TapSDK")
            BattleTracker.trackFail("connect", sessionId, errCode = ErrorCode.ERROR_NOT_LOGIN.code, errMsg = ErrorCode.ERROR_NOT_LOGIN.description)
            listener?.onFailure(ErrorResponse(ErrorCode.ERROR_NOT_LOGIN.code, ErrorCode.ERROR_NOT_LOGIN.description))
            return
        }
        try {
            val clientId = TapTapKit.sdkOptions.clientId
            val clientToken = TapTapKit.sdkOptions.clientToken
            val tapAccount = loginService.currentTapAccount
            val kid = tapAccount?.sdkToken?.kid
            val macKey = tapAccount?.sdkToken?.macKey
            // A missing account also yields null kid and macKey, so both null and empty values end
            // here with ERROR_UNKNOWN rather than ERROR_NOT_LOGIN.
            if (kid.isNullOrEmpty() || macKey.isNullOrEmpty()) {
                logError("connect: Invalid access token from login service")
                BattleTracker.trackFail("connect", sessionId, errMsg = "Invalid access token")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "无效的访问令牌"))
                return
            }
            val signInRequest = SignInRequest(clientId, clientToken, AccessToken(kid, macKey))

            // 序列化失败时记录日志并返回 null
            val config: String? = try {
                // Serialization errors are turned into null so they reach the listener. The outer
                // catch only logs and tracks; it never calls the listener.
                TapJson.json.encodeToString(signInRequest)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
                null
            }
            if (config == null) {
                logError("connect: Failed to serialize SignInRequest")
                BattleTracker.trackFail("connect", sessionId, errMsg = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }

            // 生成唯一请求 ID
            val reqID = nextReqID()

            // 保存回调
            if (listener != null) {
                // Listener maps are plain mutable maps, so every read and write goes through
                // synchronized on that map. Each map is its own lock.
                synchronized(connectListenerMap) {
                    connectListenerMap[reqID] = listener
                }
            }
            synchronized(reqSessionMap) {
                reqSessionMap[reqID] = sessionId
            }

            // The listener and session id are stored before the native call so a result arriving
            // on another thread can find them by reqID. A non-zero return means the request was
            // not accepted, so both entries are removed here instead.
            val result = TapOnlineBattleRemote.connect(reqID, config)
            if (result != 0) {
                BattleTracker.trackFail("connect", sessionId, errCode = result)
                // The listener is removed under the lock but invoked outside it, so listener code
                // never runs while the map is held.
                val cb = synchronized(connectListenerMap) {
                    connectListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                // The session mapping is dropped after the failure callback, so a failed request
                // leaves no entry behind.
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            logError("connect failed", e)
            BattleTracker.trackFail("connect", sessionId, errMsg = e.message ?: "Unknown error")
        }
    }

    /**
     * No login check is made here, so the logout path can still disconnect after the account is
     * gone.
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

            // Only the client id is sent, and no request body is serialized.
            val result = TapOnlineBattleRemote.disconnect(reqID, clientID)
            if (result != 0) {
                BattleTracker.trackFail("disconnect", sessionId, errCode = result)
                val cb = synchronized(disconnectListenerMap) {
                    disconnectListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            logError("disconnect failed", e)
            BattleTracker.trackFail("disconnect", sessionId, errMsg = e.message ?: "Unknown error")
        }
    }

    // 创建房间
    fun createRoom(
        request: CreateRoomConfig,
        listener: CreateRoomListener? = null
    ) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("createRoom", sessionId)
        if (!checkLogin()) {
            logError("createRoom: User not logged in")
            BattleTracker.trackFail("createRoom", sessionId, errCode = ErrorCode.ERROR_NOT_LOGIN.code, errMsg = ErrorCode.ERROR_NOT_LOGIN.description)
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
                logError("createRoom: Failed to serialize CreateRoomRequest")
                BattleTracker.trackFail("createRoom", sessionId, errMsg = "Failed to serialize request")
                listener?.onFailure(ErrorResponse(ErrorCode.ERROR_UNKNOWN.code, "Failed to serialize request"))
                return
            }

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

            // The config goes to the native layer as UTF-8 bytes, the default for Kotlin's
            // toByteArray. connect passes its JSON as a String instead.
            val result = TapOnlineBattleRemote.createRoom(reqID, clientID, config.toByteArray())
            if (result != 0) {
                BattleTracker.trackFail("createRoom", sessionId, errCode = result)
                val cb = synchronized(createRoomListenerMap) {
                    createRoomListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            logError("createRoom failed", e)
            BattleTracker.trackFail("createRoom", sessionId, errMsg = e.message ?: "Unknown error")
        }
    }

    // 匹配房间
    fun matchRoom(
        request: MatchRoomConfig,
        listener: MatchRoomListener? = null
    ) {
        val sessionId = generateSessionId()
        BattleTracker.trackStart("matchRoom", sessionId)
        if (!checkLogin()) {
            logError("matchRoom: User not logged in")
            BattleTracker.trackFail("matchRoom", sessionId, errCode = ErrorCode.ERROR_NOT_LOGIN.code, errMsg = ErrorCode.ERROR_NOT_LOGIN.description)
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
                BattleTracker.trackFail("matchRoom", sessionId, errMsg = "Failed to serialize request")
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

            // Same contract as createRoom: zero means accepted, and any other value is reported as
            // the error code.
            val result = TapOnlineBattleRemote.matchRoom(reqID, clientID, config.toByteArray())
            if (result != 0) {
                BattleTracker.trackFail("matchRoom", sessionId, errCode = result)
                val cb = synchronized(matchRoomListenerMap) {
                    matchRoomListenerMap.remove(reqID)
                }
                cb?.onFailure(ErrorResponse(result, "native error: $result"))
                synchronized(reqSessionMap) { reqSessionMap.remove(reqID) }
            }
        } catch (e: Exception) {
            logError("matchRoom failed", e)
            BattleTracker.trackFail("matchRoom", sessionId, errMsg = e.message ?: "Unknown error")
        }
    }
}
