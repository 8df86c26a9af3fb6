package com.taptap.sdk.relation.lite.api

import com.taptap.sdk.servicemanager.ServiceManager

/** What relation lite serves to other modules. */
interface RelationLiteService : ServiceManager.Service {

    /** Sends a game invite to the user with this sdk user id. */
    fun inviteGame(userId: String)
}
