/*
 * Adapts the relation-lite API to an engine bridge: each call forwards its arguments to
 * TapTapRelationLite and turns the asynchronous answer into a JSON string handed to
 * EngineBridgeCallback.onResult. List queries and relationship syncs report "success" as 0 or -1,
 * with a payload or error_message. Listener registrations are wrapped in relation-lite callback
 * objects and kept in two maps keyed by the engine callback, so the argument-less unregister
 * methods can detach every wrapper they created. The maps are plain mutable maps without locking.
 */
package com.taptap.sdk.relation.lite.unity

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem
import kotlinx.serialization.encodeToString
import org.json.JSONObject

class BridgeRelationLiteServiceImpl : BridgeRelationLiteService {
    // 关系链结果码回调
    private val callbackMap = mutableMapOf<EngineBridgeCallback, TapTapRelationLiteCallback>()
    /**
     * Holds at most one invite wrapper per engine callback, mirroring callbackMap for invite
     * events.
     */
    private val inviteCallbackMap = mutableMapOf<EngineBridgeCallback, TapTapRelationLiteInviteCallback>()

    /**
     * Pure pass-through with no result reported back to the engine.
     */
    override fun inviteGameByRelationLite() {
        TapTapRelationLite.inviteGame()
    }

    /**
     * The caller's nextPageToken goes to the query, and the token from the answer is returned as
     * next_page_token for the following page request.
     */
    override fun getFriendsList(nextPageToken: String, callback: EngineBridgeCallback) {
        TapTapRelationLite.getFriendsList(nextPageToken, object : TapTapRelationRequestCallback() {
            override fun onFriendsListResult(friendsList: List<RelationLiteUserItem>, nextPageToken: String) {
                val jsonObject = JSONObject()
                jsonObject.put("success", 0)
                jsonObject.put("next_page_token", nextPageToken)
                // friends_list carries the list already encoded as a JSON string, so the engine
                // side parses it a second time. If encoding throws, the exception is logged and
                // the literal "json convert error" is sent while success stays 0.
                val friendsJson = try {
                    TapJson.json.encodeToString<List<RelationLiteUserItem>>(friendsList)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                } ?: "json convert error"
                jsonObject.put("friends_list", friendsJson)
                callback.onResult(jsonObject.toString())
            }

            // Only the message is forwarded, not errorCode. org.json's put with a null value
            // removes the key, so a null message leaves error_message out and yields just
            // {"success":-1}.
            override fun onRequestError(errorCode: Int, errorMessage: String?) {
                val jsonObject = JSONObject()
                jsonObject.put("success", -1)
                jsonObject.put("error_message", errorMessage)
                callback.onResult(jsonObject.toString())
            }
        })
    }

    /**
     * Same shape as getFriendsList, with the encoded list under following_list.
     */
    override fun getFollowingList(nextPageToken: String, callback: EngineBridgeCallback) {
        TapTapRelationLite.getFollowingList(nextPageToken, object : TapTapRelationRequestCallback() {
            override fun onFollowingListResult(followingList: List<RelationLiteUserItem>, nextPageToken: String) {
                val jsonObject = JSONObject()
                jsonObject.put("success", 0)
                jsonObject.put("next_page_token", nextPageToken)
                val followingJson = try {
                    TapJson.json.encodeToString<List<RelationLiteUserItem>>(followingList)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                } ?: "json convert error"
                jsonObject.put("following_list", followingJson)
                callback.onResult(jsonObject.toString())
            }

            override fun onRequestError(errorCode: Int, errorMessage: String?) {
                val jsonObject = JSONObject()
                jsonObject.put("success", -1)
                jsonObject.put("error_message", errorMessage)
                callback.onResult(jsonObject.toString())
            }
        })
    }

    /**
     * Same shape as getFriendsList, with the encoded list under fans_list.
     */
    override fun getFansList(nextPageToken: String, callback: EngineBridgeCallback) {
        TapTapRelationLite.getFansList(nextPageToken, object : TapTapRelationRequestCallback() {
            override fun onFansListResult(fansList: List<RelationLiteUserItem>, nextPageToken: String) {
                val jsonObject = JSONObject()
                jsonObject.put("success", 0)
                jsonObject.put("next_page_token", nextPageToken)
                val fansJson = try {
                    TapJson.json.encodeToString<List<RelationLiteUserItem>>(fansList)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                } ?: "json convert error"
                jsonObject.put("fans_list", fansJson)
                callback.onResult(jsonObject.toString())
            }

            override fun onRequestError(errorCode: Int, errorMessage: String?) {
                val jsonObject = JSONObject()
                jsonObject.put("success", -1)
                jsonObject.put("error_message", errorMessage)
                callback.onResult(jsonObject.toString())
            }
        })
    }

