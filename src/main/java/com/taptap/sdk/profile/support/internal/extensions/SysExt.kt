package com.taptap.sdk.profile.support.internal.extensions

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 基于单线程线程池的协程作用域。
 */
val profileScope: CoroutineScope by lazy {
    // Every launch below passes its own dispatcher, which replaces this single thread.
    val threadPool = Executors.newSingleThreadExecutor { Thread(it, "tap_relation") }
    // This scope holds a plain Job. An uncaught exception in any launched block cancels it, and
    // later launches from the scope do not run.
    CoroutineScope(threadPool.asCoroutineDispatcher())
}

/**
 * @param block 要执行的代码块。
 * @return 监测该代码块的协程。
 *
 * 异步执行方法。在IO线程中执行。
 */
fun runAsync(block: suspend () -> Unit): Job =
    profileScope.launch(Dispatchers.IO) { block() }

/**
 * @param block 要执行的代码块。
 * @return 监测该代码块的协程。
 *
 * 在main线程执行方法。
 */
fun runOnMain(block: suspend () -> Unit): Job =
    runOnMainWithDelay(delayMillis = 0, block = block)

/**
 * @param delayMillis 延迟多久之后再执行 block 方法。
 * @param block 要执行的代码块。
 * @return 监测该代码块的协程。
 *
 * 在main线程中执行方法。
 */
fun runOnMainWithDelay(delayMillis: Long = 0, block: suspend () -> Unit): Job =
    profileScope.launch(Dispatchers.Main) {
        // A delay of 0 returns without waiting.
        delay(delayMillis)
        block()
    }

/**
 * @param block 要执行的代码块。
 *
 * 在main线程中执行方法。会挂起在此处，等待 block 代码的执行结束。
 */
suspend fun dispatchMain(block: suspend () -> Unit) {
    // Exceptions thrown by the block are passed on to the caller.
    withContext(Dispatchers.Main) {
        block()
    }
}
