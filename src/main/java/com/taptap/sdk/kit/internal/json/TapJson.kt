/*
 * Wraps one shared Json so failures are logged and give null instead of throwing.
 */
package com.taptap.sdk.kit.internal.json

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.json.Json

object TapJson {

    val json: Json = Json {
        // Unknown keys in input are skipped, defaults are written, and nulls are left out on
        // encode, while a missing nullable field decodes as null.
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * Null when the value cannot be serialized.
     */
    inline fun <reified T> encodeToString(value: T): String? = try {
        json.encodeToString(value)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }

    /**
     * Null when the string is not a valid T.
     */
    inline fun <reified T> decodeFromString(string: String): T? = try {
        json.decodeFromString<T>(string)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
}
