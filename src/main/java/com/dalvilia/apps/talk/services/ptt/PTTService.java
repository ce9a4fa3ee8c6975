/*
 * Foreground push-to-talk service. onCreate publishes this instance on the PttState singleton,
 * marks it running and opens a TLS WebSocket to the configured server, using Basic auth from the
 * stored account. startTalking and stopTalking send VoiceMessage JSON with a start flag over that
 * socket. PttState.tryTalking blocks a second start until a stop or a failed send clears it.
 * onWebSocketDisconnect uses PttState.running and the connected field to either stop the service
 * or wait and reconnect, posting a Ticket for each outcome. cleanup tears down the audio player
 * and streamer in between.
 */
package com.dalvilia.apps.talk.services.ptt;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.audio.AudioPlayer;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.events.ptt.PttEventType;
import com.dalvilia.apps.talk.events.ptt.Ticket;
import com.dalvilia.apps.talk.messages.VoiceMessage;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.authentication.AccountHelper;
import com.dalvilia.apps.talk.network.KeepAliveThread;
import com.dalvilia.apps.talk.storage.net.PttSocket;
import com.dalvilia.apps.talk.support.Base64Util;
import com.dalvilia.apps.talk.support.TlsContextFactory;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;


public class PTTService extends Service {

	public AudioPlayer			audioPlayer;
	public KeepAliveThread		audioStreamer;
	public PttSocket			socketClient;
	public PowerManager.WakeLock	wakeLock;
	public Gson						gson;
	public ClientDao				localDatabase;
	private NotificationCompat.Builder				builder;
	private EventBus						eventBus;
	public static int								NOTIFICATION_ID	= 71622;
	/**
	 * onWebSocketDisconnect reads this flag to choose between giving up and reconnecting.
	 */
	public boolean								connected		= false;
	/**
	 * Holds the epoch seconds of the last successful connection, or 0 while connecting or
	 * disconnected.
	 */
	public int									connectTime		= 0;
	public android.os.PowerManager					powerManager;

	public PTTService()
	{
		eventBus = EventBus.getDefault();
		gson = new Gson();
	}

