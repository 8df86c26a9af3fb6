/*
 * Compile-time constants for the online battle module, inlined wherever they are used.
 */
package com.taptap.sdk.battle

/**
 * The module's build constants: its id for business logs, and its version (read by name).
 */
object BuildConfig {
    const val PLUGIN_SDK_ID = "onlinebattle"
    const val VERSION_NAME = "1.0.0"
}
