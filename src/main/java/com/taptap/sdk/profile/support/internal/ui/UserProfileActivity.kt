/*
 * Activity that only turns its intent extras into UserProfileDialogArguments and shows
 * UserProfileFragment on its platform fragment manager.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.app.Activity
import android.os.Bundle

/**
 * The transparent host of the user card; the card finishes it when it closes.
 */
class UserProfileActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation. After a recreation the fragment manager restores the shown
        // dialog itself, so showing it again would add a second one.
        if (savedInstanceState == null) {
            val arguments = UserProfileDialogArguments(
                intent.getStringExtra(KEY_OPEN_ID).orEmpty(),
                intent.getStringExtra(KEY_UNION_ID).orEmpty()
            )
            UserProfileFragment.newInstance(arguments).show(fragmentManager, "user_profile")
        }
    }

    companion object {
        const val KEY_OPEN_ID = "KEY_OPEN_ID"
        const val KEY_UNION_ID = "KEY_UNION_ID"
    }
}
