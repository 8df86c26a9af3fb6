package com.taptap.sdk.kit

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceManagerTest {

    interface Absent : ServiceManager.Service

    @Test
    fun findsServedModulesAndGivesNullForAMissingOne() {
        val login by ServiceManagerComponent.inject<LoginService>()
        assertSame(login, ServiceManagerComponent.injectOrNull<LoginService>())
        assertNotNull(ServiceManagerComponent.injectOrNull<OpenLogService>())
        assertNull(ServiceManagerComponent.injectOrNull<Absent>())
    }
}
