/*
 * A compliance error type with a mutable code; the shared unknown code is -1.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.kit.internal.exception.TapTapException

object ComplianceErrorCode {

    const val UNKNOWN = -1
}

class TapError : TapTapException() {

    var code: Int = 0
}
