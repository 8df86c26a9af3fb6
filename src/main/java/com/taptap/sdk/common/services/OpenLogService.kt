/*
 * A ServiceManager service that gives the logger for an SDK id, or null.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

interface OpenLogService : ServiceManager.Service {

    fun getLoggerHelper(sdkId: String): ITapOpenlog?
}
