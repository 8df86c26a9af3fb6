/*
 * Receives an image from a web page in base64 pieces over the JS bridge and collects the pieces
 * per image id in an in-memory map that lives as long as the handler. handle decodes each request
 * and passes it to processImageChunk, which runs on the IO dispatcher. Once the record reports
 * completion, the image is written into a private app directory by createImageFile and saveImage.
 * It is copied to the public Pictures/TapSDK album when the page asked for that. The outcome goes
 * back to the page as a webviewEmit script, not as the handle reply.
 */
package com.taptap.sdk.components.support.webview.jsbridge.handler

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi

import com.taptap.sdk.components.support.webview.jsbridge.JSContext
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.ImageChunk
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.request.SaveImageRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.ImageSaveStatusData
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.json.TapJson

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SaveImageHandler(override val action: String, override val context: Context) : JSHandler {

    /**
     * Keyed by image id; an entry exists only from the first received piece until the image is
     * complete.
     */
    private val imageChunks = mutableMapOf<String, ImageChunk>()

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val saveImageRequest =
            TapJson.json.decodeFromString<SaveImageRequest>(request.data)
        val jsContext = request.jsContext
        processImageChunk(jsContext, saveImageRequest)
        // Success here only acknowledges the piece; whether the image was saved is reported later
        // through the emitted script.
        return JS2NativeResponse(isSuccess = true)
    }

    private suspend fun processImageChunk(jsContext: JSContext, request: SaveImageRequest) =
        withContext(
            Dispatchers.IO
        ) {
            val imageId = request.imageId
            // Append the received chunk to the image's record until all chunks have arrived
            val imageChunk =
                imageChunks.getOrPut(imageId) {
                    // Total count, mime type and album flag come from the first piece seen for
                    // this id; later pieces do not change them.
                    ImageChunk(
                        totalChunks = request.totalChunks,
                        mimeType = request.mimeType,
                        saveAlbum = request.saveAlbum
                    )
                }
                    .reduce { copy(receivedChunks = receivedChunks + request.base64Data) }

            // Stores the updated record back under the id so the next piece builds on it.
            imageChunks[imageId] = imageChunk

            if (imageChunk.isComplete) {
                // A later save under the same id starts a new image.
                imageChunks.remove(imageId)
                val imageFileExtension = request.fileExtension
                val imageFile = createImageFile(context, imageId, imageFileExtension)
                val saveImageResult = saveImage(imageChunk, imageFile, imageId)
                // The status object is serialized to JSON and placed inside single quotes as the
                // second argument of webviewEmit.
                val script = String.format(
                    "javascript:webviewEmit('notifyImageSaveStatusChanged','%s');",
                    Json.encodeToString(saveImageResult)
                )
                jsContext.evaluateJavascript(script)
            }
        }

    internal fun saveImage(
        imageChunk: ImageChunk,
        imageFile: File,
        imageId: String
    ): ImageSaveStatusData {
        // Each step's outcome is recorded on its own, so a failed file write does not prevent the
        // album attempt.
        var result = ImageSaveStatusData(imageId = imageId)
        try {
            imageChunk.decodeToFile(imageFile)
            result = result.copy(saved = true)
        } catch (e: Exception) {
            // Decode failures are swallowed and surface only as saved = false.
            result = result.copy(saved = false)
        }
        // savedToAlbum is set only when the page requested the album copy.
        if (imageChunk.saveAlbum) {
            try {
                saveToAlbum(context, imageFile)
                result = result.copy(savedToAlbum = true)
            } catch (e: Exception) {
                result = result.copy(savedToAlbum = false)
            }
        }
        return result
    }

    internal fun createImageFile(
        context: Context,
        imageId: String,
        fileExtension: String
    ): File {
        // getDir creates the directory if it is absent.
        val imageDir = context.getDir("web_images", Context.MODE_PRIVATE)
        if (!imageDir.exists()) {
            imageDir.mkdirs()
        }
        // For example, id "a1" with extension "png" becomes a1.png inside the image directory.
        val imageFile = File(imageDir, "$imageId.$fileExtension")
        val basePath = imageDir.canonicalPath + File.separator
        // Rejects an id or extension that resolves outside the directory, such as "../x". The
        // trailing separator on the base path stops a sibling directory whose name merely starts
        // with the same text from passing.
        if (!imageFile.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("Image file must be located in ${imageDir.name}")
        }
        return imageFile
    }

    private fun saveToAlbum(context: Context, imageFile: File) {
        // From Android Q on, the copy goes through MediaStore; older versions write straight into
        // the public Pictures directory and then request a media scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToAlbumAndroidQAbove(context, imageFile)
        } else {
            saveToAlbumLegacy(context, imageFile)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveToAlbumAndroidQAbove(context: Context, imageFile: File) {

        val values = ContentValues().apply {
            // The name comes from the current time in milliseconds, and the entry is always
            // labelled JPEG whatever the piece's mime type or extension.
            put(MediaStore.Images.Media.DISPLAY_NAME, "TapSDK_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // A pending entry stays hidden from other apps until the flag is cleared after the
            // copy.
            put(MediaStore.Images.Media.IS_PENDING, 1)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/TapSDK"
            )
        }

        val resolver = context.contentResolver
        // If the media store rejects the insert, the method throws without copying.
        val uri =
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("media store insert failed")

        try {
            // A null output stream skips the copy without throwing.
            resolver.openOutputStream(uri)?.use { outputStream ->
                imageFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Exception) {
            // Removes the partly written entry before rethrowing, so saveImage reports
            // savedToAlbum = false.
            resolver.delete(uri, null, null)
            throw e
        }

        try {
            // Clearing first makes the update change only the pending flag.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private fun saveToAlbumLegacy(context: Context, imageFile: File) {
        val picturesDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TapSDK")
        if (!picturesDir.exists()) {
            picturesDir.mkdirs()
        }

        // overwrite = true replaces any file that got the same millisecond-based name.
        val destinationFile = File(picturesDir, "TapSDK_${System.currentTimeMillis()}.jpg")

        imageFile.copyTo(destinationFile, overwrite = true)
        mediaScan(context, destinationFile.absolutePath)
    }

    private fun mediaScan(context: Context, path: String) {
        // Asks the media scanner to index the new file so it shows up in gallery apps.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(path))
        context.sendBroadcast(intent)
    }
}