    /**
     * Both outcomes echo only open_id; the unionId passed to the callback is not included.
     */
    override fun syncRelationshipWithOpenId(
        syncRelationAction: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: EngineBridgeCallback
    ) {
        TapTapRelationLite.syncRelationshipWithOpenId(
            syncRelationAction, nickname, friendNickname, friendOpenId,
            object : TapTapRelationRequestCallback() {
                override fun onSyncRelationshipSuccess(openId: String, unionId: String) {
                    val jsonObject = JSONObject()
                    jsonObject.put("success", 0)
                    jsonObject.put("open_id", openId)
                    callback.onResult(jsonObject.toString())
                }

                override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) {
                    val jsonObject = JSONObject()
                    jsonObject.put("success", -1)
                    jsonObject.put("error_message", errorMessage)
                    jsonObject.put("open_id", openId)
                    callback.onResult(jsonObject.toString())
                }
            })
    }

    /**
     * Mirror of the open-id variant: both outcomes echo only union_id and drop openId.
     */
    override fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: EngineBridgeCallback
    ) {
        TapTapRelationLite.syncRelationshipWithUnionId(
            action, nickname, friendNickname, friendUnionId,
            object : TapTapRelationRequestCallback() {
                override fun onSyncRelationshipSuccess(openId: String, unionId: String) {
                    val jsonObject = JSONObject()
                    jsonObject.put("success", 0)
                    jsonObject.put("union_id", unionId)
                    callback.onResult(jsonObject.toString())
                }

                override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) {
                    val jsonObject = JSONObject()
                    jsonObject.put("success", -1)
                    jsonObject.put("error_message", errorMessage)
                    jsonObject.put("union_id", unionId)
                    callback.onResult(jsonObject.toString())
                }
            })
    }

    /**
     * Like inviteGameByRelationLite, a fire-and-forget call with no engine callback.
     */
    override fun inviteTeam(teamId: String) {
        TapTapRelationLite.inviteTeam(teamId)
    }

    override fun showTapUserProfile(openId: String, unionId: String) {
        TapTapRelationLite.showTapUserProfile(openId, unionId)
    }

    /**
     * Each call builds a fresh wrapper that sends the code as a string, so code 0 arrives as
     * {"relation_lite_result_code":"0"}.
     */
    override fun registerRelationLiteCallback(callback: EngineBridgeCallback) {
        val tapTapLiteCallback = object : TapTapRelationLiteCallback {
            override fun onRelationLiteResult(code: Int) {
                val jsonObject = JSONObject()
                jsonObject.put("relation_lite_result_code", "$code")
                callback.onResult(jsonObject.toString())
            }
        }

        // The new wrapper is registered before the map update, so when an older wrapper for the
        // same engine callback is replaced, it is unregistered only after its successor is live.
        TapTapRelationLite.registerRelationLiteCallback(tapTapLiteCallback)
        // Registering the same engine callback again replaces its entry and registration with the
        // new wrapper.
        callbackMap.put(callback, tapTapLiteCallback)?.let { TapTapRelationLite.unregisterRelationLiteCallback(it) }
    }

    override fun unregisterRelationLiteCallback() {
        // Iterates over a copied list of wrappers, then clears the map. This detaches the wrappers
        // of every registered engine callback, not a single one.
        callbackMap.values.toList().forEach {
            TapTapRelationLite.unregisterRelationLiteCallback(it)
        }
        callbackMap.clear()
    }

    /**
     * Each call builds a fresh wrapper that reports both invite kinds through the same engine
     * callback.
     */
    override fun registerRelationLiteInviteCallback(callback: EngineBridgeCallback) {
        val inviteCallback = object : TapTapRelationLiteInviteCallback {
            override fun onGameInviteReceived(openId: String, unionId: String) {
                val jsonObject = JSONObject()
                // invite_type tells the engine which event arrived: "invite_game" carries only the
                // two ids.
                jsonObject.put("invite_type", "invite_game")
                jsonObject.put("open_id", openId)
                jsonObject.put("union_id", unionId)
                callback.onResult(jsonObject.toString())
            }

            override fun onTeamInviteReceived(openId: String, unionId: String, teamId: String) {
                val jsonObject = JSONObject()
                // "invite_team" adds team_id to the same id fields.
                jsonObject.put("invite_type", "invite_team")
                jsonObject.put("open_id", openId)
                jsonObject.put("union_id", unionId)
                jsonObject.put("team_id", teamId)
                callback.onResult(jsonObject.toString())
            }
        }

        TapTapRelationLite.registerRelationLiteInviteCallback(inviteCallback)
        // As in registerRelationLiteCallback, a repeat registration with the same engine callback
        // unregisters the wrapper it displaces.
        inviteCallbackMap.put(callback, inviteCallback)?.let { TapTapRelationLite.unregisterRelationLiteInviteCallback(it) }
    }

    override fun unregisterRelationLiteInviteCallback() {
        // Like unregisterRelationLiteCallback, this removes every invite wrapper from a copied
        // list before clearing the map.
        inviteCallbackMap.values.toList().forEach {
            TapTapRelationLite.unregisterRelationLiteInviteCallback(it)
        }
        inviteCallbackMap.clear()
    }
}
