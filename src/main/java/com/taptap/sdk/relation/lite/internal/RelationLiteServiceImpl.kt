/*
 * Sends a game invite to one user as a share message and records the outcome as tracking events.
 * inviteGame builds a "game_invite" payload carrying the app id and serializes it to JSON. It
 * wraps that payload with a freshly generated id in a MessageShareRequest and passes it to
 * RelationLiteRepository.sendSharingMessage. The callback shows a toast and submits either success
 * events, one per returned message, or a single failure event. The two private builders share the
 * page, object type, context and game id fields, and differ in action and id extras.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendFailEvent
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendSuccessEvent
import java.util.UUID
import kotlinx.serialization.encodeToString

internal class RelationLiteServiceImpl : RelationLiteService {

    override fun inviteGame(userId: String) {
        val message = MessageSharingReq(
            params = MessageParams("game_invite", TapRelationLiteInternal.getTapAppId())
        )
        // This id is created locally before sending, so the failure event can still name the
        // request when the server returns no message ids.
        val shareMessageId = UUID.randomUUID().toString()
        // If encoding throws, the error is logged and the literal "json convert error" is sent as
        // the message body; the request still goes out.
        val messageJson = try {
            TapJson.json.encodeToString(message)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        // The receiver is always treated as a user, and the payload travels in message while
        // content stays empty.
        val request = MessageShareRequest(
            receiveObjectId = userId,
            receiveObjectType = "user",
            content = "",
            message = messageJson,
            sendMessageId = shareMessageId,
        )
        RelationLiteRepository.sendSharingMessage(
           request,object : TapTapCallback<SendSharingMessageResult> {
            override fun onSuccess(result: SendSharingMessageResult) {
                // Each entry in result.list produces one success event with the server's
                // messageId. An empty list submits no events, but the toast still shows.
                result.list.forEach {
                    inviteMessageSendSuccessEvent(userId, it.messageId)
                }
                showToast("邀请成功")
            }

            override fun onFail(exception: TapTapException) {
                // getErrorMessage receives "邀请失败" as fallback text. The event records
                // exception.message, or an empty string when it is null.
                showToast(exception.getErrorMessage("邀请失败"))
                inviteMessageSendFailEvent(userId, shareMessageId, exception.message ?: "")
            }
        })
    }

    private fun inviteMessageSendSuccessEvent(
        sdkUserId: String,
        messageId: String,
    ) {
        // Only the success event carries ui_style_type. It keys the message by the server's
        // message_id.
        val event =
            InviteMessageSendSuccessEvent.Builder()
                .action("messageSendSuccess")
                .page("user_card")
                .objectType("invite_game_online_btn")
                .putCtx("ui_style_type", "horizontal_screen")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", sdkUserId)
                .putExtras("message_type", "message_invite_game_online")
                .putExtras("message_id", messageId)
                .putExtras("game_id", TapRelationLiteInternal.getTapAppId())
                .build()
        event.submit()
    }

    private fun inviteMessageSendFailEvent(
        sdkUserId: String,
        sendId: String,
        errorMsg: String,
    ) {
        // The failure event adds failed_reason as an arg. It keys the message by send_message_id,
        // the locally generated UUID, because no server id exists here.
        val event =
            InviteMessageSendFailEvent.Builder()
                .action("messageSendFail")
                .page("user_card")
                .objectType("invite_game_online_btn")
                .putArgs("failed_reason", errorMsg)
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", sdkUserId)
                .putExtras("message_type", "message_invite_game_online")
                .putExtras("send_message_id", sendId)
                .putExtras("game_id", TapRelationLiteInternal.getTapAppId())
                .build()
        event.submit()
    }
}
