package com.dalvilia.apps.talk.storage.net;

import android.content.Intent;
import android.os.PowerManager;

import com.dalvilia.apps.talk.audio.AudioPlayer;
import com.dalvilia.apps.talk.audio.PlaybackTask;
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

import de.a.a.c;
import org.a.a_2;
import org.a.b.f;
import org.a.d.d;

public final class PttSocket extends org.a.a.a {
  private PTTService service;

  @Override
  public final void a(int code, String reason, boolean remote) {
    this.getClass().getName();
    new StringBuilder("Disconnected websocket code=").append(code).append(" reason ").append(reason).append(" remote=").append(remote);
    if (this.b_3.d()) {
      this.b_3.b();
    }
    this.service.onWebSocketDisconnect(this);
  }

  @Override
  public final void a(Exception e) {
    this.service.getClass().getName();
    new StringBuilder("OnWebSocket error ").append(e.getMessage());
  }

  @Override
  public final void a(String message) {
    PTTService service = this.service;
    service.getClass().getName();
    service.connectTime = (int) (System.currentTimeMillis() / 1000L);
    try {
      if (message.contains(Configuration.IDENTIFIER)) {
        Configuration config = service.gson.fromJson(message, Configuration.class);
        service.getClass().getName();
        new StringBuilder("Connecting to  ").append(PreferenceStore.INSTANCE.getServer()).append(":").append(config.getPort());
        service.audioStreamer = new KeepAliveThread(PreferenceStore.INSTANCE.getServer(), config.getPort());
        service.audioPlayer = new AudioPlayer(service.audioStreamer, service.getApplicationContext());
        service.audioStreamer.audioSession = service.audioPlayer;
        Boolean started = service.audioStreamer.start();
        if (started) {
          for (Status status : config.getUserStatus()) {
            if (status != null) {
              try {
                service.localDatabase.updateOnline(status.getUsername(), status.isOnline());
              } catch (Exception e) {
                e.printStackTrace();
              }
              c.a().c(status);
            }
          }

          // Wait until the audio stream reports that it is running
          while (!service.audioStreamer.running) {
            try {
              Thread.sleep(200);
            } catch (Exception ex) {
            }
          }

          PttState.INSTANCE.receiving = false;
          PttState.INSTANCE.transmitting = false;
          PttState.INSTANCE.controlActive = false;
          PttState.INSTANCE.groupMatched = false;
          PttState.INSTANCE.ready = true;

          c.a().c(new Ticket(PttEventType.CONNECTED));
        } else {
          service.getClass().getName();

          service.stopSelf();
        }
      } else if (message.contains(Status.IDENTIFIER)) {
        Status status = service.gson.fromJson(message, Status.class);

        try {
          service.localDatabase.updateOnline(status.getUsername(), status.isOnline());
        } catch (Exception e) {
          e.printStackTrace();
        }

        c.a().c(status);
      } else if (message.contains(VoiceMessage.IDENTIFIER)) {
        VoiceMessage voiceMessage = service.gson.fromJson(message, VoiceMessage.class);
        if (voiceMessage.isStart() && voiceMessage.isSendingAudio()) {
          PttState.INSTANCE.receiving = true;
          PttState.INSTANCE.currentGroup = voiceMessage.getGroup();
          PttState.INSTANCE.currentSender = voiceMessage.getSender();
          if (voiceMessage.getGroup().equals(PreferenceStore.INSTANCE.getUsername())) {
            PttState.INSTANCE.groupMatched = true;
            PttState.INSTANCE.speaker = voiceMessage.getSender();
          } else if (PreferenceStore.INSTANCE.isAutoSelectChannel()) {
            PttState.INSTANCE.speaker = voiceMessage.getGroup();
          }

          if (PreferenceStore.INSTANCE.preferences.getBoolean("turn_screen_on", false)
                  && !service.powerManager.isScreenOn()) {
            if (service.wakeLock != null && service.wakeLock.isHeld()) {
              service.wakeLock.release();
            }

            service.wakeLock = service.powerManager
                    .newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, service.getClass().getName() + "-PTT");

            service.wakeLock.acquire(AppConstants.SHORT_TIMEOUT);

            Intent intent = new Intent(service.getBaseContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            service.getApplication().startActivity(intent);
          }
        } else if (!voiceMessage.isStart() &&
                voiceMessage.isSendingAudio()) {
          PttState.INSTANCE.receiving = false;
          PttState.INSTANCE.groupMatched = false;
        }

        c.a().c(voiceMessage);
      } else if (message.contains(PTTControl.IDENTIFIER)) {
        PTTControl pttControlMessage = service.gson.fromJson(message, PTTControl.class);
        if (PttState.INSTANCE.controlActive) {
          PttState.INSTANCE.transmitting = true;
          if (pttControlMessage.getStatus() > 0) {
            AudioPlayer player = service.audioPlayer;
            player.playing = true;
            player.playbackThread = new Thread(new PlaybackTask(player));
            player.playbackThread.start();

            c.a().c(pttControlMessage);

            service.wakeLock = service.powerManager
                    .newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, service.getClass().getName() + "-PTT");

            service.wakeLock.acquire();
          } else {
            PttState.INSTANCE.controlActive = false;
            PttState.INSTANCE.transmitting = false;

            if (service.audioPlayer.playing) {
              service.audioPlayer.stop();

              if (service.wakeLock != null && service.wakeLock.isHeld())
                service.wakeLock.release();
            }

            c.a().c(pttControlMessage);
          }
        } else {
          service.getClass().getName();
          PttState.INSTANCE.transmitting = false;
          PttState.INSTANCE.controlActive = false;

          c.a().c(pttControlMessage);
        }
      }

    } catch (Exception ex) {
      service.getClass().getName();
      ex.printStackTrace();
    }
  }

  @Override
  public final void a(a_2 serverHandshake, d clientHandshake) {
    super.a(serverHandshake, clientHandshake);
    this.getClass().getName();
    service.onConnected();
  }

  @Override
  public final void b(a_2 paramServerHandshake, d clientHandshake) {
    super.b(paramServerHandshake, clientHandshake);
    PTTService service = this.service;
    service.getClass().getName();
    service.getClass().getName();
    service.getClass().getName();
    service.connectTime = (int) (System.currentTimeMillis() / 1000L);
  }

  @Override
  public final void a() {
    PTTService service = this.service;
    service.socketClient.c("{ get_config=1 }");
    service.connected = true;
  }

  public PttSocket(PTTService service, URI server, Map<String, String> httpHeaders) {
    super(server, new f(), httpHeaders);
    this.service = service;
  }
}
