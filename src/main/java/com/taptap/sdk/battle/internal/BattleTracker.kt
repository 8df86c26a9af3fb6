/*
 * Reports online-battle business events to the open-log service. Each public track function builds
 * a string map and encodes it as JSON. The map holds func_name, plus session_id and caller params
 * for all but init, and error fields for failures. The JSON is sent as the single "args" entry
 * under the action init, start, success or fail. The logger helper is resolved lazily on first
 * report, and encoding failures are logged and replaced by a placeholder string.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.BuildConfig
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.encodeToString

/**
 * 联机对战专用 Tracker
 * 负责所有埋点上报
 */
internal object BattleTracker {

    // 服务管理
    private val openLogService: OpenLogService by ServiceManagerComponent.inject()
    /**
     * lazy caches whatever getLoggerHelper returns on first use, including null, for the life of
     * the process.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        openLogService.getLoggerHelper(BuildConfig.PLUGIN_SDK_ID)
    }

    /**
     * 上报初始化
     */
    @JvmStatic
    fun trackInit() {
        val argsMap: MutableMap<String, String> = mutableMapOf("func_name" to "init")
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // When encoding fails, the event is still sent, with a fixed placeholder instead of the
        // JSON args.
        reportBizLog("init", mapOf("args" to (args ?: "json convert error")))
    }

    /**
     * 上报开始事件
     */
    @JvmStatic
    fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val argsMap: MutableMap<String, String> = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId
        )
        // Params are added after the base keys, so a params entry named func_name or session_id
        // replaces the argument values.
        argsMap.putAll(params)
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("start", mapOf("args" to (args ?: "json convert error")))
    }

    /**
     * 上报成功事件
     */
    @JvmStatic
    fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val argsMap: MutableMap<String, String> = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId
        )
        argsMap.putAll(params)
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("success", mapOf("args" to (args ?: "json convert error")))
    }

    /**
     * 上报失败事件
     */
    @JvmStatic
    fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMessage: String? = null
    ) {
        val argsMap: MutableMap<String, String> = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId
        ).apply {
            putAll(params)
            // Error fields go in after params and override same-named entries; a null argument
            // omits its key, so errorCode 5 with no message adds only "error_code" with the value
            // "5".
            errorCode?.let { put("error_code", it.toString()) }
            errorMessage?.let { put("error_msg", it) }
        }
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("fail", mapOf("args" to (args ?: "json convert error")))
    }

    /**
     * 上报业务日志
     */
    private fun reportBizLog(action: String, paramMap: Map<String, String> = emptyMap()) {
        // Kit.Openlog 调试日志
        logInfo("reportBizLog: action=$action, params=$paramMap")

        // With no logger helper the event is dropped, leaving only the local info log line above.
        loggerHelper?.reportBusinessLog(action = action, params = paramMap)
    }
}
