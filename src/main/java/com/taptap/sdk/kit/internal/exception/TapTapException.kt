/*
 * The SDK's base exception; its message can be changed after construction.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(
    override var message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
