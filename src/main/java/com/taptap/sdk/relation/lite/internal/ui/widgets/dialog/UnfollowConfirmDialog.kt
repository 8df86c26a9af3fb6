/*
 * Confirmation step of an unfollow. newInstance puts the user id and page into arguments, and
 * onViewCreated reads them back and wires both buttons. Confirm logs a click, starts the request
 * and closes the dialog at once.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets.dialog

import android.os.Bundle
import android.view.View
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerDialogFragment
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem

/**
 * Asks before an unfollow. Confirm sends it; the user card hears the result through
 * RelationLiteDataStore.unfollowResult.
 */
internal class UnfollowConfirmDialog : BaseMessengerDialogFragment() {

    override val layoutRes: Int = R.layout.relation_lite_dialog_unfollow_confirm

    // The page under the dialog tracks itself; the dialog adds only its confirm click.
    override val trackPage: String = ""

    override fun overrideDialogWidth(): Int = 300f.toPx()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty string rather than null.
        val sdkUserId = arguments?.getString(KEY_SDK_USER_ID).orEmpty()
        view.findViewById<View>(R.id.unfollow_confirm_cancel)?.setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.unfollow_confirm_ok)?.setOnClickListener {
            // The click is filed under the page passed to newInstance, with the card's user id as
            // context.
            RelationLiteTracker.click(
                arguments?.getString(KEY_PAGE).orEmpty(), "unfollow_confirm_btn",
                mutableMapOf("card_sdk_user_id" to sdkUserId)
            )
            // Only the failure is handled here; the request goes on after the dismiss below, and a
            // failure shows the exception's message as a toast.
            RelationLiteRepository.unfollowUser(sdkUserId, object : TapTapCallback<FriendsFollowItem> {
                override fun onSuccess(result: FriendsFollowItem) {}

                override fun onFail(exception: TapTapException) {
                    showToast(exception.message)
                }
            })
            dismiss()
        }
    }

    companion object {
        private const val KEY_SDK_USER_ID = "KEY_SDK_USER_ID"
        private const val KEY_PAGE = "KEY_PAGE"

        /**
         * Use this instead of the constructor: values set through arguments are restored when the
         * system re-creates the fragment.
         */
        fun newInstance(sdkUserId: String, page: String) = UnfollowConfirmDialog().apply {
            arguments = Bundle().apply {
                putString(KEY_SDK_USER_ID, sdkUserId)
                putString(KEY_PAGE, page)
            }
        }
    }
}
