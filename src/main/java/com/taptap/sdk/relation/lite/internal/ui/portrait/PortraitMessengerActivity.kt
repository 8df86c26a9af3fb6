/*
 * Hosts the invite list in a screen held to portrait, with system bars hidden and the layout
 * resizing for the soft keyboard. On a first start it reads the team id from the intent and adds
 * the invite list fragment to the container. Back presses pop fragment back stack entries before
 * closing the activity, and closing plays a slide animation.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerActivity
import com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist.PortraitInviteListFragment

class PortraitMessengerActivity : BaseMessengerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is set again in onResume, so portrait is requested each time the activity
        // comes back to the front.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.relation_lite_activity_portrait_relation)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // A recreated activity keeps its restored fragment.
        if (savedInstanceState == null) initPage()
    }

    override fun onResume() {
        super.onResume()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Bars are hidden again on resume and on every configuration change.
        showSystemBars(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        showSystemBars(false)
    }

    private fun initPage() {
        // With no extras or no key, the team id falls back to an empty string and is passed on
        // unchanged.
        val teamId = intent.extras?.getString("KEY_TEAM_ID", "") ?: ""
        val fragment = PortraitInviteListFragment.newInstance(teamId)
        val trans = fragmentManager.beginTransaction()
        trans.add(R.id.portrait_messenger_fragment_container, fragment, "init_page")
        trans.show(fragment)
        // commitAllowingStateLoss lets the add go ahead even if state has already been saved; the
        // fragment is then lost if the process is restored.
        trans.commitAllowingStateLoss()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the closing slide replaces the default exit transition.
        overridePendingTransition(
            R.anim.anim_portrait_slide_enter_bottom_top,
            R.anim.anim_portrait_slide_exit_top_bottom
        )
    }

    override fun onBackPressed() {
        // Fragments pushed onto the back stack are popped one at a time; the activity only closes
        // once the stack is empty.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

}
