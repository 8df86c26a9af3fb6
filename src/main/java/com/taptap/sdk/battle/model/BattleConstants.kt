/*
 * Int extensions that read status codes. 1 means online or in progress, 0 means offline or not
 * started, and 2 means ended.
 */
package com.taptap.sdk.battle.model

fun Int.isOnline(): Boolean {
    return this == 1
}

fun Int.isOffline(): Boolean {
    return this == 0
}

fun Int.isNotStarted(): Boolean {
    return this == 0
}

fun Int.isInProgress(): Boolean {
    return this == 1
}

fun Int.isEnded(): Boolean {
    return this == 2
}
