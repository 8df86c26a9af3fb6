/*
 * Keeps compliance configs and a legacy token in SharedPreferences, encoded with TapJson; the
 * per-user keys come from TapComplianceInternal.userId, so they follow the user of the current
 * session.
 */
package com.taptap.sdk.compliance.internal

import android.content.Context
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson

/**
 * Compliance's cache on the device.
 */
internal object TapComplianceSettings {

    /**
     * Looked up on every access, so TapTapKit.init must have run before the first use.
     */
    private val prefs get() = TapTapKit.getContext().getSharedPreferences("tap_compliance", Context.MODE_PRIVATE)

    private var realNameConfig: RealNameConfig? = null

    /**
     * Null when nothing is cached or the stored text no longer decodes.
     */
    val cachedRealNameConfig: RealNameConfig?
        get() = prefs.getString("real_name_config", null)?.let { TapJson.decodeFromString<RealNameConfig>(it) }

    fun cacheRealNameConfig(config: RealNameConfig) {
        // A failed encode passes null, which SharedPreferences treats as removing the key.
        prefs.edit().putString("real_name_config", TapJson.encodeToString(config)).apply()
    }

    fun setRealNameConfig(config: RealNameConfig) {
        realNameConfig = config
    }

    fun cacheUserAntiConfig(config: UserAntiConfig) {
        prefs.edit().putString("user_anti_config_${TapComplianceInternal.userId}", TapJson.encodeToString(config)).apply()
    }

    /** The current user's token of an older version and when it was cached; ("", -1) when there is none. */
    val cachedLegacyAccessToken: Pair<String, Long>
        get() = TapComplianceInternal.userId.let {
            prefs.getString("legacy_token_$it", null).orEmpty() to prefs.getLong("legacy_token_time_$it", -1)
        }

    /**
     * Takes the user explicitly, unlike the reads, so it can clear another user's token.
     */
    fun clearLegacyCachedToken(userId: String) {
        prefs.edit().remove("legacy_token_$userId").remove("legacy_token_time_$userId").apply()
    }
}
