/*
 * Tests the JS bridge: DefaultJSBridgeManager sends each JS2NativeRequest to the JSHandler
 * registered for its action, and the handler answers with a JS2NativeResponse. call() registers
 * the handler and runs execute under runBlocking, so every assertion sees a finished response.
 * evaluated() idles the main looper first, so JavaScript that handlers post back to the page is
 * recorded by the shadow WebView. setUp initialises TapTapKit with options whose client id, client
 * token and screen orientation come back from the common-params and env handlers.
 */
package com.taptap.sdk.components.support.webview

import android.content.ContentUris
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import com.taptap.sdk.components.support.webview.jsbridge.DefaultJSBridgeManager
import com.taptap.sdk.components.support.webview.jsbridge.DefaultWebViewContext
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.components.support.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.support.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.support.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.components.support.webview.jsbridge.handler.TapSdkEnvHandler
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.time.TapTime
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class JSBridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val webView = WebView(app)
    private val page = DefaultWebViewContext(webView)
    private val bridge = DefaultJSBridgeManager.getInstance()
    /**
     * screenOrientation 1 is what the env test expects back as defaultScreenOrientation.
     */
    private val options = TapTapSdkOptions("client-1", "token-of-client", 0).apply { screenOrientation = 1 }

    @Before
    fun setUp() {
        TapTapKit.init(app, options)
    }

    private fun call(handler: JSHandler, data: String = "{}"): JS2NativeResponse {
        bridge.registerHandler(handler)
        return runBlocking { bridge.execute(JS2NativeRequest(handler.action, data, page)) }
    }

    private fun evaluated(): String? {
        shadowOf(getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun bridgeRoutesByActionAndTurnsHandlerErrorsIntoFailures() {
        val failing = object : JSHandler {
            override val action = "fail"
            override val context = app
            // error() throws an IllegalStateException with the message "broken".
            override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse = error("broken")
        }
        // The manager catches the handler's exception and answers with a failure carrying its
        // message.
        assertEquals(JS2NativeResponse(isSuccess = false, message = "broken"), call(failing))
        bridge.unregisterHandler("fail")
        // Once the action is unregistered, execute throws IllegalStateException instead of
        // returning a failure.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { bridge.execute(JS2NativeRequest("fail", "{}", page)) }
        }
    }

    @Test
    fun imageChunksAreJoinedSavedCopiedToTheAlbumAndReportedToThePage() {
        // 300 bytes encode to 400 base64 characters, which are split at 200 into two chunks.
        val bytes = ByteArray(300) { it.toByte() }
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val handler = SaveImageHandler("saveImage", app)
        val album = ByteArrayOutputStream()
        // The album copy is expected at id 1 under the external images URI, and the bytes written
        // there land in album.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album)
        for (chunk in listOf(base64.substring(0, 200), base64.substring(200))) {
            // No notification comes before the last chunk, so nothing has been evaluated yet.
            assertNull(evaluated())
            val data = """{"imageId":"img1","totalChunks":2,"mimeType":"image/png","saveAlbum":true,"base64Data":"$chunk","fileExtension":"png"}"""
            assertTrue(call(handler, data).isSuccess)
        }
        // After the second of two chunks, the page gets one webviewEmit call with saved and
        // savedToAlbum both true.
        assertEquals(
            "javascript:webviewEmit('notifyImageSaveStatusChanged','{\"imageId\":\"img1\",\"saved\":true,\"savedToAlbum\":true}');",
            evaluated(),
        )
        // The joined chunks are decoded and written as <imageId>.<fileExtension> in the web_images
        // directory.
        assertArrayEquals(bytes, File(app.getDir("web_images", 0), "img1.png").readBytes())
        assertArrayEquals(bytes, album.toByteArray())
        // Saved again under the same id, the image starts anew.
        for (chunk in listOf(base64.substring(0, 200), base64.substring(200))) {
            call(handler, """{"imageId":"img1","totalChunks":2,"mimeType":"image/png","saveAlbum":false,"base64Data":"$chunk","fileExtension":"png"}""")
        }
        // After the second round the file holds exactly the 300 original bytes again.
        assertArrayEquals(bytes, File(app.getDir("web_images", 0), "img1.png").readBytes())
    }

    @Test
    fun aSharedImageIsStoredAsJpegAndItsPathHandedOn() {
        val png = ByteArrayOutputStream()
        // A 4x4 bitmap compressed as PNG gives the handler a real image to decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        var path = ""
        val handler = ShareImageHandler("shareImage", app) { path = it }
        // The base64 payload is sent with a data URL prefix in front.
        val image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        assertTrue(call(handler, """{"base64Image":"$image","fileExtension":"jpg"}""").isSuccess)
        assertTrue(path.startsWith(File(app.filesDir, "shared_images").path))
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG input was stored as JPEG.
        assertEquals(listOf<Byte>(-1, -40), File(path).readBytes().take(2))
        // A request without base64Image fails.
        assertFalse(call(handler, """{"fileExtension":"jpg"}""").isSuccess)
    }

    @Test
    fun commonParamsCarryClientDeviceTokenAndServerSeconds() {
        // ANDROID_ID is set so that xDeviceId and the device_id inside trackUA can be checked
        // against a known value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val params = JSONObject(call(TapSdkCommonParamsHandler("commonParams", app, options, "user-token")).data!!)
        assertEquals(
            listOf("client-1", "token-of-client", "user-token", "device-1"),
            listOf("clientId", "clientToken", "accessToken", "xDeviceId").map { params.getString(it) },
        )
        // X-Tap-Ts is in seconds. The one-second tolerance covers a second boundary passing
        // between the call and the check.
        assertTrue(abs(TapTime.currentTimeInMillis / 1000 - params.getString("X-Tap-Ts").toLong()) <= 1)
        assertTrue(params.getString("trackUA").contains("device_id=device-1"))
    }

    @Test
    @Config(qualifiers = "fr-night")
    fun envGivesDeviceLanguageThemeAndOptions() {
        val env = JSONObject(call(TapSdkEnvHandler("env", app, options, true)).data!!)
        assertEquals(Build.MODEL, env.getString("deviceModelInfo"))
        assertEquals("fr", env.getString("sysLangCode"))
        assertEquals("dark", env.getString("themeMode"))
        assertEquals(1, env.getInt("defaultScreenOrientation"))
        // isSharingEnabled reflects the true passed to the handler's constructor.
        assertTrue(env.getBoolean("isSharingEnabled"))
    }
}
