// Stand-in for the SDK's business-log reporting (open log), which this project can't have: it
// records what each module reports, in memory.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

object OpenLogStandIn : OpenLogService {

    /** One report: the reporting module's id, the action and its parameters. */
    data class Report(val sdkId: String, val action: String, val params: Map<String, String>)

    val reports: MutableList<Report> = java.util.Collections.synchronizedList(mutableListOf())

    override fun getLoggerHelper(sdkId: String): ITapOpenlog = object : ITapOpenlog {
        override fun reportBusinessLog(action: String, params: Map<String, String>) {
            // Reports are only kept in memory here for tests to read, whereas the SDK's open log
            // sends them to its logging service.
            reports += Report(sdkId, action, params)
        }
    }
}
