/*
 * Holds mutable retry state for identity requests, shared by the whole process.
 */
package com.taptap.sdk.compliance.api

internal object IdentityVerifyApi {

    /** Retries left for a TapTap-token request refused for its time. */
    var tapAuthRequestRetryCount = 1
}
