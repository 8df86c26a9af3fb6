/*
 * ComplianceApi builds a URL from baseUrl, the path and the query, then runs TapHttpClient's
 * blocking request on the IO dispatcher, so callers can suspend from the main thread.
 * getAuthorization signs a request with a MAC header built from TapTime, a fresh nonce and the
 * URL's parts. It returns null when the kid or the key is empty.
 */
package com.taptap.sdk.compliance.internal

import android.net.Uri
import android.util.Base64
import com.taptap.sdk.common.network.TapHttpClient
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.serverHost
import com.taptap.sdk.kit.internal.time.TapTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The compliance services' host[:port], from the SDK's server setting. */
internal val host: String get() = serverHost

/**
 * A single client instance shared by compliance requests such as the token upgrade.
 */
internal val api = ComplianceApi()

/**
 * The compliance services' client: the query goes in the URL, the headers as given, the body as JSON;
 * the data of the answer is returned and a failure thrown (see TapHttpClient).
 */
internal class ComplianceApi {

    suspend fun get(path: String, query: Map<String, String>, headers: Map<String, String>): JsonElement? =
        request("GET", path, query, headers, null)

    suspend fun post(path: String, query: Map<String, String>, headers: Map<String, String>, body: JsonObject): JsonElement? =
        request("POST", path, query, headers, body.toString())

    private suspend fun request(
        method: String,
        path: String,
        query: Map<String, String>,
        headers: Map<String, String>,
        body: String?,
    ): JsonElement? = withContext(Dispatchers.IO) {
        // path() replaces any path already in baseUrl, and appendQueryParameter encodes each query
        // value.
        val url = Uri.parse(baseUrl).buildUpon().path(path)
            .apply { query.forEach { (name, value) -> appendQueryParameter(name, value) } }
            .build().toString()
        TapHttpClient.request(method, url, headers, body)
    }
}

/**
 * The MAC Authorization header for a request to [url]: MAC id="kid",ts,nonce,mac, an HMAC-SHA256 keyed by [macKey]
 * over "ts\nnonce\nMETHOD\npath[?query]\nhost\nport\n\n", the query's decoded pairs sorted by name.
 * Null when there is no key.
 */
internal fun getAuthorization(url: String, method: String, kid: String, macKey: String): String? {
    if (kid.isEmpty() || macKey.isEmpty()) return null
    val uri = Uri.parse(url)
    // Seconds from TapTime, whose offset TapHttpClient adjusts from each answer's now.
    val ts = (TapTime.currentTimeInMillis / 1000).toString()
    val nonce = generateSessionId()
    // Names are sorted, and values of a repeated name keep their order, so b=2&a=1 is signed as
    // a=1&b=2.
    val query = uri.queryParameterNames.sorted()
        .flatMap { name -> uri.getQueryParameters(name).map { "$name=$it" } }.joinToString("&")
    val authority = uri.authority.orEmpty()
    // The port comes from the authority, or else from the scheme: a host without a port gives 443
    // over https and 80 otherwise.
    val port = authority.substringAfterLast(':', if (uri.scheme == "https") "443" else "80")
    val text = "$ts\n$nonce\n$method\n${uri.encodedPath}${if (query.isEmpty()) "" else "?$query"}\n" +
        "${authority.substringBeforeLast(':')}\n$port\n\n"
    // The key's bytes come from the platform default charset, as do the signed text's bytes.
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(macKey.toByteArray(), "HmacSHA256")) }
    val signature = Base64.encodeToString(mac.doFinal(text.toByteArray()), Base64.NO_WRAP)
    return "MAC id=\"$kid\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$signature\""
}
