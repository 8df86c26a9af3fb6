// Stand-in for the SDK's profile web services (user card, game time, achievements, follow, unfollow),
// served by ServerStandIn over the users and follows of RelationStore; the caller is the signer.
package com.taptap.sdk.standin

import com.taptap.sdk.standin.ServerStandIn.Failure
import com.taptap.sdk.standin.ServerStandIn.Request
import com.taptap.sdk.standin.ServerStandIn.ok
import com.taptap.sdk.standin.ServerStandIn.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ProfileRoutes {

    private fun queried(req: Request): RelationStore.User =
        RelationStore.userByOpenOrUnion(req.query["open_id"].orEmpty(), req.query["union_id"].orEmpty())
            ?: RelationStore.userById(req.query["sdk_user_id"].orEmpty())
            ?: throw Failure(404, 404, "not_found", "用户不存在")

    private fun target(req: Request): RelationStore.User {
        val id = Json.parseToJsonElement(req.body.ifEmpty { "{}" }).jsonObject["sdk_user_id"]?.jsonPrimitive?.content
        return RelationStore.userById(id.orEmpty()) ?: throw Failure(404, 404, "not_found", "用户不存在")
    }

    private fun friendship(me: RelationStore.User, user: RelationStore.User) = buildJsonObject {
        put("following", RelationStore.isFollowing(me, user))
        put("followed_by", RelationStore.isFollowing(user, me))
    }

    internal fun install() {
        route("GET", "/profile/v1/user") { req ->
            val me = RelationStore.caller(req)
            val user = queried(req)
            ok(buildJsonObject {
                put("user", buildJsonObject {
                    put("sdk_user_id", user.sdkUserId); put("name", user.name); put("avatar", user.avatar)
                    put("is_deleted", user.deleted); put("is_deactivated", false)
                })
                put("friendship", friendship(me, user))
                put("leaderboard", JsonNull)
            })
        }
        route("GET", "/profile/v1/game-time") { req ->
            RelationStore.caller(req)
            ok(buildJsonObject { put("spent_tips", RelationStore.spentTips(queried(req).playedMillis)) })
        }
        route("GET", "/profile/v1/achievements") { req ->
            RelationStore.caller(req)
            val user = queried(req)
            ok(buildJsonObject {
                put("completed_count", user.achievementsDone); put("achievements_total", user.achievementsTotal)
                put("has_platinum", user.hasPlatinum)
            })
        }
        route("POST", "/profile/v1/follow") { req ->
            val me = RelationStore.caller(req)
            val user = target(req)
            RelationStore.follow(me, user)
            ok(friendship(me, user))
        }
        route("POST", "/profile/v1/unfollow") { req ->
            val me = RelationStore.caller(req)
            val user = target(req)
            RelationStore.unfollow(me, user)
            ok(friendship(me, user))
        }
    }
}
