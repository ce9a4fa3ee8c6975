/*
 * WebSocket client for push-to-talk signalling that updates a PTTService and the shared PttState
 * from the server's text messages. On open it asks for configuration; the configuration reply
 * starts the audio stream and player, applies initial online statuses, then announces the
 * connection on the EventBus. Later messages are told apart by which type identifier their text
 * contains, checked in the order configuration, status, voice, control, so a message matching
 * several is handled only as the first. Voice messages track who is speaking and may wake the
 * screen; control replies decide whether the local attempt to talk is granted.
 */
package com.dalvilia.apps.talk.storage.net;

import android.content.Intent;
import android.os.PowerManager;

import com.dalvilia.apps.talk.audio.AudioPlayer;
import com.dalvilia.apps.talk.audio.AudioRecorder;
import com.dalvilia.apps.talk.events.ptt.PttEventType;
import com.dalvilia.apps.talk.events.ptt.Ticket;
import com.dalvilia.apps.talk.messages.Configuration;
import com.dalvilia.apps.talk.messages.PTTControl;
import com.dalvilia.apps.talk.messages.Status;
import com.dalvilia.apps.talk.messages.VoiceMessage;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.ptt.PTTService;
import com.dalvilia.apps.talk.services.ptt.PttState;
import com.dalvilia.apps.talk.network.KeepAliveThread;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;

import java.net.URI;
import java.util.Map;

