/*
 * Forwards WebChromeClient progress callbacks to every registered client, in the order they were
 * added. Before forwarding, it calls TapWebClock.install on the view when progress is at or below
 * 20, exactly 50 or exactly 80. Only onProgressChanged is forwarded; all other callbacks keep the
 * WebChromeClient defaults.
 */
package com.taptap.sdk.components.support.webview.client

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.taptap.sdk.kit.internal.time.TapWebClock

internal class CompositeChromeClient : WebChromeClient() {
    /**
     * Duplicates are allowed, so a client added twice gets each callback twice, and remove drops
     * only its first occurrence.
     */
    private val clients = mutableListOf<WebChromeClient>()

    fun add(client: WebChromeClient): CompositeChromeClient {
        clients.add(client)
        return this
    }

    fun remove(client: WebChromeClient) {
        clients.remove(client)
    }

    fun clear() {
        clients.clear()
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Re-install the clock script at a few points while the page is loading
        if (newProgress <= 20 || newProgress == 50 || newProgress == 80) {
            TapWebClock.install(view)
        }
        clients.forEach {
            it.onProgressChanged(view, newProgress)
        }
    }
}
