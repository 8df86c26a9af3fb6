/*
 * Handler extensions that wrap a lambda in a Runnable, schedule it by delay or uptime, optionally
 * tagged with a token, and return the Runnable so it can be removed later.
 */
package com.taptap.sdk.androidx.core.os

import android.os.Handler

internal inline fun Handler.postDelayed(
        delayInMillis: Long,
        token: Any? = null,
        crossinline action: () -> Unit,
): Runnable {
    val runnable = Runnable { action() }

    // A null token uses the platform overload; otherwise HandlerCompat attaches the token.
    if (token == null) {
        this.postDelayed(runnable, delayInMillis)
    } else {
        HandlerCompat.postDelayed(this, runnable, token, delayInMillis)
    }

    return runnable
}

internal inline fun Handler.postAtTime(
        uptimeMillis: Long,
        token: Any? = null,
        crossinline action: () -> Unit,
): Runnable {
    val runnable = Runnable { action() }

    this.postAtTime(runnable, token, uptimeMillis)

    return runnable
}
