package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.ErrorCode
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets

internal object BattleManager {

    /**
     * 回调执行线程池
     */
    private val callbackExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tap-battle-callback").apply { isDaemon = true }
    }

    /**
     * A plain, unsynchronized list whose consistency relies on callers locking on the list itself.
     */
    private val battleNotificationCallbacks: MutableList<TapOnlineBattleCallback> = mutableListOf()

    internal fun onPlayerCustomPropertiesNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<CustomPropsN>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks) {
                it.onPlayerCustomPropertiesNotification(notification.args)
            }
        }
    }

    internal fun onRoomPropertiesNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<RoomPropsN>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks) {
                it.onRoomPropertiesNotification(notification.args)
            }
        }
    }

    internal fun onFrameSyncStartNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<FrameSyncInfo>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks) {
                it.onFrameSyncStartNotification(notification)
            }
        }
    }

    internal fun onFrameSync(clientID: String, data: ByteArray) {
        val notification = parseNotification<FrameData>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks) {
                it.onFrameSync(notification)
            }
        }
    }

    internal fun onFrameSyncStopNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<StopN>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks) {
                it.onFrameSyncStopNotification(notification)
            }
        }
    }

    internal fun onBattleServiceError(clientID: String, data: ByteArray) {
        logError("onBattleServiceError: clientID=$clientID")
        // 当前回调接口不携带错误信息
        dispatchCallback(battleNotificationCallbacks) {
            // Dispatched on every call, whatever the payload holds.
            it.onBattleServiceError()
        }
    }

    internal fun onRoomPlayerKickedNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<KickedN>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks) {
                it.onRoomPlayerKickedNotification(notification.args)
            }
        }
    }

    internal fun onCustomMessageNotification(clientID: String, data: ByteArray) {
        val notification = parseNotification<CustomMsgN>(data)
        if (notification != null) {
            dispatchCallback(battleNotificationCallbacks) {
                it.onCustomMessageNotification(notification.args)
            }
        }
    }

    private fun <T> dispatchCallback(
        listeners: List<T>,
        action: (T) -> Unit
    ) {
        // Snapshot under the list's own monitor, so writers to battleNotificationCallbacks must
        // lock the same list. Listeners added after this point miss this event.
        val listenersCopy = synchronized(listeners) {
            listeners.toList()
        }
        // One worker thread, so callbacks run off the caller's thread, one at a time, in the order
        // they were dispatched.
        callbackExecutor.execute {
            for (listener in listenersCopy) {
                // A throwing listener is only logged, and the remaining listeners still receive
                // the event.
                try {
                    action(listener)
                } catch (e: Exception) {
                    logError("回调监听器异常", e)
                }
            }
        }
    }


    /**
     * Returns null on any decode failure, so callers cannot tell a failed parse from a null
     * result.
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
     * Never returns null. A null decode or any exception becomes an ERROR_UNKNOWN response.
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
     * Returns null on bad UTF-8 or JSON, and callers then drop the notification after logging it.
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
}
