package com.taptap.sdk.components.support.webview.jsbridge.data.request

import kotlinx.serialization.Serializable

/**
 * One base64 chunk of an image that the page saves.
 */
@Serializable
internal class SaveImageRequest(
    val imageId: String,
    val totalChunks: Int,
    val mimeType: String,
    val saveAlbum: Boolean,
    val base64Data: String,
    val fileExtension: String,
)
