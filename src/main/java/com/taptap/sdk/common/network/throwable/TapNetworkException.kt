/*
 * Models a server refusal: ApiErr names its kind from the envelope's error string, ApiError holds
 * the details, and TapNetworkException carries them with msg as its message.
 */
package com.taptap.sdk.common.network.throwable

/** The kinds of failure that the server names in its error envelope. */
enum class ApiErr(val error: String) {
    INVALID_TIME("invalid_time"),
    TOKEN_EXPIRED("token_expired"),
    UNKNOWN("");

    companion object {
        /**
         * Any unlisted string maps to UNKNOWN, and so does the empty string, which is UNKNOWN's
         * own value.
         */
        fun of(error: String): ApiErr = entries.firstOrNull { it.error == error } ?: UNKNOWN
    }
}

/** The server's error: its HTTP status, code, kind and message. */
class ApiError(val status: Int, val code: Int, val apiErr: ApiErr, val msg: String)

class TapNetworkException(val err: ApiError) : Exception(err.msg)
