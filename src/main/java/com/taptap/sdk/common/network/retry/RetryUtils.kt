/*
 * Repeats a suspending request under a RetryStrategy, which caps the number of retries and gives
 * the pause before each one.
 */
package com.taptap.sdk.common.network.retry

import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** How often and how far apart a failed request is tried again. */
sealed class RetryStrategy(val maxRetries: Int) {

    abstract fun delayMillis(retry: Int): Long

    /** The same pause before each retry. */
    class Fixed(maxRetries: Int = 2, private val intervalMillis: Long = 500) : RetryStrategy(maxRetries) {
        override fun delayMillis(retry: Int): Long = intervalMillis
    }
}

object RetryUtils {

    /**
     * Runs [block], trying again after a failure of the connection or of the server (5xx), or a
     * refused timestamp (the refusal has set the clock right); any other refusal (4xx) is final.
     */
    suspend fun <T> retry(strategy: RetryStrategy, block: suspend () -> T): T {
        var retry = 0
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown at once, so a cancelled coroutine is never retried.
                throw e
            } catch (e: Exception) {
                val refused = e is TapNetworkException && e.err.status in 400..499 && e.err.apiErr != ApiErr.INVALID_TIME
                // With Fixed defaults, a block that keeps failing runs three times, first try plus
                // two retries 500 ms apart, and then the last error is thrown.
                if (refused || retry >= strategy.maxRetries) throw e
                delay(strategy.delayMillis(++retry))
            }
        }
    }
}
