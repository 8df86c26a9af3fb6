/*
 * Makes a new SimpleUserProfileViewModel on each create call, with no arguments.
 */
package com.taptap.sdk.profile.support.internal.viewmodel

class SimpleUserProfileFactory {

    fun create(): SimpleUserProfileViewModel = SimpleUserProfileViewModel()
}
