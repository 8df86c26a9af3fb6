/*
 * Contract for user profile list rows: a view type, an optional exposure hook that does nothing by
 * default, and per-bind view filling.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder

interface UserProfileItem {

    fun getViewType(): Int

    /**
     * 当 ViewHolder 可见时
     */
    fun onExposure() {

    }

    /**
     * 每次绑定调用
     */
    fun bind(holder: CustomViewHolder)
}
