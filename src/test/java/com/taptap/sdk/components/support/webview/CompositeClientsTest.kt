/*
 * Checks CompositeWebViewClient and CompositeChromeClient, which pass WebView events on to every
 * added delegate and install a page clock script (__tapClock). When a page starts, the clock
 * script is evaluated before each delegate runs. Request interception serves the script itself at
 * /__tap_web_clock__.js and puts clockTag into main-frame HTML, whether a delegate supplied it or
 * the client fetched it with cookies; other responses pass through unchanged. Progress events
 * reinstall the clock with TapTime's server offset, but only at certain values. The shadow WebView
 * records the last evaluated JavaScript, which is how the tests see what ran.
 */
package com.taptap.sdk.components.support.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.components.support.webview.client.CompositeChromeClient
import com.taptap.sdk.components.support.webview.client.CompositeWebViewClient
import com.taptap.sdk.kit.internal.time.TapTime
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompositeClientsTest {

    private val webView = WebView(RuntimeEnvironment.getApplication())
    /**
     * The exact tag expected right after <head> in intercepted HTML.
     */
    private val clockTag = "<script src=\"/__tap_web_clock__.js\"></script>"

    /**
     * A minimal request for shouldInterceptRequest. mainFrame decides whether the document path or
     * the pass-through path is taken.
     */
    private class Request(url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
        private val uri = Uri.parse(url)
        override fun getUrl() = uri
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reads the whole body, which consumes the stream, so each response can be read only once.
     */
    private fun WebResourceResponse.text() = data.readBytes().decodeToString()

    @Test
    fun pageEventsInstallTheClockBeforeEveryDelegate() {
        val seen = mutableListOf<String>()
        val delegate = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Records whether the clock script had already been evaluated when this delegate
                // saw the page start.
                seen += "started " + shadowOf(view).lastEvaluatedJavascript.contains("__tapClock")
            }

            override fun onPageFinished(view: WebView, url: String) {
                seen += "finished"
            }
        }
        // The same delegate is added twice, so each event is seen twice, and both starts come
        // before either finish.
        val client = CompositeWebViewClient().add(delegate).add(delegate)
        client.onPageStarted(webView, "https://game.test/", null)
        client.onPageFinished(webView, "https://game.test/")
        assertEquals(listOf("started true", "started true", "finished", "finished"), seen)
    }

    @Test
    fun requestsGetTheClockScriptOrADelegatesDocumentWithTheClockTag() {
        val page = WebResourceResponse("text/html", "utf-8", "<html><head><title>t</title></head></html>".byteInputStream())
        val image = WebResourceResponse("image/png", null, ByteArray(3).inputStream())
        val client = CompositeWebViewClient().add(object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?) =
                if (request!!.isForMainFrame) page else image
        })
        // The request-object overload and the deprecated string overload both answer the clock
        // path with the script, whatever the delegate returns.
        assertTrue(client.shouldInterceptRequest(webView, Request("https://game.test/__tap_web_clock__.js", false))!!.text().contains("__tapClock"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldInterceptRequest(webView, "https://game.test/__tap_web_clock__.js")!!.text().contains("__tapClock"))
        // The delegate's page comes back with the tag inserted right after <head>, ahead of
        // <title>.
        assertEquals("<html><head>$clockTag<title>t</title></head></html>", client.shouldInterceptRequest(webView, Request("https://game.test/"))!!.text())
        // A response that isn't for the main frame is returned as the very same object.
        assertSame(image, client.shouldInterceptRequest(webView, Request("https://game.test/a.png", false)))
    }

    @Test
    fun aMainDocumentNoDelegateServesIsLoadedWithTheClockTagAndCookies() {
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = "<!DOCTYPE html><html><head></head><body>${exchange.requestHeaders.getFirst("Cookie")}</body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.responseHeaders.add("Set-Cookie", "round=2")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://${server.address.hostString}:${server.address.port}/game"
            CookieManager.getInstance().setCookie(url, "round=1")
            // With no delegates at all, the client loads the main document itself.
            val response = CompositeWebViewClient().shouldInterceptRequest(webView, Request(url))!!
            assertEquals(200, response.statusCode)
            assertEquals("<!DOCTYPE html><html><head>$clockTag</head><body>round=1</body></html>", response.text())
            // The response's Set-Cookie replaced round=1 in CookieManager.
            assertEquals("round=2", CookieManager.getInstance().getCookie(url))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun progressReinstallsTheClockOnTheServerTimeAtSetPoints() {
        // The server clock is synced one minute ahead, so the injected offset should be about
        // 60000 ms.
        TapTime.syncServerTime(System.currentTimeMillis() + 60_000)
        var progress = 0
        val client = CompositeChromeClient().add(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress = newProgress
            }
        })
        try {
            client.onProgressChanged(webView, 30)
            // At 30 percent nothing is evaluated.
            assertNull(shadowOf(webView).lastEvaluatedJavascript)
            client.onProgressChanged(webView, 50)
            // The script carries the offset as "var o=<number>". The test parses it and allows a
            // second of slack either way, 59000 to 61000.
            val offset = Regex("var o=(-?\\d+)").find(shadowOf(webView).lastEvaluatedJavascript)!!.groupValues[1].toLong()
            assertTrue(offset in 59_000..61_000)
            // The delegate still receives the progress value.
            assertEquals(50, progress)
        } finally {
            // Resyncs to local time so later tests don't see a shifted clock.
            TapTime.syncServerTime(System.currentTimeMillis())
        }
    }
}
