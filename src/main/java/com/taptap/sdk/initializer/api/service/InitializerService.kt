package com.taptap.sdk.initializer.api.service

import com.taptap.sdk.servicemanager.ServiceManager

/** What the SDK's init knows of the app, for the modules. */
interface InitializerService : ServiceManager.Service {

    /** The app's id on the server; null until the server has told it. */
    val appId: Any?

    /** Where the user adds friends. */
    val relationAddFriendUrl: String?

    /** The relation page: type "uri" to open in the client app, "browser" for the web. */
    fun getRelationUrl(type: String): String?
}