	/**
	 * Builds the wss URL and Basic auth header from the stored account. An exception while
	 * building, such as no stored account, returns without connecting.
	 */
	private void connect()
	{
		while(true)
		{
			try
			{
				URI uri = new URI("wss://" + PreferenceStore.INSTANCE.getServer() + ":" + AppConstants.DEFAULT_PORT + "/messages");
				HashMap<String, String> headers = new HashMap<String, String>();
				// The header value is "Basic " followed by the Base64 of the string name:password.
				headers.put("Authorization", "Basic " + Base64Util.encode((AccountHelper.getAccount(getBaseContext()).name + ":" + AccountHelper.getAccountPassword(getBaseContext())).getBytes()));
				connectTime = 0;
				socketClient = new PttSocket(this, uri, headers);
				// The URI is always built with wss, so this branch always runs and installs a TLS
				// socket before connecting.
				if(uri.toASCIIString().contains("wss"))
				{
					try
					{
						SSLContext context = TlsContextFactory.createTlsContext();
						SSLSocketFactory factory = context.getSocketFactory();
						socketClient.setSocket(factory.createSocket());
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// If the TLS socket cannot be built, the method returns with socketClient
						// created but never connected.
						return;
					}
				}
				socketClient.connect();
				return;
			}
			catch(Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Each release step has its own try, so a null or already released part does not skip the
	 * rest. If audioStreamer is null, the outer catch returns before its thread is interrupted.
	 */
	private void cleanup()
	{
		try
		{
			try
			{
				audioPlayer.track.stop();
				audioPlayer.track.release();
				audioPlayer.track.flush();
			}
			catch(Exception e) { }
			try
			{
				audioPlayer.codec.release();
			}
			catch(Exception e) { }
			try
			{
				audioPlayer.playing = false;
				audioPlayer.playerThread.interrupt();
			}
			catch(Exception e) { }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			try
			{
				audioStreamer.socket.close();
			}
			catch(Exception e) { }
			audioStreamer.running = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			audioStreamer.thread.interrupt();
		}
		catch(Exception e) { }
	}

	public final void onConnected()
	{
		connectTime = (int)(System.currentTimeMillis() / 1000L);
	}

	public final void onWebSocketDisconnect(PttSocket socket)
	{
		// Disconnects from an older socket that has already been replaced are ignored.
		if(socket.equals(socketClient))
		{
			connectTime = 0;
			// When not running, the service stops; when running but not connected, it reports
			// DISCONNECTED and stops; otherwise it waits about ten seconds and reconnects.
			if(!PttState.INSTANCE.running)
			{
				eventBus.post(new Ticket(PttEventType.STOPPED));
				cleanup();
				stopSelf();
			} else
			if(PttState.INSTANCE.running && !connected)
			{
				eventBus.post(new Ticket(PttEventType.DISCONNECTED));
				cleanup();
				stopSelf();
			} else
			if(PttState.INSTANCE.running)
			{
				// The two 5-second sleeps block the calling thread for roughly ten seconds before
				// reconnecting.
				eventBus.post(new Ticket(PttEventType.RECONNECTING));
				try
				{
					Thread.sleep(5000L);
				}
				catch(InterruptedException interruptedexception) { }
				try
				{
					Thread.sleep(5000L);
				}
				catch(InterruptedException interruptedexception1) { }
				cleanup();
				connect();
			}
			// PttState.connected is cleared in every branch for the current socket.
			PttState.INSTANCE.connected = false;
		}
	}

	public final boolean startTalking(final String channel)
	{
		boolean started = false;
		// While an earlier start is pending or active, this returns false without sending
		// anything.
		if(PttState.INSTANCE.tryTalking)
			return false;
		try
		{
			// The message carries a timestamp in epoch seconds along with the target channel.
			VoiceMessage vocal = new VoiceMessage((int)(System.currentTimeMillis() / 1000L), channel);
			vocal.setStart(true);
			String vocalMex = gson.toJson(vocal, VoiceMessage.class);
			// The flag is set before the send so a concurrent call is refused, and it is reset if
			// the send throws.
			PttState.INSTANCE.tryTalking = true;
			socketClient.send(vocalMex);
			return true;
		}
		catch(Exception e)
		{
			PttState.INSTANCE.tryTalking = false;
			e.printStackTrace();
		}
		return started;
	}

	public final boolean stopTalking(final String channel)
	{
		boolean stopped;
		try
		{
			stopped = false;
			VoiceMessage vocal = new VoiceMessage((int)(System.currentTimeMillis() / 1000L), channel);
			vocal.setStart(false);
			// The flag is cleared before sending, so a new start is allowed even if this send
			// fails.
			PttState.INSTANCE.tryTalking = false;
			socketClient.send(gson.toJson(vocal, VoiceMessage.class));
			audioPlayer.stop();
			if(wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
			stopped = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A failure in sending, stopping the player or releasing the wake lock makes the
			// method return false.
			return false;
		}
		return stopped;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this raises that thread's scheduling priority.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		final Context context = getApplicationContext();
		final AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		aManager.setParameters("noise_suppression=auto;");
		localDatabase = new ClientDao(context);
		PreferenceStore.INSTANCE.init(context);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		final Intent notificationIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 9 before
		// making a new one.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 9, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_ptt);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentIntent(pendingIntent);
		this.builder = builder;
		final Notification notification = this.builder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(NOTIFICATION_ID, notification);
		// The instance is published and marked running before connecting, so disconnect callbacks
		// see running as true.
		PttState.INSTANCE.service = this;
		PttState.INSTANCE.running = true;
		PttState.INSTANCE.connected = false;
		connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// running is cleared before the socket closes, so any disconnect reported afterwards takes
		// the STOPPED branch instead of reconnecting.
		PttState.INSTANCE.running = false;
		PttState.INSTANCE.service = null;
		try {
			socketClient.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		localDatabase.helper.close();
		eventBus.post(new Ticket(PttEventType.STOPPED));
	}

}
