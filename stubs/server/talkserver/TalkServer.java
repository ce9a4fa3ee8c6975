/*
 * Stand-in for the Talk server: REST over HTTPS and the /messages WebSocket on one TLS port, and a
 * UDP port that relays audio frames between the connected clients. Its users, groups and profile
 * come from talk-data.json beside this file. What it receives it prints, one line each.
 *
 * java -cp target/classes:<gson, nanohttpd and nanohttpd-websocket jars>
 *      -Djavax.net.ssl.keyStore=target/talk.p12 -Djavax.net.ssl.keyStorePassword=changeit
 *      talkserver.TalkServer [port, default AppConstants.DEFAULT_PORT] [data file, default stubs/server/talk-data.json]
 *
 * The keystore is PKCS12; the UDP port has the same number as the TLS port. Once both listen it
 * prints "READY <port> <udpPort>".
 */
package talkserver;

import com.dalvilia.apps.talk.messages.PTTControl;
import com.dalvilia.apps.talk.messages.VoiceMessage;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;

public final class TalkServer extends NanoWSD implements Runnable {

    private final JsonObject data;
    private final String entity;
    private final Gson gson = new Gson();
    private final DatagramSocket udp;
    // All state below is guarded by this server's lock
    private final Map<String, Session> sockets = new HashMap<String, Session>();
    private final Map<String, InetSocketAddress> endpoints = new HashMap<String, InetSocketAddress>();
    /** Users that asked for the configuration and whose UDP endpoint is not known yet, oldest first. */
    private final List<String> pending = new ArrayList<String>();
    /** Floor key to the user holding it. */
    private final Map<String, String> floors = new HashMap<String, String>();
    /** User holding a floor to the channel it talks on. */
    private final Map<String, String> talking = new HashMap<String, String>();
    /** Talkers whose audio came from their known endpoint during this turn. */
    private final Set<String> heard = new HashSet<String>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : AppConstants.DEFAULT_PORT;
        String file = args.length > 1 ? args[1] : "stubs/server/talk-data.json";
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);

        TalkServer server = new TalkServer(port, data);
        server.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keys), null);
        // No read timeout: the sockets stay open between the clients' pings
        server.start(0, false);
        new Thread(server, "udp-relay").start();
        log("READY " + server.getListeningPort() + " " + server.udp.getLocalPort());
    }

    private TalkServer(int port, JsonObject data) throws IOException {
        super(port);
        this.data = data;
        this.entity = data.getAsJsonObject("entity").get("name").getAsString();
        this.udp = new DatagramSocket(port);
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** The username on the wire: user@entity. */
    private String id(JsonObject user) {
        return user.get("username").getAsString() + "@" + entity;
    }

    /** The user whose Basic credentials (user@entity:password) the request carries, or null. */
    private JsonObject authorized(IHTTPSession session) {
        String header = session.getHeaders().get("authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (credentials.equals(id(user) + ":" + user.get("password").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private JsonObject client(JsonObject user) {
        JsonObject client = new JsonObject();
        client.addProperty("username", id(user));
        client.addProperty("name", user.get("name").getAsString());
        synchronized (this) {
            client.addProperty("online", sockets.containsKey(id(user)));
        }
        // Base64 text of the picture, as ClientDeserializer reads it
        if (user.has("photo")) {
            client.add("photo", user.get("photo"));
        }
        return client;
    }

    private JsonObject group(JsonObject group) {
        JsonObject copy = group.deepCopy();
        copy.remove("members");
        return copy;
    }

    private static Response json(Response.Status status, String body) {
        return newFixedLengthResponse(status, "application/json", body);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session)) {
            if (authorized(session) == null) {
                return json(Response.Status.UNAUTHORIZED, "{}");
            }
            if (!"/messages".equals(session.getUri())) {
                return json(Response.Status.NOT_FOUND, "{}");
            }
        }
        return super.serve(session);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        // A POST's body is read whatever the answer, so that the next request on the connection
        // starts clean
        Map<String, String> files = new HashMap<String, String>();
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
        } catch (Exception e) {
            return json(Response.Status.BAD_REQUEST, "{}");
        }
        JsonObject me = authorized(session);
        if (me == null) {
            return json(Response.Status.UNAUTHORIZED, "{}");
        }
        // "/clients/bob@acme" gives "clients" and "bob@acme"
        String[] parts = session.getUri().split("/", 3);
        String base = parts.length > 1 ? parts[1] : "";
        String arg = parts.length > 2 ? parts[2] : null;
        try {
            if (session.getMethod() == Method.POST
                    && (base.equals("message") || base.equals("location") || base.equals("sos"))) {
                // The body, if any, is a JSON object
                String body = files.get("postData") == null ? "" : files.get("postData");
                JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
                log((base.toUpperCase() + " " + id(me) + " " + body).trim());
                return json(Response.Status.OK, "{}");
            }
            if (session.getMethod() != Method.GET) {
                return json(Response.Status.NOT_FOUND, "{}");
            }
            if (base.equals("register") && arg != null) {
                log("REGISTER " + id(me) + " " + arg);
                JsonObject profile = data.getAsJsonObject("profile").deepCopy();
                profile.add("entityDescription", data.getAsJsonObject("entity").get("description"));
                JsonObject register = new JsonObject();
                register.add("client", client(me));
                register.add("profile", profile);
                return json(Response.Status.OK, register.toString());
            }
            if (base.equals("man_down") && arg != null) {
                log("MAN_DOWN " + id(me) + " " + arg);
                return json(Response.Status.OK, "{}");
            }
            boolean clients = base.equals("clients");
            if (clients || base.equals("groups")) {
                JsonArray all = new JsonArray();
                for (JsonElement element : data.getAsJsonArray(clients ? "users" : "groups")) {
                    JsonObject item = clients ? client(element.getAsJsonObject()) : group(element.getAsJsonObject());
                    if (item.get(clients ? "username" : "id").getAsString().equals(arg)) {
                        return json(Response.Status.OK, item.toString());
                    }
                    all.add(item);
                }
                if (arg == null) {
                    return json(Response.Status.OK, all.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return json(Response.Status.INTERNAL_ERROR, "{}");
        }
        return json(Response.Status.NOT_FOUND, "{}");
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        return new Session(session, id(authorized(session)));
    }

    /** One user's /messages socket. */
    private final class Session extends WebSocket {
        final String user;
        final InetAddress address;

        Session(IHTTPSession session, String user) {
            super(session);
            this.user = user;
            InetAddress address = null;
            try {
                address = InetAddress.getByName(session.getRemoteIpAddress());
            } catch (IOException e) {
            }
            this.address = address;
        }

        @Override
        protected void onOpen() {
            opened(this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            closed(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            received(this, frame.getTextPayload());
        }

        @Override
        protected void onPong(WebSocketFrame frame) {
        }

        @Override
        protected void onException(IOException e) {
        }
    }

    /** Sends the user, when connected, a JSON object of the given keys and values in order. */
    private void send(String user, Object... keysAndValues) {
        Session session = sockets.get(user);
        if (session == null) {
            return;
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        try {
            session.send(gson.toJson(message));
        } catch (IOException e) {
            log("SEND FAILED " + user + " " + e.getMessage());
        }
    }

    private void sendStatus(String user, boolean online) {
        for (String other : sockets.keySet()) {
            if (!other.equals(user)) {
                send(other, "username", user, "online", online);
            }
        }
    }

    private synchronized void opened(Session session) {
        sockets.put(session.user, session);
        log("CONNECTED " + session.user);
        sendStatus(session.user, true);
    }

    private synchronized void closed(Session session) {
        if (sockets.get(session.user) != session) {
            return;
        }
        log("DISCONNECTED " + session.user);
        sockets.remove(session.user);
        if (talking.containsKey(session.user)) {
            endTurn(session.user);
        }
        endpoints.remove(session.user);
        pending.remove(session.user);
        sendStatus(session.user, false);
    }

    private synchronized void received(Session session, String text) {
        log("SOCKET " + session.user + " " + text);
        String user = session.user;
        if (text.contains("get_config")) {
            // The client opens a new UDP socket for each configuration
            endpoints.remove(user);
            pending.remove(user);
            pending.add(user);
            List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
            for (JsonElement element : data.getAsJsonArray("users")) {
                Map<String, Object> status = new LinkedHashMap<String, Object>();
                status.put("username", id(element.getAsJsonObject()));
                status.put("online", sockets.containsKey(id(element.getAsJsonObject())));
                statuses.add(status);
            }
            send(user, "port", udp.getLocalPort(), "userStatus", statuses);
        } else if (text.contains(VoiceMessage.IDENTIFIER)) {
            VoiceMessage voice = gson.fromJson(text, VoiceMessage.class);
            if (voice.isStart() && voice.getGroup() == null) {
                return;
            }
            if (!voice.isStart()) {
                if (talking.containsKey(user)) {
                    endTurn(user);
                }
                send(user, "status", 0);
                return;
            }
            String holder = floors.get(floorKey(user, voice.getGroup()));
            List<String> others = members(voice.getGroup(), user);
            others.remove(user);
            others.retainAll(sockets.keySet());
            if (holder != null && !holder.equals(user)) {
                send(user, "status", PTTControl.STATUS.NOK);
            } else if (others.isEmpty()) {
                send(user, "status", PTTControl.STATUS.EMPTY_GROUP);
            } else {
                if (talking.containsKey(user)) {
                    endTurn(user);
                }
                floors.put(floorKey(user, voice.getGroup()), user);
                talking.put(user, voice.getGroup());
                for (String other : others) {
                    sendVoice(other, user, voice.getGroup(), true);
                }
                send(user, "status", 1);
            }
        }
    }

    /** Releases the user's floor and tells every connected member of its channel. */
    private void endTurn(String user) {
        String channel = talking.remove(user);
        floors.remove(floorKey(user, channel));
        heard.remove(user);
        for (String member : members(channel, user)) {
            sendVoice(member, user, channel, false);
        }
    }

    private void sendVoice(String to, String sender, String channel, boolean start) {
        String name = sender;
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (id(element.getAsJsonObject()).equals(sender)) {
                name = element.getAsJsonObject().get("name").getAsString();
            }
        }
        send(to, "timestamp", (int) (System.currentTimeMillis() / 1000L), "group", channel, "sender", sender,
                "senderName", name, "start", start, "sendingAudio", true);
    }

    /** A personal call (the channel is a username) shares one floor for both directions. */
    private static String floorKey(String user, String channel) {
        if (!channel.contains("@")) {
            return channel;
        }
        return user.compareTo(channel) < 0 ? user + " " + channel : channel + " " + user;
    }

    /** The usernames of a group channel, or both parties of a personal one. */
    private List<String> members(String channel, String user) {
        List<String> members = new ArrayList<String>();
        if (channel.contains("@")) {
            members.add(user);
            members.add(channel);
            return members;
        }
        for (JsonElement element : data.getAsJsonArray("groups")) {
            JsonObject group = element.getAsJsonObject();
            if (group.get("id").getAsString().equals(channel)) {
                for (JsonElement member : group.getAsJsonArray("members")) {
                    members.add(member.getAsString() + "@" + entity);
                }
            }
        }
        return members;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                relay(packet);
            } catch (IOException e) {
                log("UDP FAILED " + e.getMessage());
                return;
            }
        }
    }

    /**
     * Learns who sent the datagram and passes audio on to the other members of the channel its
     * sender talks on. Clients of one host differ only by port: a keep-alive binds the endpoint to
     * the oldest user of that host still waiting for one, and audio from an endpoint whose user is
     * not talking moves it to a talker of that host not heard yet (the two swap endpoints).
     */
    private synchronized void relay(DatagramPacket packet) throws IOException {
        InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
        boolean audio = packet.getLength() > 2;
        String user = null;
        for (Map.Entry<String, InetSocketAddress> entry : endpoints.entrySet()) {
            if (entry.getValue().equals(from)) {
                user = entry.getKey();
            }
        }
        if (audio && (user == null || !talking.containsKey(user))) {
            for (String talker : talking.keySet()) {
                if (!heard.contains(talker) && from.getAddress().equals(sockets.get(talker).address)) {
                    InetSocketAddress old = endpoints.put(talker, from);
                    pending.remove(talker);
                    if (user != null && old != null) {
                        endpoints.put(user, old);
                    } else if (user != null) {
                        endpoints.remove(user);
                        pending.add(user);
                    }
                    log("ENDPOINT " + talker + " " + from);
                    return;
                }
            }
        }
        if (user == null) {
            for (String waiting : pending) {
                if (from.getAddress().equals(sockets.get(waiting).address)) {
                    user = waiting;
                    endpoints.put(user, from);
                    pending.remove(user);
                    log("ENDPOINT " + user + " " + from);
                    break;
                }
            }
        }
        if (user == null || !audio || !talking.containsKey(user)) {
            return;
        }
        if (heard.add(user)) {
            log("AUDIO " + user + " " + talking.get(user));
        }
        for (String member : members(talking.get(user), user)) {
            InetSocketAddress to = endpoints.get(member);
            if (!member.equals(user) && to != null) {
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), to));
            }
        }
    }
}
