/*
 * Handles incoming GCM pushes. onHandleIntent reads which payload key the push carries and routes
 * it. Chat, talk and SOS payloads are parsed from JSON, stored through MessageDao and announced by
 * broadcast and an EventBus TextValue. Control payloads resynchronise registration, clients,
 * groups or everything through the shared TalkRepository, replace local rows and post a Models
 * event. PreferenceStore must be initialised before use, and onCreate connects the repository when
 * an account exists.
 */
package com.dalvilia.apps.talk.services.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.domain.Group;
import com.dalvilia.apps.talk.domain.utils.ControlDeserializer;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.events.TextValue;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.messages.Control;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.receiver.GcmBroadcastReceiver;
import com.dalvilia.apps.talk.receiver.NotificationReceiver;
import com.dalvilia.apps.talk.receiver.SOSReceiver;
import com.dalvilia.apps.talk.services.authentication.AccountHelper;
import com.dalvilia.apps.talk.services.ptt.PTTService;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.storage.errors.UnauthorizedException;
import com.dalvilia.apps.talk.ui.AvatarCache;

import java.io.FileNotFoundException;

import de.greenrobot.event.EventBus;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Handle a chat message coming from the server
     *
     * @param msg the message to handle
     */
    private void handleChatMessage(String msg) {
        try {
            Intent broadcastIntent = null;
            // If parsing fails, chatMsg is null and the next getMsgSrc call throws. The outer
            // catch swallows that, so nothing is broadcast or posted.
            Message chatMsg = parseAndSaveMessage(msg);

            broadcastIntent = new Intent(NotificationReceiver.ACTION);
            broadcastIntent.putExtra(AppConstants.INTENT_SRC_KEY, chatMsg.getMsgSrc());

            if (chatMsg.isSignal()) {
                broadcastIntent.putExtra(AppConstants.INTENT_TYPE_KEY, AppConstants.SIGNAL_MESSAGE_TYPE);

                // Reads the raw "signal_turn_ptt_on" preference, which defaults to false. When it
                // is set, a signal message both starts PTTService and switches position tracking
                // on.
                if (PreferenceStore.INSTANCE.preferences.getBoolean("signal_turn_ptt_on", false)) {
                    getApplicationContext().startService(new Intent(getApplicationContext(), PTTService.class));
                    PreferenceStore.INSTANCE.setPositionEnabled(true);
                }
            } else {
                broadcastIntent.putExtra(AppConstants.INTENT_TYPE_KEY, AppConstants.REGULAR_MESSAGE_TYPE);
            }

            // Talk messages are stored and posted on the bus but get no notification broadcast.
            // Ordered delivery lets receivers run in priority order and abort the broadcast.
            if (!chatMsg.isTalk()) {
                sendOrderedBroadcast(broadcastIntent, null);
            }
            // The event carries the conversation key, that is, the destination after
            // parseAndSaveMessage rewrote it.
            EventBus.getDefault().post(new TextValue(chatMsg.getMsgDst()));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Message parseAndSaveMessage(String msg) {
        Gson gson = new Gson();
        MessageDao msgDao = new MessageDao(getBaseContext());
        Message chatMsg = null;
        try {
            chatMsg = gson.fromJson(msg, Message.class);

            // Messages are stored under the peer's name. A message from "bob" to the current user
            // gets dst "bob", and one whose source is SOS_TYPE gets dst SOS_TYPE. Any other dst,
            // for example one addressed elsewhere, is kept as received.
            if (PreferenceStore.INSTANCE.getUsername().equals(chatMsg.getMsgDst()))
                chatMsg.setMsgDst(chatMsg.getMsgSrc());
            else if (chatMsg.getMsgSrc().equals(AppConstants.SOS_TYPE))
                chatMsg.setMsgDst(AppConstants.SOS_TYPE);

            // A missing body is stored as an empty string rather than null.
            if (chatMsg.getMsgContent() == null)
                chatMsg.setMsgContent("");

            msgDao.insertMessage(chatMsg);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The DAO's helper is closed whether the insert succeeded or threw.
            msgDao.helper.close();
        }
        // Returns null when fromJson failed. If a later step threw, it can return a parsed message
        // that was never inserted.
        return chatMsg;
    }

    /**
     * Control JSON goes through the custom ControlDeserializer registered for Control, not Gson's
     * default reflection mapping.
     */
    private static Control parseControl(String controlMsg) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Control.class,
                new ControlDeserializer());
        Gson gson = gsonBuilder.create();
        Control control = gson.fromJson(controlMsg, Control.class);
        return control;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled. The repository is
        // connected only when a stored account exists.
        PreferenceStore.INSTANCE.init(getApplicationContext());
        if (AccountHelper.hasAccount(getBaseContext())) {
            TalkRepository.instance.connect(AccountHelper.getAccount(getBaseContext()).name,
                    AccountHelper.getAccountPassword(getBaseContext()));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        PreferenceStore.INSTANCE.init(getBaseContext());

        // Only RECEIVE intents get a type: the "message_type" extra, or "gcm" when that extra is
        // absent, which equals MESSAGE_TYPE_MESSAGE. Any other action gives null, so no branch
        // below matches.
        String messageType = "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) ?
                intent.getStringExtra("message_type") == null ? "gcm" : intent.getStringExtra("message_type") : null;
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Payload keys are checked in a fixed order and only the first one present is
                // handled. A push carrying both a text key and an SOS key is treated as text only.
                if (extras.getString(AppConstants.TEXT_MESSAGE_TYPE) != null) {
                    handleChatMessage(extras.getString(AppConstants.TEXT_MESSAGE_TYPE));
                } else if (extras.getString(AppConstants.SOS_MESSAGE_TYPE) != null) {
                    Message chatMsg = null;
                    String msg = extras.getString(AppConstants.SOS_MESSAGE_TYPE);
                    try {
                        chatMsg = parseAndSaveMessage(msg);
                        // SOS alerts use a plain unordered broadcast to SOSReceiver that carries
                        // both the sender and the message text.
                        Intent broadcastIntent = new Intent(SOSReceiver.ACTION);
                        broadcastIntent.putExtra(AppConstants.INTENT_SRC_KEY, chatMsg.getMsgSrc());
                        broadcastIntent.putExtra(AppConstants.INTENT_SOURCE_TEXT_KEY, chatMsg.getMsgContent());

                        sendBroadcast(broadcastIntent);
                        EventBus.getDefault().post(new TextValue(chatMsg.getMsgDst()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (extras.getString(AppConstants.TALK_MESSAGE_TYPE) != null) {
                    handleChatMessage(extras.getString(AppConstants.TALK_MESSAGE_TYPE));
                } else if (extras.getString(AppConstants.CONFIG_CONTROL_TYPE) != null) {
                    try {
                        try {
                            // On UnauthorizedException the stored username is cleared. A Models
                            // event is posted in both outcomes so listeners reload.
                            TalkRepository.instance.syncRegistration(getBaseContext());
                            EventBus.getDefault().post(new Models());
                        } catch (UnauthorizedException ex) {
                            PreferenceStore.INSTANCE.init(getBaseContext());
                            PreferenceStore.INSTANCE.setUsername("");
                            EventBus.getDefault().post(new Models());

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (extras.getString(AppConstants.USER_CONTROL_TYPE) != null) {
                    Control control = null;
                    String controlMsg = extras.getString(AppConstants.USER_CONTROL_TYPE);
                    try {
                        control = parseControl(controlMsg);

                        // Username "-1" asks for a full client resync. Any other name refreshes
                        // just that client from "/clients/<name>".
                        if (control.getUsername().equals("-1"))
                            TalkRepository.instance.syncClients(getApplicationContext());
                        else {

                            // Fetch the client from the server and replace the local copy
                            TalkRepository repository = TalkRepository.instance;
                            Context applicationContext = getApplicationContext();
                            String username = control.getUsername();
                            Client client = repository.gson.fromJson(
                                    repository.client.get("/clients/" + username).body, Client.class);
                            ClientDao dao = new ClientDao(applicationContext);
                            // Delete then insert replaces the row. Closing the helper comes only
                            // after both have succeeded, so a thrown error skips it.
                            dao.deleteClient(username);
                            dao.insertClient(client);
                            dao.helper.close();
                            // Dropping the cached avatar and requesting it again makes the cache
                            // fetch a fresh copy for the changed client.
                            AvatarCache.instance.removeDrawable(client.getUsername());
                            AvatarCache.instance.getDrawable(client.getUsername());

                        }

                        EventBus.getDefault().post(new Models());
                    } catch (FileNotFoundException ex) {
                        try {
                            if (control != null) {
                                ClientDao dao = new ClientDao(getApplicationContext());
                                dao.deleteClient(control.getUsername());
                                dao.helper.close();
                            }
                            EventBus.getDefault().post(new Models());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (extras.getString(AppConstants.GROUP_CONTROL_TYPE) != null) {
                    Control control = null;
                    String controlMsg = extras.getString(AppConstants.GROUP_CONTROL_TYPE);
                    try {
                        control = parseControl(controlMsg);

                        // Group id -1 triggers a full group resync. Any other id refreshes that
                        // single group from "/groups/<id>".
                        if (control.getGroupId().intValue() == -1) {
                            TalkRepository.instance.syncGroups(getApplicationContext());
                        } else {
                            // Fetch the group from the server and replace the local copy
                            TalkRepository repository = TalkRepository.instance;
                            Context applicationContext = getApplicationContext();
                            int groupId = control.getGroupId();
                            Group group = repository.gson.fromJson(
                                    repository.client.get("/groups/" + groupId).body, Group.class);
                            GroupDao dao = new GroupDao(applicationContext);
                            dao.deleteGroup(groupId);
                            dao.insertGroup(group);
                            dao.helper.close();
                            // Avatars of groups are cached under the group id's string form, for
                            // example "42".
                            AvatarCache.instance.removeDrawable(group.getId().toString());
                            AvatarCache.instance.getDrawable(group.getId().toString());
                        }

                        EventBus.getDefault().post(new Models());
                    } catch (FileNotFoundException ex) {
                        try {
                            if (control != null) {
                                GroupDao dao = new GroupDao(getApplicationContext());
                                // Mirrors the client case: a missing group on the server removes
                                // the local group row.
                                dao.deleteGroup(control.getGroupId().intValue());
                                dao.helper.close();
                            }
                            EventBus.getDefault().post(new Models());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (extras.getString(AppConstants.RESET_CONTROL_TYPE) != null) {

                    try {
                        // A reset payload resynchronises all data through TalkRepository.syncAll,
                        // then posts Models.
                        TalkRepository.syncAll(getApplicationContext());
                        EventBus.getDefault().post(new Models());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
