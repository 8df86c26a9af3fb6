/*
 * Builds the unfollow confirm view for CommonDialogFragment, reading the page and user id for
 * tracking from the dialog extras.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R

/**
 * The unfollow confirmation: confirm runs [onConfirm], either button closes the dialog.
 */
class UnfollowDelegate(private val onConfirm: () -> Unit) : CommonDialogFragment.Delegate {

    override fun onCreateView(
        dialog: CommonDialogFragment,
        inflater: LayoutInflater,
        container: ViewGroup?,
        extras: Bundle
    ): View {
        val view = inflater.inflate(R.layout.support_dialog_unfollow, container, false)
        // Cancel sends no event and does not call onConfirm.
        view.findViewById<View>(R.id.support_unfollow_cancel)?.setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.support_unfollow_confirm)?.setOnClickListener {
            // The click is reported before onConfirm runs; a missing extra is sent as an empty
            // string.
            DefaultTrackEvent.Builder("click")
                .page(extras.getString("user_follow_dialog_page").orEmpty())
                .putCtx("card_sdk_user_id", extras.getString("user_follow_dialog_user_id").orEmpty())
                .objectType("unfollow_confirm_btn")
                .build().submit()
            // The action runs before the dialog is dismissed.
            onConfirm()
            dialog.dismiss()
        }
        return view
    }
}
