/*
 * appId starts a background fetch when empty and returns at once; loadAppId keeps fetches from
 * running in parallel, and the relation URLs are built from baseUrl on every call.
 */
package com.taptap.sdk.initializer.internal

import com.taptap.sdk.common.network.TapHttpClient
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.kit.internal.logError
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * The app's id comes from the server for the client id of the SDK's options; it is asked for in
 * the background when first read, so that no read waits for the network. The relation pages are
 * on the SDK's server.
 */
internal class InitializerServiceImpl : InitializerService {

    @Volatile
    private var loadedAppId: String? = null

    @Volatile
    private var loading = false

    override val appId: Any?
        get() = loadedAppId.also { if (it == null) loadAppId() }

    override val relationAddFriendUrl: String get() = "$baseUrl/relation/add-friend"

    override fun getRelationUrl(type: String): String? = when (type) {
        "uri" -> "$baseUrl/relation/app"
        "browser" -> "$baseUrl/relation"
        else -> null
    }

    @Synchronized
    private fun loadAppId() {
        // Synchronized with this flag, two reads can't start two threads; finally clears it so a
        // failure allows another try.
        if (loading) return
        loading = true
        thread(isDaemon = true, name = "tap_app_info") {
            try {
                val clientId = URLEncoder.encode(TapTapKit.sdkOptions.clientId, "UTF-8")
                val info = TapHttpClient.request("GET", "$baseUrl/app/v1/info?client_id=$clientId") as? JsonObject
                // A non-object response or a missing app_id leaves the id null.
                loadedAppId = info?.get("app_id")?.jsonPrimitive?.content
            } catch (e: Exception) {
                logError("app info request failed", e)
            } finally {
                loading = false
            }
        }
    }
}
