/*
 * The image a page shares; a payload without base64Image still decodes.
 */
package com.taptap.sdk.components.support.webview.jsbridge.data.request

import kotlinx.serialization.Serializable

@Serializable
internal class ShareImageRequest(
    val base64Image: String? = null,
    val fileExtension: String,
)