import de.greenrobot.event.EventBus;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public final class PttSocket extends WebSocketClient {
  private PTTService service;

  /**
   * Closes the connection if it is still open, then hands the closure to the service.
   */
  @Override
  public final void onClose(int code, String reason, boolean remote) {
    if (this.getConnection().isOpen()) {
      this.getConnection().close();
    }
    this.service.onWebSocketDisconnect(this);
  }

  /**
   * Errors are swallowed here; only onClose informs the service.
   */
  @Override
  public final void onError(Exception e) {
  }

  @Override
  public final void onMessage(String message) {
    // Any incoming text counts as activity, stored as whole seconds since the epoch cast to int.
    service.connectTime = (int) (System.currentTimeMillis() / 1000L);
    try {
      // This is a substring test on the raw JSON, not a check of a parsed type field.
      if (message.contains(Configuration.IDENTIFIER)) {
        Configuration config = service.gson.fromJson(message, Configuration.class);
        // The audio stream uses the stored server host with the port taken from the configuration.
        service.audioStreamer = new KeepAliveThread(PreferenceStore.INSTANCE.getServer(), config.getPort());
        service.audioPlayer = new AudioPlayer(service.audioStreamer, service.getApplicationContext());
        // The stream and the player reference each other: the player gets the stream at
        // construction, and the stream gets the player afterwards.
        service.audioStreamer.audioSession = service.audioPlayer;
        // If the stream fails to start, the service stops itself and no statuses are applied.
        boolean started = service.audioStreamer.start();
        if (started) {
          for (Status status : config.getUserStatus()) {
            if (status != null) {
              try {
                // A failed database update is only logged, so the status still reaches
                // subscribers.
                service.localDatabase.updateOnline(status.getUsername(), status.isOnline());
              } catch (Exception e) {
                e.printStackTrace();
              }
              EventBus.getDefault().post(status);
            }
          }

          // Wait until the audio stream reports that it is running
          while (!service.audioStreamer.running) {
            try {
              Thread.sleep(200);
            } catch (Exception ex) {
            }
          }

          // Resets every talk flag so no talk or receive state carries over into the new
          // connection.
          PttState.INSTANCE.receiving = false;
          PttState.INSTANCE.talking = false;
          PttState.INSTANCE.tryTalking = false;
          PttState.INSTANCE.personal = false;
          PttState.INSTANCE.connected = true;

          // Posted only after the stream is running, so subscribers see the connection with audio
          // ready.
          EventBus.getDefault().post(new Ticket(PttEventType.CONNECTED));
        } else {

          service.stopSelf();
        }
      } else if (message.contains(Status.IDENTIFIER)) {
        Status status = service.gson.fromJson(message, Status.class);

        try {
          service.localDatabase.updateOnline(status.getUsername(), status.isOnline());
        } catch (Exception e) {
          e.printStackTrace();
        }

        EventBus.getDefault().post(status);
      } else if (message.contains(VoiceMessage.IDENTIFIER)) {
        VoiceMessage voiceMessage = service.gson.fromJson(message, VoiceMessage.class);
        // At the start of incoming audio, records the sender and destination; a destination equal
        // to the user's own username marks a private call, whose channel becomes the sender.
        if (voiceMessage.isStart() && voiceMessage.isSendingAudio()) {
          PttState.INSTANCE.receiving = true;
          PttState.INSTANCE.destination = voiceMessage.getGroup();
          PttState.INSTANCE.sender = voiceMessage.getSender();
          if (voiceMessage.getGroup().equals(PreferenceStore.INSTANCE.getUsername())) {
            PttState.INSTANCE.personal = true;
            PttState.INSTANCE.channel = voiceMessage.getSender();
          } else if (PreferenceStore.INSTANCE.isAutoSelectChannel()) {
            PttState.INSTANCE.channel = voiceMessage.getGroup();
          }

          // Wakes the screen only when the "turn_screen_on" preference is set and the screen is
          // currently off.
          if (PreferenceStore.INSTANCE.preferences.getBoolean("turn_screen_on", false)
                  && !service.powerManager.isScreenOn()) {
            // Releases any earlier lock before the field is replaced, so that lock is not left
            // held.
            if (service.wakeLock != null && service.wakeLock.isHeld()) {
              service.wakeLock.release();
            }

            service.wakeLock = service.powerManager
                    .newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, service.getClass().getName() + "-PTT");

            // A timed acquire, so this lock lapses after SHORT_TIMEOUT even if it is never
            // released.
            service.wakeLock.acquire(AppConstants.SHORT_TIMEOUT);

            Intent intent = new Intent(service.getBaseContext(), MainActivity.class);
            // NEW_TASK is needed because the activity is started from a service, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            service.getApplication().startActivity(intent);
          }
        } else if (!voiceMessage.isStart() &&
                voiceMessage.isSendingAudio()) {
          PttState.INSTANCE.receiving = false;
          PttState.INSTANCE.personal = false;
        }

        // Every voice message is posted, whichever branch ran.
        EventBus.getDefault().post(voiceMessage);
      } else if (message.contains(PTTControl.IDENTIFIER)) {
        PTTControl pttControlMessage = service.gson.fromJson(message, PTTControl.class);
        // Control replies act only after a local talk request; otherwise both talk flags are
        // cleared.
        if (PttState.INSTANCE.tryTalking) {
          // Set before the status check; the denial branch below resets it.
          PttState.INSTANCE.talking = true;
          // A positive status grants the floor, so recording starts on a new thread driven through
          // the player.
          if (pttControlMessage.getStatus() > 0) {
            AudioPlayer player = service.audioPlayer;
            player.playing = true;
            player.playerThread = new Thread(new AudioRecorder(player));
            player.playerThread.start();

            EventBus.getDefault().post(pttControlMessage);

            if (service.wakeLock != null && service.wakeLock.isHeld()) {
              service.wakeLock.release();
            }
            service.wakeLock = service.powerManager
                    .newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, service.getClass().getName() + "-PTT");

            // An untimed acquire, held until a later denial or stop releases it.
            service.wakeLock.acquire();
          } else {
            // A zero or negative status denies or ends talking: recording stops if it was running,
            // and the wake lock is released.
            PttState.INSTANCE.tryTalking = false;
            PttState.INSTANCE.talking = false;

            if (service.audioPlayer.playing) {
              service.audioPlayer.stop();

              if (service.wakeLock != null && service.wakeLock.isHeld())
                service.wakeLock.release();
            }

            EventBus.getDefault().post(pttControlMessage);
          }
        } else {
          PttState.INSTANCE.talking = false;
          PttState.INSTANCE.tryTalking = false;

          EventBus.getDefault().post(pttControlMessage);
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public final void onWebsocketPing(WebSocket connection, Framedata frame) {
    super.onWebsocketPing(connection, frame);
    // A ping from the server tells the service the link is alive.
    service.onConnected();
  }

  @Override
  public final void onWebsocketPong(WebSocket connection, Framedata frame) {
    super.onWebsocketPong(connection, frame);
    // A pong refreshes the activity time in the same way an incoming message does.
    service.connectTime = (int) (System.currentTimeMillis() / 1000L);
  }

  @Override
  public final void onOpen(ServerHandshake handshake) {
    // Asks for the configuration, whose reply onMessage handles first.
    service.socketClient.send("{ get_config=1 }");
    service.connected = true;
  }

  public PttSocket(PTTService service, URI server, Map<String, String> httpHeaders) {
    // Uses protocol Draft_17 with the given HTTP headers and a connect timeout of 0.
    super(server, new Draft_17(), httpHeaders, 0);
    this.service = service;
  }
}
