/*
 * Merges several WebViewClients into one and calls TapWebClock.install on each page start and
 * finish before forwarding to the clients in the order they were added. Request interception is
 * layered. TapWebClock.intercept gets the first chance. Next comes the first non-null answer from
 * a delegate, then injectIntoResponse or rewriteMainDocument (request overload only), and finally
 * the base WebViewClient default.
 */
package com.taptap.sdk.components.support.webview.client

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.kit.internal.time.TapWebClock

internal class CompositeWebViewClient : WebViewClient() {
    private val clients = mutableListOf<WebViewClient>()

    fun add(client: WebViewClient): CompositeWebViewClient {
        clients.add(client)
        return this
    }

    fun remove(client: WebViewClient) {
        clients.remove(client)
    }

    fun clear() {
        clients.clear()
    }

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)
        // Install runs before the delegates, so their onPageStarted sees the view after the
        // install call.
        TapWebClock.install(view)
        clients.forEach {
            it.onPageStarted(view, url, favicon)
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String,
    ) {
        super.onPageFinished(view, url)
        TapWebClock.install(view)
        clients.forEach {
            it.onPageFinished(view, url)
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldInterceptRequest(
        view: WebView?,
        url: String?,
    ): WebResourceResponse? {
        // In this overload a delegate's response is returned unchanged, with no injectIntoResponse
        // step.
        TapWebClock.intercept(view, url)?.let { return it }
        // First non-null response from the delegated clients wins
        return clients
            .asSequence()
            .mapNotNull {
                it.shouldInterceptRequest(view, url)
            }.firstOrNull()
            ?: super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        TapWebClock.intercept(view, request)?.let { return it }

        val delegated = clients
            .asSequence()
            .mapNotNull {
                it.shouldInterceptRequest(view, request)
            }.firstOrNull()

        // A delegate's response reaches the WebView only through injectIntoResponse, which
        // receives null when no delegate answered. If it yields null, control falls through to
        // rewriteMainDocument and then to the default.
        TapWebClock.injectIntoResponse(request, delegated)?.let { return it }
        TapWebClock.rewriteMainDocument(request)?.let { return it }

        return super.shouldInterceptRequest(view, request)
    }
}
