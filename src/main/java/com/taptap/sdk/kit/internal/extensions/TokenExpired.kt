package com.taptap.sdk.kit.internal.extensions

import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException

/**
 * True when the server refused the request because its token has expired or is unknown.
 */
fun Throwable.isTokenExpired(): Boolean = this is TapNetworkException && err.apiErr == ApiErr.TOKEN_EXPIRED
