/*
 * Makes web pages in a WebView read time from TapTime instead of the device clock. The script
 * built by script() wraps the page's Date, so that new Date(), Date() and Date.now() add the SDK's
 * offset. install runs that script in the current page. Main documents also get a script tag that
 * loads it from the page's own origin, and intercept serves that request. The tag is added either
 * by injectIntoResponse, on a response a delegate already has, or by rewriteMainDocument, which
 * fetches the document itself. Each script carries the offset at the moment it is built, so a page
 * only takes a later sync when the script runs again.
 */
package com.taptap.sdk.kit.internal.time

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.taptap.sdk.kit.internal.TapLogger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Puts a web page's clock (Date, Date.now) on [TapTime]. A page gets the clock script run in it by
 * [install], and main documents get a script tag in their head that loads it from [SCRIPT_PATH] on
 * the page's own origin, which [intercept] serves, so the clock is set before the page's own scripts.
 */
object TapWebClock {

    internal const val SCRIPT_PATH = "/__tap_web_clock__.js"

    private const val TAG = "TapWebClock"
    private const val SCRIPT_TAG = "<script src=\"$SCRIPT_PATH\"></script>"

    /**
     * The clock script with the current offset; a page that has the clock only takes the new offset.
     */
    private fun script(): String {
        // Equals TapTime's offset. With the server 5000 ms ahead this gives 5000, give or take a
        // tick between the two reads.
        val offset = TapTime.currentTimeInMillis - System.currentTimeMillis()
        // A second run in the same page only updates the offset, so install and the tag together
        // never wrap Date twice. Arguments passed to new Date are kept; only the empty form and
        // Date.now use the shifted time.
        return """(function(){var o=$offset;if(window.__tapClock){window.__tapClock.offset=o;return;}
            |var c=window.__tapClock={offset:o},D=Date,now=D.now.bind(D);
            |function t(){return now()+c.offset;}
            |window.Date=new Proxy(D,{construct:function(d,a,n){return Reflect.construct(d,a.length?a:[t()],n);},
            |apply:function(){return new D(t()).toString();},
            |get:function(d,k,r){return k==='now'?t:Reflect.get(d,k,r);}});})();""".trimMargin()
    }

    fun install(view: WebView?) {
        view?.evaluateJavascript(script(), null)
    }

    /**
     * The clock script for a request of [SCRIPT_PATH]; null for any other request.
     */
    fun intercept(view: WebView?, url: String?): WebResourceResponse? {
        // Matched on the path alone, so the script is served on any host and with any query.
        if (url == null || Uri.parse(url).path != SCRIPT_PATH) return null
        return WebResourceResponse("application/javascript", "utf-8", script().byteInputStream())
    }

    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        intercept(view, request?.url?.toString())

    /**
     * A main document that a delegate serves gets the script tag; any other response comes back as it is.
     */
    fun injectIntoResponse(request: WebResourceRequest?, response: WebResourceResponse?): WebResourceResponse? {
        val data = response?.data
        // Only main-frame HTML with a body is edited; sub-resources and other types pass through
        // untouched.
        if (request?.isForMainFrame != true || data == null || response.mimeType?.startsWith("text/html") != true) {
            return response
        }
        val charset = charsetOf(response.encoding)
        // The body is decoded and re-encoded with the declared encoding, or UTF-8, so the tagged
        // bytes still match it.
        response.data = withScriptTag(data.use { it.readBytes() }.toString(charset)).toByteArray(charset).inputStream()
        return response
    }

    /**
     * Loads an http(s) main document itself, with the WebView's cookies, and gives it with the script
     * tag. Null leaves the load to the WebView: other requests, redirects, other content and failures.
     */
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url ?: return null
        if (!request.isForMainFrame || request.method != "GET" || (url.scheme != "http" && url.scheme != "https")) {
            return null
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url.toString()).openConnection() as HttpURLConnection
            // A 3xx comes back as null below, so the WebView follows the redirect itself.
            connection.instanceFollowRedirects = false
            request.requestHeaders?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Asks for an uncompressed body so that its bytes can be decoded as text.
            connection.setRequestProperty("Accept-Encoding", "identity")
            val cookies = CookieManager.getInstance()
            // The connection does not share the WebView's cookie store, so its cookies for this
            // URL are sent by hand.
            cookies.getCookie(url.toString())?.let { connection.setRequestProperty("Cookie", it) }
            val status = connection.responseCode
            // Set-Cookie values are stored before the checks below, so cookies from a redirect or
            // a non-HTML answer are kept even when null is returned.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
                .forEach { cookies.setCookie(url.toString(), it) }
            val contentType = connection.contentType.orEmpty()
            if (status in 300..399 || !contentType.startsWith("text/html")) {
                connection.disconnect()
                return null
            }
            // For text/html; charset="GBK" this gives GBK; a missing or unknown charset gives
            // UTF-8.
            val charset = charsetOf(Regex("charset=([^;]+)").find(contentType)?.groupValues?.get(1)?.trim('"', ' '))
            // A 4xx or 5xx page is read from the error stream; no stream gives an empty body,
            // which still gets the tag.
            val body = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            // Content-Length is dropped because the tag changes the length, and Set-Cookie because
            // it is already stored. The null key, the status line, is dropped too. Repeated
            // headers are joined with commas.
            val headers = connection.headerFields
                .filterKeys { it != null && !it.equals("Content-Length", true) && !it.equals("Set-Cookie", true) }
                .mapValues { it.value.joinToString(", ") }
            // An empty or missing reason phrase becomes OK.
            WebResourceResponse(
                "text/html", charset.name(), status, connection.responseMessage?.ifEmpty { null } ?: "OK", headers,
                withScriptTag(body.toString(charset)).toByteArray(charset).inputStream(),
            )
        } catch (e: Exception) {
            // Any failure leaves the load to the WebView, unchanged.
            TapLogger.loge(TAG, "main document not rewritten: $url", e)
            connection?.disconnect()
            null
        }
    }

    /**
     * An unknown or malformed name falls back to UTF-8 instead of throwing.
     */
    private fun charsetOf(name: String?): Charset =
        name?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8

    /**
     * The tag goes right after <head>, else after <html>, else first.
     */
    private fun withScriptTag(html: String): String {
        // For <html><HEAD id=x> the tag goes after <HEAD id=x>. The tag name must be followed by
        // whitespace or >, so <header> does not match.
        val at = (Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)
            ?: Regex("<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html))?.range?.last?.plus(1) ?: 0
        return html.substring(0, at) + SCRIPT_TAG + html.substring(at)
    }
}
