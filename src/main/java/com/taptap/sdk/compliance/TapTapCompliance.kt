/*
 * Public entry point for compliance. Callback registration, startup and exit go straight to
 * TapComplianceInternal. The payment calls launch a coroutine on its scope and return at once, and
 * their answer arrives later through the given callback.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import com.taptap.sdk.compliance.api.checkPayment as requestCheckPayment
import com.taptap.sdk.compliance.api.submitPayment as requestSubmitPayment

/**
 * Receives each compliance result on the main thread; the codes are listed in the README.
 */
fun interface TapTapComplianceCallback {

    fun onComplianceResult(code: Int, message: String?)
}

object TapTapCompliance {

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.registerCallback(callback)
    }

    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        TapComplianceInternal.startup(activity, userId)
    }

    @JvmStatic
    fun exit() {
        TapComplianceInternal.exit()
    }

    /** Asks whether the current user may pay [amount] (in fen); answered on the main thread. */
    @JvmStatic
    fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        // Returns before the request is made. The import alias requestCheckPayment keeps the call
        // from resolving to this method.
        TapComplianceInternal.scope.launch { requestCheckPayment(amount, callback) }
    }

    /** Records a payment of [amount] (in fen) in the user's monthly total; answered on the main thread. */
    @JvmStatic
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) {
        // Also returns at once; requestSubmitPayment is the aliased request, not a recursive call.
        TapComplianceInternal.scope.launch { requestSubmitPayment(amount, callback) }
    }
}
