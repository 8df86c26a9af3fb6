/*
 * Gives the system locale from the system resources, not the app's.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.res.Resources
import java.util.Locale

object CommonUtils {

    /**
     * The device's locale, which an app-chosen language does not change.
     */
    @Suppress("DEPRECATION")
    fun getCurrentLocale(): Locale = Resources.getSystem().configuration.locale
}
