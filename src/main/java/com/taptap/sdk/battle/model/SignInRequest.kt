package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * What connect sends to sign in: the app's credentials and the signed-in user's token.
 */
@Serializable
data class SignInRequest(
    val clientId: String = "",
    val clientToken: String = "",
    val accessToken: AccessToken = AccessToken()
)
