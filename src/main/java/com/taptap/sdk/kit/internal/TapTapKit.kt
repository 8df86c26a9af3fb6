/*
 * Stores what init gives for other modules to read.
 */
package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

/**
 * What the SDK's init stores for every module: the options and the application context.
 */
object TapTapKit {

    /**
     * Read before init, it throws UninitializedPropertyAccessException.
     */
    lateinit var sdkOptions: TapTapSdkOptions

    private lateinit var context: Context

    fun init(context: Context, options: TapTapSdkOptions) {
        // The application context outlives any activity; the given one is kept only when it has
        // none.
        this.context = context.applicationContext ?: context
        sdkOptions = options
    }

    fun getContext(): Context = context

    /**
     * The research and development environment is never chosen by this build.
     */
    fun isRND(): Boolean = false
}
