/*
 * Bridges TapTap online battle rooms and relation team invites to a host that sends string
 * commands and receives typed JSON events through a Sink. Commands and SDK listener callbacks are
 * moved onto the UI thread, where the room state is kept. A generation counter goes up on every
 * close, and each async callback checks the value it captured, so results from an earlier session
 * are dropped. Closing leaves any room and then disconnects. A list, create or join that arrives
 * during that time is held in afterClose and runs after a fresh connect.
 */
package com.ralvilor.regicide.taptap;

import android.app.Activity;

import com.taptap.sdk.battle.ConnectListener;
import com.taptap.sdk.battle.CreateRoomListener;
import com.taptap.sdk.battle.DisconnectListener;
import com.taptap.sdk.battle.GetRoomListListener;
import com.taptap.sdk.battle.JoinRoomListener;
import com.taptap.sdk.battle.LeaveRoomListener;
import com.taptap.sdk.battle.SendCustomMessageListener;
import com.taptap.sdk.battle.TapOnlineBattleCallback;
import com.taptap.sdk.battle.TapTapOnlineBattle;
import com.taptap.sdk.battle.model.CreateRoomConfig;
import com.taptap.sdk.battle.model.ErrorResponse;
import com.taptap.sdk.battle.model.FrameData;
import com.taptap.sdk.battle.model.FrameSyncInfo;
import com.taptap.sdk.battle.model.PlayerConfig;
import com.taptap.sdk.battle.model.PlayerInfo;
import com.taptap.sdk.battle.model.RoomBasicInfo;
import com.taptap.sdk.battle.model.RoomConfig;
import com.taptap.sdk.battle.model.RoomInfo;
import com.taptap.sdk.battle.model.RoomListData;
import com.taptap.sdk.relation.lite.TapTapRelationLite;
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback;
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** TapTap online battle rooms and relation invites, driven on the UI thread. */
final class TapTapRooms implements TapOnlineBattleCallback {
  /**
   * Room type used to list and create rooms; entered rejects any room whose type differs.
   */
  static final String TYPE = "regicide-tap-1";

  /**
   * Receives each event as a type name and its JSON payload already turned into text.
   */
  interface Sink {
    void emit(String type, String data);
  }

  private final Activity activity;
  private final Sink sink;
  /**
   * Empty strings mean none: local is the player id from connect, room the joined room id, owner
   * its host id.
   */
  private String local = "";
  private String room = "";
  private String owner = "";
  private String roomName = "";
  private String pendingInvite = "";
  private boolean registered;
  private boolean connected;
  /**
   * True from the start of leave or disconnect until the disconnect callback arrives.
   */
  private boolean closing;
  /**
   * Captured by async calls and compared through valid; close increments it.
   */
  private int generation;
  /**
   * Holds at most one deferred action; a newer command replaces an older one.
   */
  private Runnable afterClose;
  /**
   * Registered with the SDK instead of this, so battle events reach the overrides below on the UI
   * thread.
   */
  private final TapOnlineBattleCallback events = onUi(TapOnlineBattleCallback.class, this);
  private final TapTapRelationLiteCallback relation = code -> error("invite", code);
  private final TapTapRelationLiteInviteCallback invites =
      new TapTapRelationLiteInviteCallback() {
        @Override public void onGameInviteReceived(String fromOpenId,
            String fromUnionId) {}

        @Override public void onTeamInviteReceived(String fromOpenId, String fromUnionId,
            String teamId) {
          // Only ids of 1 to 128 letters, digits, underscores or hyphens are kept; the latest one
          // waits in pendingInvite for consume_invite.
          if (teamId != null && teamId.matches("[A-Za-z0-9_-]{1,128}")) {
            pendingInvite = teamId;
            emit("invite", obj("room", teamId));
          }
        }
      };

  TapTapRooms(Activity activity, Sink sink) {
    this.activity = activity;
    this.sink = sink;
  }

