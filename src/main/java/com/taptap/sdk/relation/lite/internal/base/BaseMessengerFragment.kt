/*
 * Gives every relation page the same lifecycle. A subclass supplies only layoutRes and trackPage.
 * onResume and onPause bracket each visible stretch with a timestamp and tracker calls, and
 * onDestroy cancels whatever was launched in lifecycleScope.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Base of the relation pages: inflates [layoutRes], tracks page view and page time for
 * [trackPage], and gives an IO [lifecycleScope] that ends with the fragment.
 */
abstract class BaseMessengerFragment : Fragment() {

    protected abstract val trackPage: String

    protected abstract val layoutRes: Int

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; children run on IO, so
     * view updates must move to the main thread.
     */
    protected val lifecycleScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Each report sends a toMutableMap copy, so later edits by the subclass leave events already
     * reported unchanged.
     */
    protected val trackCtxMap: MutableMap<String, String> = mutableMapOf()

    /**
     * Fetched from activity on every access, so it works only while the fragment is attached.
     */
    protected val imeService: InputMethodManager
        get() = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    private var pageViewTimestamp = 0L
    private var firstShown = true

    /** True until the page is first paused, so also inside the first onResume. */
    fun isFirstShown(): Boolean = firstShown

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onResume() {
        super.onResume()
        pageViewTimestamp = TapTime.currentTimeInMillis
        // An empty trackPage turns tracking off, and a hidden fragment reports nothing.
        if (trackPage.isNotEmpty() && !isHidden) {
            RelationLiteTracker.pageView(trackPage, trackCtxMap.toMutableMap())
        }
    }

    override fun onPause() {
        super.onPause()
        // pageViewTimestamp stays 0 until the first onResume, so an earlier pause reports nothing.
        // Example: resumed at 10000 and paused at 13500 reports 3500 ms.
        if (pageViewTimestamp > 0 && trackPage.isNotEmpty() && !isHidden) {
            RelationLiteTracker.pageTime(trackPage, TapTime.currentTimeInMillis - pageViewTimestamp, trackCtxMap.toMutableMap())
        }
        firstShown = false
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }
}
