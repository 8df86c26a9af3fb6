/*
 * Builds analytics events for the relation-lite module and hands them to an open-log business
 * logger. The UI-event methods stamp the caller's ctx map with the current screen orientation.
 * They JSON-encode the ctx, args and extra maps into string fields and pass the result to
 * reportBizLog. All but longClick run inside runAsync and return its Job. The internal lifecycle
 * methods send only an args field built from a function name and, except for init, a session id.
 * Each call to reportBizLog writes an info log, then forwards the event through a lazily resolved
 * logger.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.relation.lite.internal.extensions.runAsync
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Job
import kotlinx.serialization.serializer

object RelationLiteTracker {

    /**
     * Resolved through ServiceManagerComponent injection and read only when loggerHelper's lazy
     * initializer first runs.
     */
    private val openLogService: OpenLogService by ServiceManagerComponent.inject()

    /**
     * Built on the first reportBizLog call under the tag "TapRelationLite"; lazy caches whatever
     * comes back, including null, so a null result is never re-requested.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        openLogService.getLoggerHelper("TapRelationLite")
    }

    fun pageView(
        page: String,
        ctxMap: MutableMap<String, String> = mutableMapOf()
    ): Job = runAsync {
        val paramsMap = mutableMapOf<String, String>()
        // Writes into the caller's own map, replacing any ui_style_type the caller set, so a
        // reused map keeps the last orientation written.
        ctxMap["ui_style_type"] = uiStyle
        paramsMap["page"] = page
        // ctx is always sent, even when the caller passed nothing, e.g.
        // {"ui_style_type":"vertical_screen"}.
        paramsMap["ctx"] = ctxMap.encodeMap()
        reportBizLog("page_view", paramsMap)
    }

    fun pageTime(
        page: String,
        duration: Long,
        ctxMap: MutableMap<String, String> = mutableMapOf()
    ): Job = runAsync {
        val paramsMap = mutableMapOf<String, String>()
        val argsMap = mutableMapOf<String, String>()
        ctxMap["ui_style_type"] = uiStyle
        // The duration goes out as a decimal string inside args, so 1500 becomes
        // {"page_duration":"1500"}, in whatever unit the caller measured.
        argsMap["page_duration"] = duration.toString()

        paramsMap["page"] = page
        paramsMap["ctx"] = ctxMap.encodeMap()
        paramsMap["args"] = argsMap.encodeMap()
        reportBizLog("pageTime", paramsMap)
    }

    fun click(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ): Job = runAsync {
        val paramsMap = mutableMapOf<String, String>()
        ctxMap["ui_style_type"] = uiStyle
        paramsMap["page"] = page
        paramsMap["ctx"] = ctxMap.encodeMap()
        // An empty objectType or empty extraMap leaves its key out of the event rather than
        // sending an empty value.
        if (objectType.isNotEmpty()) {
            paramsMap["object_type"] = objectType
        }
        if (extraMap.isNotEmpty()) {
            paramsMap["extra"] = extraMap.encodeMap()
        }
        reportBizLog("click", paramsMap)
    }

    fun view(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ): Job = runAsync {
        val paramsMap = mutableMapOf<String, String>()
        ctxMap["ui_style_type"] = uiStyle
        paramsMap["page"] = page
        paramsMap["ctx"] = ctxMap.encodeMap()
        if (objectType.isNotEmpty()) {
            paramsMap["object_type"] = objectType
        }
        if (extraMap.isNotEmpty()) {
            paramsMap["extra"] = extraMap.encodeMap()
        }
        reportBizLog("view", paramsMap)
    }

    /**
     * Has no runAsync wrapper, so encoding and reporting run on the calling thread, and nothing is
     * returned; the action name sent is "press".
     */
    fun longClick(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ) {
        val paramsMap = mutableMapOf<String, String>()
        ctxMap["ui_style_type"] = uiStyle
        paramsMap["page"] = page
        paramsMap["ctx"] = ctxMap.encodeMap()
        if (objectType.isNotEmpty()) {
            paramsMap["object_type"] = objectType
        }
        if (extraMap.isNotEmpty()) {
            paramsMap["extra"] = extraMap.encodeMap()
        }
        reportBizLog("press", paramsMap)
    }

    /**
     * The caller picks the action name; ctx is always included, while object_type, extra and args
     * appear only when non-empty.
     */
    fun track(
        action: String,
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        argsMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ): Job = runAsync {
        val paramsMap = mutableMapOf<String, String>()
        ctxMap["ui_style_type"] = uiStyle
        paramsMap["page"] = page
        paramsMap["ctx"] = ctxMap.encodeMap()
        if (objectType.isNotEmpty()) {
            paramsMap["object_type"] = objectType
        }
        if (extraMap.isNotEmpty()) {
            paramsMap["extra"] = extraMap.encodeMap()
        }
        if (argsMap.isNotEmpty()) {
            paramsMap["args"] = argsMap.encodeMap()
        }
        reportBizLog(action, paramsMap)
    }

    /**
     * Lifecycle events carry no page or ctx field, only the JSON-encoded args.
     */
    internal fun trackInit() {
        val argsMap = mutableMapOf("func_name" to "init")
        reportBizLog("init", mapOf("args" to argsMap.encodeMap()))
    }

    internal fun trackStart(name: String, sessionId: String) {
        val argsMap = mutableMapOf("func_name" to name, "session_id" to sessionId)
        reportBizLog("start", mapOf("args" to argsMap.encodeMap()))
    }

    internal fun trackSuccess(name: String, sessionId: String) {
        val argsMap = mutableMapOf("func_name" to name, "session_id" to sessionId)
        reportBizLog("success", mapOf("args" to argsMap.encodeMap()))
    }

    internal fun trackFail(
        name: String,
        sessionId: String,
        errorCode: Int? = null,
        errorMsg: String? = null
    ) {
        val argsMap = mutableMapOf("func_name" to name, "session_id" to sessionId)
        // A null errorCode or errorMsg omits that key from args.
        errorCode?.let {
            argsMap["error_code"] = it.toString()
        }
        errorMsg?.let {
            argsMap["error_msg"] = it
        }
        reportBizLog("fail", mapOf("args" to argsMap.encodeMap()))
    }

    private fun reportBizLog(action: String, paramMap: Map<String, String> = emptyMap()) {
        // Runs before the null check on loggerHelper, so every event reaches the local info log
        // even when no business logger is available.
        logInfo("reportBizLog: action=$action, params=$paramMap")
        loggerHelper?.reportBusinessLog(action = action, params = paramMap)
    }

    // Serializes the map to JSON, falling back to a placeholder when encoding fails
    private fun Map<String, String>.encodeMap(): String {
        val json = TapJson.json
        return try {
            // Uses the serializers module of the shared TapJson instance to obtain a serializer
            // for Map<String, String>.
            json.encodeToString(json.serializersModule.serializer<Map<String, String>>(), this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            // The null from the catch falls through to the elvis, so the field carries the literal
            // "json convert error" instead of the report failing.
            null
        } ?: "json convert error"
    }

    /**
     * A getter, so orientation is read each time an event is built, which for async methods is
     * when the runAsync body executes.
     */
    private val uiStyle: String get() = if (isLandscape()) "horizontal_screen" else "vertical_screen"
}
