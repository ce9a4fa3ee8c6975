/*
 * Singleton that holds the authenticated HTTP client and copies the server's view of this user,
 * its contacts and its groups into local storage. connect must run first, since every sync and
 * send method calls through client, which stays null until then and would fail with a
 * NullPointerException. syncAll runs registration, clients and groups in that order; registration
 * must come before syncClients, because syncClients keeps only the row whose id matches the
 * username that registration stores. Each sync replaces a table's rows with what the server
 * returned and clears the avatar cache entries for the affected ids.
 */
package com.dalvilia.apps.talk.storage;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.manddown.ManDownIntervalDao;
import com.dalvilia.apps.talk.manddown.ManDownSmsDestinationDao;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.domain.Group;
import com.dalvilia.apps.talk.domain.ManDownInterval;
import com.dalvilia.apps.talk.domain.ManDownSmsDestination;
import com.dalvilia.apps.talk.domain.utils.ClientDeserializer;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.messages.RegisterMessage;
import com.dalvilia.apps.talk.services.gcm.GcmTokenProvider;
import com.dalvilia.apps.talk.storage.errors.NetworkException;
import com.dalvilia.apps.talk.storage.errors.ServerException;
import com.dalvilia.apps.talk.storage.errors.UnauthorizedException;
import com.dalvilia.apps.talk.storage.net.HttpClient;
import com.dalvilia.apps.talk.storage.net.HttpResponse;
import com.dalvilia.apps.talk.support.Base64Util;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.ui.AvatarCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public final class TalkRepository {
  public HttpClient client;
  /**
   * Created eagerly; the private constructor means this is the only instance.
   */
  public static final TalkRepository instance = new TalkRepository();
  public Gson gson;
  /**
   * The credentials and server from the last connect call, compared on the next call to decide
   * whether the client must be rebuilt.
   */
  private String lastUsername;
  private String lastPassword;
  private String lastServer;

  private TalkRepository() {
    this.client = null;
    // Every Client parsed by this Gson, including clients nested in RegisterMessage or inside
    // lists, goes through ClientDeserializer.
    this.gson = new GsonBuilder().registerTypeAdapter(Client.class, new ClientDeserializer()).create();
    // Empty strings rather than null, so the compareTo calls in connect work before the first
    // connection.
    this.lastUsername = "";
    this.lastPassword = "";
  }

  /**
   * Registers the push token with the server and stores the returned account, profile and man-down
   * settings locally.
   */
  public final void syncRegistration(Context context) throws NetworkException, UnauthorizedException, ServerException, IOException {
    // The token is appended to the path; get throws on any status other than 200, so none of the
    // writes below happen after a failed request.
    String registerMessage = client.get("/register/" + GcmTokenProvider.getGcmToken(context)).body;

    RegisterMessage message = this.gson.fromJson(registerMessage, RegisterMessage.class);
    // Both stores are initialised with the context here, before the writes below use them.
    PreferenceStore.INSTANCE.init(context);
    AvatarCache.instance.init(context);
    PreferenceStore.INSTANCE.putString(ConfigKeys.nameKey, message.getClient().getName());
    PreferenceStore.INSTANCE.setUsername(message.getClient().getUsername());
    PreferenceStore.INSTANCE.putString(ConfigKeys.entityDescriptionKey, message.getProfile().getEntityDescription());
    PreferenceStore.INSTANCE.putBoolean(ConfigKeys.mdEnabledKey, message.getProfile().isManDownEnabled());
    PreferenceStore.INSTANCE.putBoolean(ConfigKeys.pttEnabledKey, message.getProfile().isPttEnabled());
    PreferenceStore.INSTANCE.putBoolean(ConfigKeys.positionEnabledKey, message.getProfile().isPositionEnabled());
    PreferenceStore.INSTANCE.putInt(ConfigKeys.positionDistIntervalKey, message.getProfile().getPositionDistanceInterval());
    PreferenceStore.INSTANCE.putInt(ConfigKeys.positionTimeIntervalKey, message.getProfile().getPositionTimeInterval());
    // The user's own row is deleted, then reinserted, so repeated registrations leave one row per
    // username.
    ClientDao clientDao = new ClientDao(context);
    clientDao.deleteClient(message.getClient().getUsername());
    clientDao.insertClient(message.getClient());
    clientDao.helper.close();
    // Drops the cached avatar and name so they are rebuilt from the new row.
    AvatarCache.instance.removeDrawable(message.getClient().getUsername());
    AvatarCache.instance.removeName(message.getClient().getUsername());
    ManDownIntervalDao manDownIntervalDao = new ManDownIntervalDao(context);
    // Clears every interval row before inserting the server's list, so the table mirrors the
    // latest profile; a null list leaves it empty.
    manDownIntervalDao.db.delete("interval", null, null);
    if (message.getProfile().getManDownIntervals() != null) {
      for (ManDownInterval interval : message.getProfile().getManDownIntervals()) {
        // Null entries in the JSON array are skipped.
        if (interval != null) {
          ContentValues values = new ContentValues();
          values.put("interval", interval.getInterval());
          values.put("description", interval.getDescription());
          manDownIntervalDao.db.insert("interval", null, values);
        }
      }
    }
    manDownIntervalDao.helper.close();
    // Unlike the two lists, a missing SMS text keeps the previously stored value.
    if (message.getProfile().getManDownSmsContent() != null) {
      PreferenceStore.INSTANCE.putString(ConfigKeys.manDownSmsMessageKey, message.getProfile().getManDownSmsContent());
    }
    ManDownSmsDestinationDao manDownSmsDestinationDao = new ManDownSmsDestinationDao(context);
    // Uses the same replace-all pattern as the intervals: a null list leaves no destinations.
    manDownSmsDestinationDao.db.delete("md_sms_destination", null, null);
    if (message.getProfile().getManDownSmsDestinations() != null) {
      for (ManDownSmsDestination destination : message.getProfile().getManDownSmsDestinations()) {
        if (destination != null) {
          ContentValues values = new ContentValues();
          values.put("number", destination.getNumber());
          manDownSmsDestinationDao.db.insert("md_sms_destination", null, values);
        }
      }
    }
    manDownSmsDestinationDao.helper.close();
  }

  /**
   * Replaces every stored contact except the user's own row with the server's client list.
   */
  public final void syncClients(Context context) throws NetworkException, UnauthorizedException, ServerException, FileNotFoundException {
    HttpResponse httpResponse = client.get("/clients");
    Type type = new ClientListType(this).getType();
    List<Client> clients = this.gson.fromJson(httpResponse.body, type);
    ClientDao clientDao = new ClientDao(context);
    // Keeps only the row whose id equals the username stored by syncRegistration; every other row
    // goes before the fresh list is inserted.
    clientDao.db.delete("client", "id <> '" + PreferenceStore.INSTANCE.getUsername() + "'", null);
    // A null parse result leaves only the user's own row.
    if (clients != null) {
      for (Client client : clients) {
        if (client != null) {
          clientDao.insertClient(client);
          AvatarCache.instance.removeDrawable(client.getUsername());
          AvatarCache.instance.removeName(client.getUsername());
        }
      }
    }
    clientDao.helper.close();
  }

  /**
   * Unlike clients, the groups table is wiped entirely, then refilled from the server's list.
   */
  public final void syncGroups(Context context) throws NetworkException, UnauthorizedException, ServerException, FileNotFoundException {
    HttpResponse groupsResponse = client.get("/groups");
    Type type = new GroupListType(this).getType();
    List<Group> groups = this.gson.fromJson(groupsResponse.body, type);
    GroupDao groupDao = new GroupDao(context);
    groupDao.db.delete("groups", null, null);
    if (groups != null) {
      for (Group group : groups) {
        if (group != null) {
          groupDao.insertGroup(group);
          // The avatar cache is keyed by the group id's string form; for example, id 7 becomes
          // "7".
          AvatarCache.instance.removeDrawable(group.getId().toString());
          AvatarCache.instance.removeName(group.getId().toString());
        }
      }
    }
    groupDao.helper.close();
  }

  /**
   * Posts the message as JSON; the response body is ignored, and failures surface only as post's
   * exceptions.
   */
  public final void sendMessage(Message message) throws NetworkException, UnauthorizedException, ServerException, FileNotFoundException {
    this.client.post("/message", this.gson.toJson(message, Message.class));
  }

  /**
   * The time goes in as a path segment; for example, 12345 requests /man_down/12345.
   */
  public final void reportManDown(long time) throws NetworkException, UnauthorizedException, ServerException, FileNotFoundException {
    this.client.get("/man_down/" + time);
  }

  /**
   * Builds a new HttpClient on the first call, or when the username, password or server check
   * fails; otherwise it keeps the current client.
   */
  public final void connect(String username, String password) {
    if (this.client == null || this.lastUsername.compareTo(username) != 0
            || this.lastPassword.compareTo(password) != 0
            || this.lastServer != PreferenceStore.INSTANCE.getServer()) {

      this.lastUsername = username;
      this.lastPassword = password;
      this.lastServer = PreferenceStore.INSTANCE.getServer();

      // Basic authentication value: user "a" and password "b" become "a:b" before Base64 encoding.
      byte[] credentials = (username + ":" + password).getBytes();
      String base64Credentials = Base64Util.encode(credentials);
      // The base URL has no trailing slash, because the paths passed to get and post begin with
      // one.
      this.client = new HttpClient("https://" + PreferenceStore.INSTANCE.getServer() + ":" + AppConstants.DEFAULT_PORT,
              base64Credentials);
    }
  }

  /**
   * The order matters, because syncClients relies on the username stored by syncRegistration; an
   * exception from any step stops the remaining ones.
   */
  public static void syncAll(Context context) throws NetworkException, UnauthorizedException, ServerException, IOException {
    instance.syncRegistration(context);
    instance.syncClients(context);
    instance.syncGroups(context);
  }

}
