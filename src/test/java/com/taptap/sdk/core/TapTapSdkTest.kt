/*
 * Checks that TapTapSdk.init reports its outcome to the callbacks added through addInitCallback.
 * initWith registers a callback that records into a fresh list, starts the SDK from a new
 * Robolectric activity, drains the main looper, and then removes the callback so the next call
 * starts clean.
 */
package com.taptap.sdk.core

import android.app.Activity
import android.os.Looper.getMainLooper
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.TapInitCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapTapSdkTest {

    private fun initWith(clientToken: String): List<String> {
        val outcomes = mutableListOf<String>()
        val callback = object : TapInitCallback {
            override fun onInitSuccess() { outcomes += "success" }
            override fun onInitFail(code: Int, message: String) { outcomes += "fail $code" }
        }
        TapTapSdk.addInitCallback(callback)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapSdk.init(activity, TapTapSdkOptions("client-id", clientToken, 0), TapTapComplianceOptions(true, false))
        // Runs what init posted to the main looper, so results delivered there are recorded before
        // the list is returned.
        shadowOf(getMainLooper()).idle()
        // Without this the first call's callback stays registered and would also hear the second
        // init.
        TapTapSdk.removeInitCallback(callback)
        return outcomes
    }

    @Test
    fun goodOptionsSucceedAndABlankTokenFails() {
        assertEquals(listOf("success"), initWith("client-token"))
        // A single space fails as well, so whitespace counts as blank and not only the empty
        // string; the second init in the same process still reports its own result.
        assertEquals(listOf("fail 1001"), initWith(" "))
    }
}
