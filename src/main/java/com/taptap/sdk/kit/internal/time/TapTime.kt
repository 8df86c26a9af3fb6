/*
 * Keeps one offset between server and device time: syncServerTime sets it, and every read of
 * currentTimeInMillis adds it.
 */
package com.taptap.sdk.kit.internal.time

/**
 * The SDK's clock: the device clock corrected by the server time that the last response carried.
 */
object TapTime {

    @Volatile
    private var offsetMillis = 0L

    val currentTimeInMillis: Long get() = System.currentTimeMillis() + offsetMillis

    fun syncServerTime(serverMillis: Long) {
        offsetMillis = serverMillis - System.currentTimeMillis()
    }
}
