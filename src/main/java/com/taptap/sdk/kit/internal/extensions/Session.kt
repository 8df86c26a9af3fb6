/*
 * Makes random session ids and the http server URL, rebuilt from the system property on each
 * access.
 */
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()

/**
 * The SDK's server, host[:port] with no scheme, from the system property "tapsdk.server".
 */
val serverHost: String get() = System.getProperty("tapsdk.server").orEmpty()

val baseUrl: String get() = "http://$serverHost"