  /**
   * Battle results and events arrive on SDK threads; every call of the returned listener is handed
   * to the UI thread, where the room state is kept.
   */
  @SuppressWarnings("unchecked")
  private <T> T onUi(Class<T> type, T listener) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          // Object methods such as equals and hashCode are answered at once with the listener's
          // own result, since a deferred null could not serve as their return value.
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(listener, args);
          }
          activity.runOnUiThread(() -> {
            try {
              method.invoke(listener, args);
            } catch (ReflectiveOperationException e) {
              // The reflective failure is rethrown unchecked on the UI thread rather than
              // swallowed.
              throw new IllegalStateException(e);
            }
          });
          // Returning null at once suits the void listener methods passed through here.
          return null;
        });
  }

  /**
   * Takes alternating keys and values, so obj("code", 5) gives {"code":5}; any exception ends the
   * loop and returns the pairs put so far.
   */
  private JSONObject obj(Object... values) {
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) {
        out.put((String) values[i], values[i + 1]);
      }
    } catch (Exception ignored) {
    }
    return out;
  }

  private void emit(String type, JSONObject data) {
    sink.emit(type, data.toString());
  }

  private void error(String operation, int code) {
    emit("error", obj("operation", operation, "code", code));
  }

  /**
   * True only if no close has happened since the caller captured generation.
   */
  private boolean valid(int attempt) {
    return attempt == generation;
  }

  /**
   * Idempotent; destroy resets the flag so it can register again.
   */
  void register() {
    if (registered) {
      return;
    }
    registered = true;
    TapTapOnlineBattle.registerOnlineBattleCallback(events);
    TapTapRelationLite.registerRelationLiteCallback(relation);
    TapTapRelationLite.registerRelationLiteInviteCallback(invites);
  }

  /**
   * The JSON is parsed before any branch, so malformed input fails even for commands that ignore
   * it. Close and consume_invite run without registering.
   */
  void command(String type, String json) {
    activity.runOnUiThread(() -> {
      try {
        JSONObject data = new JSONObject(json);
        if (type.equals("close")) {
          close();
          return;
        }
        if (type.equals("consume_invite")) {
          // Replays the stored invite once, then forgets it.
          if (!pendingInvite.isEmpty()) {
            emit("invite", obj("room", pendingInvite));
            pendingInvite = "";
          }
          return;
        }
        register();
        if (type.equals("invite")) {
          if (!room.isEmpty()) {
            TapTapRelationLite.inviteTeam(room);
          }
          return;
        }
        if (type.equals("send")) {
          String target = data.getString("target");
          String message = data.getString("message");
          // Needs a live connection, a room and a message of at most 2048 UTF-8 bytes; otherwise
          // it reports code -1.
          if (!connected || room.isEmpty() || message.getBytes(
              StandardCharsets.UTF_8).length > 2048) {
            error("send", -1);
            return;
          }
          // Failures that arrive after a close are not reported.
          int attempt = generation;
          TapTapOnlineBattle.sendCustomMessage(message, 1, Collections.singletonList(target),
              onUi(SendCustomMessageListener.class, new SendCustomMessageListener() {
                @Override public void onSuccess() {}

                @Override public void onFailure(ErrorResponse failure) {
                  if (valid(attempt)) {
                    error("send", failure.getCode());
                  }
                }
              }));
          return;
        }
        if (type.equals("kick")) {
          // Kick and open act only when the local player owns the room, and do nothing otherwise.
          if (!room.isEmpty() && owner.equals(local)) {
            TapTapOnlineBattle.kickRoomPlayer(data.getString("target"), null);
          }
          return;
        }
        if (type.equals("open")) {
          if (!room.isEmpty() && owner.equals(local)) {
            // Rewrites the room properties with the new open flag, keeping host set to the owner.
            TapTapOnlineBattle.updateRoomProperties(roomName,
                properties(data.optBoolean("open")), null);
          }
          return;
        }
        // The lambda reads generation when it runs, not now. A deferred action therefore carries
        // the post-close value, and its results are not dropped.
        Runnable action = () -> perform(type, data, generation);
        // A list, create or join during a close waits until disconnect finishes.
        if (closing) {
          afterClose = action;
          return;
        }
        ensureConnected(action);
      } catch (Exception ignored) {
        // Missing keys (getString throws) and other failures become code -1 under the command's
        // type.
        error(type, -1);
      }
    });
  }

  /**
   * Runs the action at once if connected; otherwise it connects first and records the returned
   * player id as local.
   */
  private void ensureConnected(Runnable action) {
    if (connected) {
      action.run();
      return;
    }
    int attempt = generation;
    TapTapOnlineBattle.connect(onUi(ConnectListener.class, new ConnectListener() {
      @Override public void onSuccess(String playerId) {
        // A connect started before a close leaves local and connected untouched.
        if (!valid(attempt)) {
          return;
        }
        local = playerId;
        connected = true;
        action.run();
      }

      @Override public void onFailure(ErrorResponse failure) {
        if (valid(attempt)) {
          error("connect", failure.getCode());
        }
      }
    }));
  }

  /**
   * For owner "p1" and open true this gives {"v":1,"host":"p1","open":true}; entered checks v and
   * host.
   */
  private String properties(boolean open) {
    return obj("v", 1, "host", owner, "open", open).toString();
  }

  private void perform(String type, JSONObject data, int attempt) {
    try {
      if (type.equals("list")) {
        TapTapOnlineBattle.getRoomList(TYPE, 0, 50, onUi(GetRoomListListener.class, new GetRoomListListener() {
          @Override public void onSuccess(RoomListData result) {
            if (!valid(attempt)) {
              return;
            }
            JSONArray rooms = new JSONArray();
            for (RoomBasicInfo info : result.getRooms()) {
              rooms.put(obj("id", info.getId(), "name", info.getName(),
                  "count", info.getPlayerCount(), "properties",
                  info.getCustomProperties()));
            }
            emit("rooms", obj("rooms", rooms, "more", result.getHasMore()));
          }

          @Override public void onFailure(ErrorResponse failure) {
            if (valid(attempt)) {
              error("list", failure.getCode());
            }
          }
        }));
      } else if (type.equals("create")) {
        // Set before creation so the host property names the creator.
        owner = local;
        roomName = data.optString("name", "Regicide");
        RoomConfig config = new RoomConfig(4, TYPE, Collections.emptyMap(), roomName,
            properties(true));
        TapTapOnlineBattle.createRoom(new CreateRoomConfig(config, new PlayerConfig(0, "")),
            onUi(CreateRoomListener.class, new CreateRoomListener() {
              @Override public void onSuccess(RoomInfo info) {
                if (valid(attempt)) entered(info);
              }

              @Override public void onFailure(ErrorResponse failure) {
                if (valid(attempt)) error("create", failure.getCode());
              }
            }));
      } else if (type.equals("join")) {
        TapTapOnlineBattle.joinRoom(data.getString("room"), new PlayerConfig(0, ""),
            onUi(JoinRoomListener.class, new JoinRoomListener() {
              @Override public void onSuccess(RoomInfo info) {
                if (valid(attempt)) entered(info);
              }

              @Override public void onFailure(ErrorResponse failure) {
                if (valid(attempt)) error("join", failure.getCode());
              }
            }));
      }
    } catch (Exception ignored) {
      if (valid(attempt)) {
        error(type, -1);
      }
    }
  }

  /**
   * Validates a created or joined room, then reports its id, the local player, the owner and the
   * listed players.
   */
  private void entered(RoomInfo info) {
    try {
      // Stored first, so that a refused room is left on close.
      room = info.getId();
      // Rejects with code -2 on a wrong type, a max player count other than 4, a version other
      // than 1, or a host property that does not match the owner id. Close then leaves the stored
      // room.
      JSONObject custom = new JSONObject(info.getCustomProperties());
      if (!TYPE.equals(info.getType()) || info.getMaxPlayerCount() != 4
          || custom.optInt("v") != 1 || !info.getOwnerId().equals(
              custom.optString("host"))) {
        error("join", -2);
        close();
        return;
      }
      owner = info.getOwnerId();
      roomName = info.getName();
      JSONArray players = new JSONArray();
      for (PlayerInfo player : info.getPlayers()) {
        if (player.getStatus() == 1) {
          players.put(player.getId());
        }
      }
      emit("joined", obj("room", room, "local", local, "owner", owner,
          "players", players));
    } catch (Exception ignored) {
      error("join", -2);
      close();
    }
  }

  /**
   * Resets state and bumps generation even if a close is already running. A second call then only
   * returns, so one leave and disconnect chain runs at a time.
   */
  void close() {
    generation++;
    afterClose = null;
    boolean hadRoom = !room.isEmpty();
    room = "";
    local = "";
    owner = "";
    connected = false;
    if (closing) {
      return;
    }
    closing = true;
    // Leave is attempted only when a room was held; disconnect follows whether leave succeeds or
    // fails.
    if (hadRoom) {
      TapTapOnlineBattle.leaveRoom(onUi(LeaveRoomListener.class, new LeaveRoomListener() {
        @Override public void onSuccess() {
          disconnect();
        }

        @Override public void onFailure(ErrorResponse failure) {
          disconnect();
        }
      }));
    } else {
      disconnect();
    }
  }

  private void disconnect() {
    TapTapOnlineBattle.disconnect(onUi(DisconnectListener.class, new DisconnectListener() {
      @Override public void onSuccess() {
        done();
      }

      @Override public void onFailure(ErrorResponse failure) {
        done();
      }

      // Clears closing and runs any deferred action through ensureConnected, which reconnects
      // because close cleared connected.
      private void done() {
        closing = false;
        Runnable next = afterClose;
        afterClose = null;
        if (next != null) {
          ensureConnected(next);
        }
      }
    }));
  }

  /**
   * Closes first, then unregisters the three callbacks only if they were registered.
   */
  void destroy() {
    close();
    if (!registered) {
      return;
    }
    registered = false;
    TapTapOnlineBattle.unRegisterOnlineBattleCallback(events);
    TapTapRelationLite.unregisterRelationLiteCallback(relation);
    TapTapRelationLite.unregisterRelationLiteInviteCallback(invites);
  }

  @Override public void onFrameSyncStarted(FrameSyncInfo frameSyncInfo) {}

  @Override public void onFrameReceived(FrameData data) {}

  @Override public void onFrameSyncStopped(String roomId, int frameSyncId, int reason) {}

  /**
   * Emits only when a room was held; clearing room means a later close skips leaveRoom.
   */
  @Override public void onDisconnected(int code, String reason) {
    connected = false;
    if (!room.isEmpty()) {
      room = "";
      emit("disconnected", obj("code", code));
    }
  }

  @Override public void onBattleServiceError() {
    error("service", -1);
  }

  @Override public void onRoomPropertiesChanged(String roomId, String roomName,
      String properties) {}

  @Override public void onPlayerCustomPropertiesChanged(String player, String properties) {}

  @Override public void onPlayerCustomStatusChanged(String player, int status) {}

  @Override public void onPlayerOffline(String roomId, String newHost, String playerId) {
    departed(roomId, newHost, playerId);
  }

  @Override public void onPlayerLeft(String roomId, String newHost, String playerId) {
    departed(roomId, newHost, playerId);
  }

  /**
   * Losing the owner, or a host change to anyone else, ends the session. For owner "a", "b"
   * leaving with newHost "a" only emits left.
   */
  private void departed(String roomId, String newHost, String playerId) {
    if (!room.equals(roomId)) {
      return;
    }
    if (owner.equals(playerId) || !owner.equals(newHost)) {
      emit("disconnected", obj("code", 0));
      close();
    } else {
      emit("left", obj("player", playerId));
    }
  }

  @Override public void onPlayerEntered(String roomId, PlayerInfo player) {
    if (room.equals(roomId)) {
      emit("entered", obj("player", player.getId()));
    }
  }

  @Override public void onCustomMessageReceived(String sender, String message) {
    // Drops messages outside a room and any longer than 2048 characters.
    if (room.isEmpty() || message == null || message.length() > 2048) {
      return;
    }
    emit("message", obj("player", sender, "message", message));
  }

  @Override public void onPlayerKicked(String roomId, String player) {
    if (!room.equals(roomId)) {
      return;
    }
    // Being kicked ends the local session like a disconnect; others being kicked emit left.
    if (local.equals(player)) {
      emit("disconnected", obj("code", 0));
      close();
    } else {
      emit("left", obj("player", player));
    }
  }
}
