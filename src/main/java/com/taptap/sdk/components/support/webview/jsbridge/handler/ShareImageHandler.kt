/*
 * Turns a base64 image sent from web content into a file under the app's private files directory
 * and reports where it went. handle decodes the JSON request, converts the base64 text to a
 * Bitmap, and writes it with saveImageToInternalStorage. It then hands the file's absolute path to
 * the constructor callback. The bridge response only says whether a file was produced.
 */
package com.taptap.sdk.components.support.webview.jsbridge.handler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.request.ShareImageRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * The callback receives the saved file's absolute path and is not called when the image cannot be
 * decoded.
 */
internal class ShareImageHandler(
    override val action: String,
    override val context: Context,
    private val callback: (String) -> Unit
) : JSHandler {
    companion object {
        private val TAG = ShareImageHandler::class.java.simpleName
        private const val IMAGE_DIR = "shared_images"
        private const val IMAGE_PREFIX = "IMG_"
        /**
         * Passed to Bitmap.compress, where 100 is the top of its 0 to 100 quality range.
         */
        private const val IMAGE_QUALITY = 100
    }

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val imageRequest =
            TapJson.json.decodeFromString<ShareImageRequest>(request.data)
        // A missing base64Image throws instead of returning a failed response, so the exception
        // reaches whoever calls handle.
        val base64Image = imageRequest.base64Image ?: throw IllegalStateException("base64 image is null")
        val bitmap = convertBase64ToBitmap(base64Image)

        // A null bitmap skips saving, which leaves imageFile null and makes the response report
        // failure.
        val imageFile = bitmap?.let {
            saveImageToInternalStorage(it, imageRequest.fileExtension)
        }
        imageFile?.let {
            // The callback runs on the IO dispatcher and handle suspends until it returns, so the
            // response is produced only after the callback finishes.
            withContext(Dispatchers.IO) {
                callback.invoke(imageFile.absolutePath)
            }
        }

        return JS2NativeResponse(isSuccess = imageFile != null)
    }

    private fun convertBase64ToBitmap(base64Data: String): Bitmap? {
        return try {
            // strip an optional data URI prefix before decoding
            val actualBase64 = base64Data.replace("data:image/\\w+;base64,".toRegex(), "")
            // Invalid base64 makes decode throw, and bytes that are no image make decodeByteArray
            // return null; both cases end as a null result.
            val imageBytes = Base64.decode(actualBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: Exception) {
            Log.e(TAG, "Base64转Bitmap失败", e)
            null
        }
    }

    private fun saveImageToInternalStorage(bitmap: Bitmap, imageSuffix: String): File {
        val imageDir = File(context.filesDir, IMAGE_DIR)
        if (!imageDir.exists()) {
            imageDir.mkdirs()
        }
        // Names look like IMG_yyyyMMdd_HHmmss.ext and are resolved only to the second;
        // fileExtension is appended exactly as given.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date())
        val imageFileName = "$IMAGE_PREFIX$timeStamp.${imageSuffix}"
        val imageFile = File(imageDir, imageFileName)
        val baseDirPath = imageDir.canonicalPath + File.separator
        // The canonical comparison rejects extensions that climb out of the directory: with
        // "/../../x" the name resolves to filesDir/x, which lacks the shared_images prefix, so an
        // IllegalArgumentException is thrown before anything is written.
        if (!imageFile.canonicalPath.startsWith(baseDirPath)) {
            throw IllegalArgumentException("invalid image file extension")
        }
        // use closes the stream even if compress throws, and the bitmap is always encoded as JPEG,
        // regardless of imageSuffix.
        FileOutputStream(imageFile).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fos)
            fos.flush()
        }
        return imageFile
    }
}
