/*
 * Declares the callback types that TapTapOnlineBattle requests take. Each one is answered on one
 * of two paths: the request's result, such as a player id, a room or a room page, or an
 * ErrorResponse. Requests whose success carries no data use a no-argument onSuccess.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.battle.model.RoomListData

// One listener per request: onSuccess with the request's result, or onFailure with the error.

interface ConnectListener {
    /**
     * Receives the player id the connection was made under.
     */
    fun onSuccess(playerId: String)
    fun onFailure(error: ErrorResponse)
}

interface DisconnectListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface CreateRoomListener {
    fun onSuccess(roomInfo: RoomInfo)
    fun onFailure(error: ErrorResponse)
}

interface MatchRoomListener {
    fun onSuccess(roomInfo: RoomInfo)
    fun onFailure(error: ErrorResponse)
}

interface GetRoomListListener {
    /**
     * Receives the page chosen by getRoomList's offset and limit; data.hasMore tells whether to
     * ask for the next page.
     */
    fun onSuccess(data: RoomListData)
    fun onFailure(error: ErrorResponse)
}

interface JoinRoomListener {
    fun onSuccess(roomInfo: RoomInfo)
    fun onFailure(error: ErrorResponse)
}

interface LeaveRoomListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface UpdatePlayerCustomStatusListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface UpdatePlayerCustomPropertiesListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface UpdateRoomPropertiesListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface StartFrameSyncListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface SendFrameInputListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface StopFrameSyncListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

interface KickRoomPlayerListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}

/**
 * A sent message carries no result, only confirmation.
 */
interface SendCustomMessageListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}
