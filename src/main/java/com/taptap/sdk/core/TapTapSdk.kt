/*
 * Validates the options, then hands them to the kit, compliance, battle and relation-lite modules,
 * and reports the outcome to every registered init callback through a post to the main thread; the
 * callback list is read when the post runs.
 */
package com.taptap.sdk.core

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.battle.internal.BattleManager
import com.taptap.sdk.battle.internal.BattleSDK
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's start: stores the options for every module, starts each module of the build and tells
 * every init callback the outcome on the main thread.
 */
object TapTapSdk {

    /** Options refused by [init]: a blank client id or client token. */
    const val INIT_FAIL_INVALID_OPTIONS = 1001

    private val initCallbacks = CopyOnWriteArrayList<TapInitCallback>()

    /** The battle module starts once: its login callback is registered by each onInit. */
    private var battleStarted = false

    @JvmStatic
    fun addInitCallback(callback: TapInitCallback) {
        // A callback added twice is told once.
        initCallbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun removeInitCallback(callback: TapInitCallback) {
        initCallbacks.remove(callback)
    }

    @JvmStatic
    fun init(activity: Activity, sdkOptions: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions) {
        // Only the first blank field is reported, so with both blank the message names clientId.
        val error = when {
            sdkOptions.clientId.isBlank() -> "clientId is blank"
            sdkOptions.clientToken.isBlank() -> "clientToken is blank"
            else -> null
        }
        // On error no module is touched, but callbacks are still told, with
        // INIT_FAIL_INVALID_OPTIONS.
        if (error == null) {
            TapTapKit.init(activity, sdkOptions)
            TapComplianceInternal.init(sdkOptions.clientId, complianceOptions)
            // A later init updates the kit and compliance options but skips the battle start.
            if (!battleStarted) {
                battleStarted = true
                BattleSDK.initialize(activity)
                BattleManager.onInit()
            }
            // Relation lite is told on every successful init.
            TapRelationLiteInternal.onInit()
        }
        Handler(Looper.getMainLooper()).post {
            initCallbacks.forEach {
                if (error == null) it.onInitSuccess() else it.onInitFail(INIT_FAIL_INVALID_OPTIONS, error)
            }
        }
    }
}
