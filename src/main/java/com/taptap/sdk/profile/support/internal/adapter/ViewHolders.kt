/*
 * Empty holder classes, one per card row kind. The adapter picks one by view type and the item's
 * bind fills its view, so the class only tells rows apart.
 */
package com.taptap.sdk.profile.support.internal.adapter

import android.view.View
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView

abstract class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view)

class HeaderViewHolder(view: View) : CustomViewHolder(view)

class GameDurationViewHolder(view: View) : CustomViewHolder(view)

class AchievementViewHolder(view: View) : CustomViewHolder(view)

class LeaderboardViewHolder(view: View) : CustomViewHolder(view)

class FollowButtonViewHolder(view: View) : CustomViewHolder(view)

class RelationViewHolder(view: View) : CustomViewHolder(view)
