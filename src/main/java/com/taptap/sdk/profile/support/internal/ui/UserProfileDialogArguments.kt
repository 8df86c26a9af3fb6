/*
 * Serializable pair of ids for a profile card; both default to empty.
 */
package com.taptap.sdk.profile.support.internal.ui

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileDialogArguments(val openId: String = "", val unionId: String = "")
