/*
 * Runs block on the main dispatcher and suspends the caller until block finishes.
 */
package com.taptap.sdk.compliance.extensions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dispatchMain(block: suspend () -> Unit) = withContext(Dispatchers.Main) { block() }
