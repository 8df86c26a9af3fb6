/*
 * Holds the client credentials and region code plus optional settings.
 */
package com.taptap.sdk.core

import com.taptap.sdk.initializer.api.model.RegionType

/**
 * The SDK's options. [regionType] is 0 for CN and 1 for GLOBAL.
 */
class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val regionType: Int,
) {
    var screenOrientation: Int = 0
    var enableLog: Boolean = false

    /**
     * Only 1 gives GLOBAL; 0, 2 or any other value gives CN.
     */
    val region: RegionType get() = if (regionType == 1) RegionType.GLOBAL else RegionType.CN
}
