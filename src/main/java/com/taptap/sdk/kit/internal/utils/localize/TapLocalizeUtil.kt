/*
 * Reads the locale from the app's resource configuration, which follows an app-chosen language,
 * unlike CommonUtils.
 */
package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.TapTapKit
import java.util.Locale

object TapLocalizeUtil {

    /**
     * The language that the app's resources, and so the SDK's texts, are shown in.
     */
    @Suppress("DEPRECATION")
    fun getPreferredLanguage(): Locale = TapTapKit.getContext().resources.configuration.locale
}
