/*
 * Reads the night-mode bits of the application's configuration.
 */
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Configuration
import com.taptap.sdk.kit.internal.TapTapKit

/**
 * The theme the app shows, "dark" in night mode and "light" otherwise.
 */
val themeText: String
    get() {
        val night = TapTapKit.getContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // An undefined night mode counts as light.
        return if (night == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }
