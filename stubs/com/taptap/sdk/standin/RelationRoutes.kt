// Stand-in for the SDK's relation web services (friends, follows, user cards, share messages,
// game relations) and the app info that the SDK's init asks for: an in-memory store of users and
// follows, served by ServerStandIn. The caller is the account whose MAC token signed the request.
package com.taptap.sdk.standin

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.standin.ServerStandIn.Failure
import com.taptap.sdk.standin.ServerStandIn.Request
import com.taptap.sdk.standin.ServerStandIn.ok
import com.taptap.sdk.standin.ServerStandIn.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URLEncoder

object RelationStore {

    class User(val sdkUserId: String, val openId: String, val unionId: String, var name: String, var avatar: String) {
        var alias = ""
        var playedMillis = 0L
        var achievementsDone = 0
        var achievementsTotal = 0
        var hasPlatinum = false
        var deleted = false
        internal var lastSeen = 0L

        /** The invite links that share messages delivered to this user, oldest first. */
        val inviteLinks = java.util.concurrent.CopyOnWriteArrayList<String>()
    }

    /** Users per page of the lists. */
    @Volatile
    var pageSize = 20

    private val users = LinkedHashMap<String, User>()
    private val follows = LinkedHashSet<Pair<String, String>>()
    private val apps = HashMap<String, String>()
    private val sentShares = HashMap<String, JsonObject>()
    private val gameRelations = HashMap<Pair<String, String>, JsonObject>()

    /** The user of a sign-in account, made when first seen. */
    @Synchronized
    fun user(account: TapTapAccount): User {
        val openId = account.openId ?: throw Failure(400, 400, "bad_account", "account without open id")
        return users.values.firstOrNull { it.openId == openId } ?: User(
            "sdk_${users.size + 1}", openId, account.unionId.orEmpty(), account.name.orEmpty(), account.avatar.orEmpty()
        ).also { users[it.sdkUserId] = it }
    }

    @Synchronized
    fun userById(sdkUserId: String): User? = users[sdkUserId]

    @Synchronized
    fun userByOpenOrUnion(openId: String, unionId: String): User? = users.values.firstOrNull {
        (openId.isNotEmpty() && it.openId == openId) || (unionId.isNotEmpty() && it.unionId == unionId)
    }

    @Synchronized
    fun follow(from: User, to: User) {
        if (from !== to) follows += from.sdkUserId to to.sdkUserId
    }

    @Synchronized
    fun unfollow(from: User, to: User) {
        follows -= from.sdkUserId to to.sdkUserId
    }

    @Synchronized
    fun isFollowing(from: User, to: User): Boolean = (from.sdkUserId to to.sdkUserId) in follows

    /** The game relation that [user] synced with the friend of this open or union id, if any. */
    @Synchronized
    fun gameRelation(user: User, friendId: String): JsonObject? = gameRelations[user.sdkUserId to friendId]

    /** The user whose MAC token signed the request (checked by ComplianceRoutes.macAccount). */
    fun caller(req: Request): User = user(ComplianceRoutes.macAccount(req).account).also { it.lastSeen = ServerStandIn.now }

    private fun body(req: Request): JsonObject = Json.parseToJsonElement(req.body.ifEmpty { "{}" }).jsonObject

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

    private fun target(req: Request): User =
        userById(body(req).text("sdk_user_id")) ?: throw Failure(404, 404, "not_found", "user not found")

    private fun liteItem(u: User) = buildJsonObject {
        put("open_id", u.openId); put("union_id", u.unionId); put("name", u.name); put("avatar", u.avatar)
    }

    private fun userInfo(u: User) = buildJsonObject {
        put("sdk_user_id", u.sdkUserId); put("name", u.name); put("alias", u.alias); put("avatar", u.avatar)
        put("is_deleted", u.deleted); put("is_deactivated", false)
    }

    /** Friends are mutual follows. */
    @Synchronized
    private fun related(me: User, kind: String): List<User> = users.values.filter {
        val following = isFollowing(me, it)
        val fan = isFollowing(it, me)
        when (kind) { "list" -> following && fan; "following" -> following; else -> fan }
    }

    /** One page from [offset]: the users and the offset of the next page, null on the last. */
    private fun page(list: List<User>, offset: Int): Pair<List<User>, Int?> {
        if (offset < 0 || offset > list.size) throw Failure(400, 400, "bad_request", "bad page")
        val end = minOf(offset + pageSize, list.size)
        return list.subList(offset, end) to end.takeIf { it < list.size }
    }

    /** The play-time text of a user card. */
    fun spentTips(millis: Long): String {
        val minutes = millis / 60_000
        return when {
            minutes <= 0 -> ""
            minutes < 60 -> "已玩 $minutes 分钟"
            else -> "已玩 ${minutes / 60} 小时"
        }
    }

    @Synchronized
    private fun share(me: User, req: Request): JsonObject {
        val body = body(req)
        val to = userById(body.text("receive_object_id")) ?: throw Failure(404, 404, "not_found", "user not found")
        // One send id covers each receiver of one send; a retried request gives the first answer.
        val sendKey = "${me.sdkUserId}/${to.sdkUserId}/${body.text("send_message_id")}"
        sentShares[sendKey]?.let { return it }
        if (body.text("receive_object_type") != "user") throw Failure(400, 400, "bad_request", "unknown receiver type")
        if (!isFollowing(me, to) || !isFollowing(to, me)) throw Failure(403, 403, "forbidden", "只能邀请好友")
        val params = Json.parseToJsonElement(body.text("message")).jsonObject["params"]?.jsonObject
            ?: throw Failure(400, 400, "bad_request", "no message params")
        val action = params.text("action")
        val teamId = params["extra"]?.jsonObject?.text("team_id").orEmpty()
        val clientId = req.headers["x-client-id"].orEmpty()
        val link = when {
            action == "game_invite" -> "tds$clientId://invite_game?open_id=${enc(me.openId)}&union_id=${enc(me.unionId)}"
            action == "team_invite" && teamId.isNotEmpty() ->
                "tds$clientId://invite_team?open_id=${enc(me.openId)}&union_id=${enc(me.unionId)}&team_id=${enc(teamId)}"
            else -> throw Failure(400, 400, "bad_request", "unknown invite")
        }
        to.inviteLinks += link
        val result = buildJsonObject {
            put("list", buildJsonArray {
                add(buildJsonObject { put("message_id", "m${sentShares.size * 2 + 1}"); put("type", "share"); put("obj_type", action) })
                if (body.text("content").isNotEmpty()) {
                    add(buildJsonObject { put("message_id", "m${sentShares.size * 2 + 2}"); put("type", "user"); put("obj_type", "text") })
                }
            })
        }
        sentShares[sendKey] = result
        return result
    }

    @Synchronized
    private fun syncRelation(me: User, req: Request) {
        val body = body(req)
        val friendId = body.text("friend_open_id").ifEmpty { body.text("friend_union_id") }
        if (friendId.isEmpty()) throw Failure(400, 400, "bad_request", "no friend id")
        userByOpenOrUnion(body.text("friend_open_id"), body.text("friend_union_id"))
            ?: throw Failure(404, 404, "not_found", "friend not found")
        when (body["action"]?.jsonPrimitive?.int) {
            1 -> gameRelations[me.sdkUserId to friendId] = body
            2 -> gameRelations.remove(me.sdkUserId to friendId)
            else -> throw Failure(400, 400, "bad_request", "unknown action")
        }
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * App ids here are counted up from 100000, one per client id, in the order each client id is
     * first asked for. The real info service returns the id registered for that client.
     */
    @Synchronized
    private fun appId(clientId: String) = apps.getOrPut(clientId) { (100_000 + apps.size).toString() }

    internal fun install() {
        route("GET", "/app/v1/info") { req ->
            val clientId = req.query["client_id"].orEmpty()
            if (clientId.isEmpty()) throw Failure(400, 400, "bad_request", "no client id")
            ok(buildJsonObject { put("app_id", appId(clientId)) })
        }
        for (kind in listOf("list", "following", "fans")) {
            route("POST", "/friend-lite/v1/$kind-by-me") { req ->
                val token = body(req).text("continuation_token")
                val (users, next) = page(related(caller(req), kind), token.ifEmpty { "0" }.toIntOrNull() ?: -1)
                ok(buildJsonObject {
                    put("list", buildJsonArray { users.forEach { add(liteItem(it)) } })
                    put("is_truncated", next != null)
                    put("next_continuation_token", next?.toString().orEmpty())
                })
            }
        }
        route("GET", "/friend/v1/list-by-me") { req ->
            val (users, next) = page(related(caller(req), "list"), req.query["offset"]?.toIntOrNull() ?: 0)
            ok(buildJsonObject {
                put("list", buildJsonArray {
                    users.forEach {
                        val online = ServerStandIn.now - it.lastSeen < 300_000
                        add(buildJsonObject {
                            put("user", userInfo(it))
                            put("activity_status", buildJsonObject {
                                put("label", buildJsonObject { put("type", if (online) 2 else 0); put("text", if (online) "在线" else "") })
                                put("sdk_user_id", it.sdkUserId)
                            })
                        })
                    }
                })
                put("next_page", next?.let { "http://${req.headers["host"]}/friend/v1/list-by-me?offset=$it" }.orEmpty())
            })
        }
        route("GET", "/friend-lite/v1/user-profile") { req ->
            val me = caller(req)
            val user = userByOpenOrUnion(req.query["open_id"].orEmpty(), req.query["union_id"].orEmpty())
                ?: throw Failure(404, 404, "not_found", "用户不存在")
            ok(buildJsonObject {
                put("user", userInfo(user))
                put("friendship", buildJsonObject { put("following", isFollowing(me, user)); put("followed_by", isFollowing(user, me)) })
                put("spent_tips", spentTips(user.playedMillis))
                put("achievement", buildJsonObject {
                    put("completed_count", user.achievementsDone); put("achievements_total", user.achievementsTotal)
                    put("has_platinum", user.hasPlatinum)
                })
            })
        }
        route("POST", "/friend-lite/v1/follow") { req ->
            val me = caller(req)
            val target = target(req)
            follow(me, target)
            ok(buildJsonObject { put("sdk_user_id", target.sdkUserId); put("following", true) })
        }
        route("POST", "/friend-lite/v1/unfollow") { req ->
            val me = caller(req)
            val target = target(req)
            unfollow(me, target)
            ok(buildJsonObject { put("sdk_user_id", target.sdkUserId); put("following", false) })
        }
        route("POST", "/message/v1/share") { req -> ok(share(caller(req), req)) }
        route("POST", "/friend-lite/v1/sync-relation") { req -> syncRelation(caller(req), req); ok(JsonObject(emptyMap())) }
    }
}
