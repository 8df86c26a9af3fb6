package com.taptap.sdk.components.support.webview.jsbridge.data.response

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * What became of a saved image. Both flags are always sent, also when false.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class ImageSaveStatusData(
    val imageId: String,
    @EncodeDefault val saved: Boolean = false,
    @EncodeDefault val savedToAlbum: Boolean = false,
)
