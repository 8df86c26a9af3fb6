/*
 * Makes one request on the calling thread and unwraps the answer. The body is read from the input
 * stream below status 400 and from the error stream otherwise. It is then parsed as a JSON object
 * and checked for success. The connection is disconnected on every path, including when parsing or
 * the request throws.
 */
package com.taptap.sdk.common.network

import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.ApiError
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.time.TapTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.HttpURLConnection
import java.net.URL

/**
 * A blocking JSON client for the SDK's web services. Each answer is an envelope
 * {"success", "now" (server seconds), "data"}: the data of a success is returned (null when absent),
 * a failure is thrown as [TapNetworkException], and "now" corrects [TapTime].
 */
object TapHttpClient {

    fun request(method: String, url: String, headers: Map<String, String> = emptyMap(), body: String? = null): JsonElement? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Ten-second connect and read timeouts bound how long this blocking call can wait.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Only a non-null body turns on output and a JSON content type; GET requests pass none
            // and write nothing.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The error stream can be null, which yields empty text and so the parse failure
            // below.
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // Text that is not a JSON object, empty text included, becomes an UNKNOWN error whose
            // code is the HTTP status.
            val envelope = runCatching { TapJson.json.parseToJsonElement(text) as JsonObject }.getOrNull()
                ?: throw TapNetworkException(ApiError(status, status, ApiErr.UNKNOWN, "HTTP $status"))
            // now is given in seconds and converted to milliseconds: a now of 5 syncs the clock to
            // 5000.
            envelope["now"]?.jsonPrimitive?.longOrNull?.let { TapTime.syncServerTime(it * 1000) }
            val data = envelope["data"]?.takeUnless { it is JsonNull }
            // Success needs a status below 400 and success true; a 200 answer with success false
            // still throws.
            if (status < 400 && envelope["success"]?.jsonPrimitive?.booleanOrNull == true) return data
            val error = data as? JsonObject
            throw TapNetworkException(ApiError(
                status,
                error?.get("code")?.jsonPrimitive?.intOrNull ?: status,
                ApiErr.of(error?.get("error")?.jsonPrimitive?.content.orEmpty()),
                error?.get("msg")?.jsonPrimitive?.content ?: "HTTP $status",
            ))
        } finally {
            connection.disconnect()
        }
    }
}
