/*
 * Shows a user's profile card as a scrolling list inside the host activity. newInstance stores the
 * arguments as JSON in the bundle, and onCreate reads them back. onViewCreated wires the
 * RecyclerView and the state listener, then asks the view model for the profile. Each Success
 * state fills the tracking context and rebuilds the adapter's item list. Window size is applied in
 * onStart, and the exposure hooks are forwarded to the adapter.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.app.FragmentManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.androidx.recyclerview.widget.LinearLayoutManager
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.UserProfileAdapter
import com.taptap.sdk.profile.support.internal.adapter.items.AchievementItem
import com.taptap.sdk.profile.support.internal.adapter.items.FollowButtonItem
import com.taptap.sdk.profile.support.internal.adapter.items.GameDurationItem
import com.taptap.sdk.profile.support.internal.adapter.items.HeaderItem
import com.taptap.sdk.profile.support.internal.adapter.items.RelationItem
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem
import com.taptap.sdk.profile.support.internal.base.BaseProfileFragment
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileFactory
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel.UiState
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UserProfileFragment : BaseProfileFragment() {

    override val trackPage = "user_card"

    /**
     * Set only when the bundle holds the JSON key. onViewCreated reads it unconditionally, so the
     * fragment has to be created through newInstance.
     */
    private lateinit var dialogArgs: UserProfileDialogArguments

    /**
     * Created once per fragment instance at construction. Items built in generateItems receive
     * this same instance for follow and relation actions.
     */
    val viewModel = SimpleUserProfileFactory().create()

    private var rootView: View? = null

    private var recyclerView: RecyclerView? = null
    private val adapter = UserProfileAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This key must match the one written in newInstance, or dialogArgs stays uninitialized.
        arguments?.getString("extra_com_taptap_sdk_profile_support_user_profile")?.let {
            dialogArgs = TapJson.json.decodeFromString(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.support_dialog_fragment_user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view

        setupViews(view)
        setupObservers()

        // Called after the listener is attached, so states produced by this request reach
        // setupObservers.
        viewModel.getUserProfile(dialogArgs.openId, dialogArgs.unionId)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the width is recomputed after an orientation change.
        applyWindowSize()
    }


    override fun onPageExposure() {
        adapter.exposure()
    }

    override fun onResetExposure() {
        adapter.resetExposure()
    }

    private fun setupViews(view: View) {
        recyclerView = view.findViewById(R.id.user_profile_rv)

        // setup recyclerView
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerView?.let {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(activity)
        }
    }

    private fun setupObservers() {
        viewModel.addStateListener { state ->
            activity?.runOnUiThread {
                when (state) {
                    is UiState.Loading -> {
                    }

                    is UiState.Success -> {
                        // putAll overwrites these two keys on each Success, so the tracking
                        // context reflects the latest profile.
                        trackCtxMap.putAll(
                            mapOf(
                                "card_sdk_user_id" to state.data.sdkUserId,
                                "has_follow_btn" to hasFollowBtn(state.data.isFollowing)
                            )
                        )
                        updateUI(state.data)
                    }

                    is UiState.Error -> {
                    }
                }
            }
        }
    }

    /**
     * The flag is "1" when the viewer is not yet following (a follow button is expected) and "0"
     * when already following.
     */
    private fun hasFollowBtn(following: Boolean): String {
        return if (!following) "1" else "0"
    }

    private fun updateUI(state: UserProfileState) {
        // update views;

        val items = generateItems(state)

        adapter.setData(items)
    }


    /**
     * Order is fixed: the header is always first, then optional game time and achievements, and
     * exactly one relation or follow item is always last. Deleted or deactivated users get only
     * the header and a follow item.
     */
    private fun generateItems(state: UserProfileState): MutableList<UserProfileItem> {
        return mutableListOf<UserProfileItem>().apply {
            add(HeaderItem(state, this@UserProfileFragment))

            if (!state.isDeleted && !state.isDeactivated && state.gameTime.isNotEmpty()) {
                add(GameDurationItem(state.gameTime, this@UserProfileFragment))
            }

            // Shown only with at least one achievement. For example, 3 completed of 10 gives the
            // text "3/10".
            if (!state.isDeleted && !state.isDeactivated && state.achievementTotalCount > 0) {
                add(
                    AchievementItem(
                        hasPlatinum = state.hasPlatinum,
                        achievementText = "${state.achievementCompletedCount}/${state.achievementTotalCount}",
                        this@UserProfileFragment
                    )
                )
            }

            // 互相关注且 TapRelation 模块可用时使用 RelationItem
            if (!state.isDeleted &&
                !state.isDeactivated &&
                state.isFollowing &&
                state.followedBy &&
                (TapSdkChecker.checkModule("TapRelation") || TapSdkChecker.checkModule(
                    "TapRelationLite"
                ))
            ) {
                // Needs a mutual follow and either the TapRelation or the TapRelationLite module
                // present. Otherwise the follow button is used.
                add(RelationItem(state, viewModel, this@UserProfileFragment))
            } else {
                add(FollowButtonItem(state, viewModel, this@UserProfileFragment))
            }
        }
    }


    private fun applyWindowSize() {
        // The width becomes 256 in landscape or 300 otherwise, converted through toPx. The height
        // wraps the content. Nothing happens before onViewCreated sets rootView.
        val params = rootView?.layoutParams
        params?.let { layoutParams ->
            layoutParams.width =
                if (isLandscape()) 256f.toPx().toInt() else 300f.toPx().toInt()
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        rootView?.layoutParams = params
    }

    fun show(manager: FragmentManager, tag: String?) {
        try {
            manager.beginTransaction().let { transaction ->
                transaction.replace(android.R.id.content, this@UserProfileFragment, tag)
                transaction.commit()
            }
        } catch (e: Exception) {
            // Failures from replace or commit, such as committing after state is saved, are
            // printed and not rethrown.
            e.printStackTrace()
        }
    }

    fun hide() {
        // Finishes the whole host activity rather than just removing the fragment.
        activity?.finish()
    }

    companion object {
        fun newInstance(arguments: UserProfileDialogArguments): UserProfileFragment =
            UserProfileFragment().apply {
                this.arguments = Bundle().apply {
                    // The arguments are encoded with the default Json instance, while onCreate
                    // decodes them with TapJson.json.
                    putString("extra_com_taptap_sdk_profile_support_user_profile", Json.encodeToString(arguments))
                }
            }
    }
}
