/*
 * Collects one image's base64 chunks as immutable copies until the count reaches totalChunks, then
 * decodes them into a file.
 */
package com.taptap.sdk.components.support.webview.jsbridge.data.request

import android.util.Base64
import java.io.File

/**
 * The chunks received so far of one image; the chunks joined in order are its base64 text.
 */
internal data class ImageChunk(
    val totalChunks: Int,
    val mimeType: String,
    val saveAlbum: Boolean,
    val receivedChunks: List<String> = emptyList(),
) {
    /**
     * At least totalChunks, so 3 of 3 received is complete and extra chunks still count.
     */
    val isComplete: Boolean get() = receivedChunks.size >= totalChunks

    fun reduce(block: ImageChunk.() -> ImageChunk): ImageChunk = block()

    /**
     * Writes the decoded image; throws when the text is not base64.
     */
    fun decodeToFile(file: File) {
        file.writeBytes(Base64.decode(receivedChunks.joinToString(""), Base64.DEFAULT))
    }
}
