/*
 * Builder collects a page, an object type and three string maps. build flattens them into one
 * string map, and submit hands it to the open log service's TapProfile logger.
 */
package com.taptap.sdk.profile.internal.track.event

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * A business event of the profile module, reported through the open log as action with page,
 * object_type and the ctx, extra and args maps as JSON.
 */
class DefaultTrackEvent private constructor(private val action: String, private val params: Map<String, String>) {

    fun submit() {
        // When no OpenLogService is registered, the event is dropped without error.
        ServiceManagerComponent.injectOrNull<OpenLogService>()?.getLoggerHelper("TapProfile")
            ?.reportBusinessLog(action, params)
    }

    class Builder(private val action: String) {
        private var page = ""
        private var objectType = ""
        /**
         * A later put with the same key replaces the earlier value.
         */
        private val ctx = mutableMapOf<String, String>()
        private val extras = mutableMapOf<String, String>()
        private val args = mutableMapOf<String, String>()

        fun page(page: String) = apply { this.page = page }

        fun objectType(objectType: String) = apply { this.objectType = objectType }

        fun putCtx(key: String, value: String) = apply { ctx[key] = value }

        fun putExtras(key: String, value: String) = apply { extras[key] = value }

        fun putArgs(key: String, value: String) = apply { args[key] = value }

        /**
         * page and ctx are always present, with ctx as {} when empty; object_type, extra and args
         * appear only when set. For example, Builder("click").page("p").putCtx("k","v") gives
         * page=p, ctx={"k":"v"}.
         */
        fun build(): DefaultTrackEvent = DefaultTrackEvent(action, buildMap {
            put("page", page)
            if (objectType.isNotEmpty()) put("object_type", objectType)
            put("ctx", TapJson.json.encodeToString(ctx.toMap()))
            if (extras.isNotEmpty()) put("extra", TapJson.json.encodeToString(extras.toMap()))
            if (args.isNotEmpty()) put("args", TapJson.json.encodeToString(args.toMap()))
        })
    }
}
