/*
 * A Dialog that is also the callback of its own verification request. Submit disables itself,
 * hides the last error and starts the request with this dialog as callback. A verified answer
 * dismisses the dialog and starts play, while onFail, or an unverified answer routed into it,
 * shows the message and re-enables submit.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.api.requestIdentityVerifyInfoManually
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * The real-name form: name and ID number go to the server; a verified identity starts play, a refusal
 * shows its error and keeps the form. Cancelling it reports the user as not verified.
 */
internal class RealNameDialog(activity: Activity) : Dialog(activity), TapTapCallback<IdentityVerifyState> {

    /**
     * Set in onCreate; both callbacks use these views and so depend on onCreate having run.
     */
    private lateinit var error: TextView
    private lateinit var submit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.tap_compliance_real_name_title)
        setContentView(R.layout.tap_compliance_real_name)
        val name = findViewById<EditText>(R.id.tap_compliance_name)!!
        val idNumber = findViewById<EditText>(R.id.tap_compliance_id_number)!!
        error = findViewById<TextView>(R.id.tap_compliance_error)!!
        submit = findViewById<Button>(R.id.tap_compliance_submit)!!
        submit.setOnClickListener {
            // Disabling submit stops a second request while one is pending; only onFail enables it
            // again.
            submit.isEnabled = false
            error.visibility = View.GONE
            val enteredName = name.text.toString().trim()
            val enteredIdNumber = idNumber.text.toString().trim()
            TapComplianceInternal.launchSession { requestIdentityVerifyInfoManually(enteredName, enteredIdNumber, this) }
        }
        // Backing out of the form sends CODE_NOT_VERIFIED through the compliance callback.
        setOnCancelListener { TapComplianceInternal.notifyMessageInternal(TapComplianceInternal.CODE_NOT_VERIFIED) }
    }

    override fun onSuccess(result: IdentityVerifyState) {
        // An answer without a token is treated as a failure, so the form stays open with the
        // not-verified message.
        if (!result.verified) return onFail(TapTapException(context.getString(R.string.tap_compliance_not_verified)))
        dismiss()
        // Play starts in a new session coroutine after the dialog is dismissed.
        TapComplianceInternal.launchSession { TapComplianceInternal.play(result) }
    }

    override fun onFail(exception: TapTapException) {
        error.text = exception.message
        error.visibility = View.VISIBLE
        submit.isEnabled = true
    }
}
