/*
 * Listener for a friend being picked or dropped; both methods do nothing unless overridden.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import com.taptap.sdk.relation.lite.internal.model.FriendsListItem

internal interface OnSelectedListener {
    fun onSelected(friend: FriendsListItem, isEmpty: Boolean = false, fromSearch: Boolean = false){}
    fun onUnselected(friend: FriendsListItem, isEmpty: Boolean = false, fromSearch: Boolean = false){}
}
