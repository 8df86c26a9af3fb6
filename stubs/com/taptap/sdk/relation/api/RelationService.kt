// Stand-in for the full relation module's service interface, a module this build doesn't hold: no implementation is served, so lookups give null.
package com.taptap.sdk.relation.api

import com.taptap.sdk.servicemanager.ServiceManager

interface RelationService : ServiceManager.Service {

    fun inviteGame(userId: String)

    fun chatFriend(userId: String)
}
