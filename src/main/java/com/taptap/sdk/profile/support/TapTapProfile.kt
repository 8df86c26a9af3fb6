/*
 * Public entry that opens the user card activity with the two ids as extras.
 */
package com.taptap.sdk.profile.support

import android.content.Intent
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.profile.support.internal.ui.UserProfileActivity

object TapTapProfile {

    /** Opens the user card of the user with this open id or union id. */
    @JvmStatic
    fun showProfile(openId: String, unionId: String) {
        val context = TapTapKit.getContext()
        // The SDK context need not be an activity, and starting an activity from another context
        // needs FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(
            Intent(context, UserProfileActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(UserProfileActivity.KEY_OPEN_ID, openId)
                .putExtra(UserProfileActivity.KEY_UNION_ID, unionId)
        )
    }
}
