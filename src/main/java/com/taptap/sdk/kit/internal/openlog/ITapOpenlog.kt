/*
 * Reports one business action with its string parameters to a logger.
 */
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {

    fun reportBusinessLog(action: String, params: Map<String, String>)
}
