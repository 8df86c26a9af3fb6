package com.taptap.sdk.compliance.option

/**
 * Which identity routes compliance's startup may try before the remote record: the TapTap-token route
 * with the signed-in account, and the upgrade of a legacy token cached by an older version.
 */
class TapTapComplianceOptions(
    val useTapTapToken: Boolean,
    val upgradeLegacyToken: Boolean,
)
