// Stand-in for Discord (REST API v10 on discord.com and the gateway on gateway.discord.gg), and for
// the two other HTTPS sites the plugin reaches: its update file on updates.example and bStats'
// data endpoint on bstats.org. Serves on loopback port 443 (see stubs/hosts and stubs/discord.p12).
package stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String REST = "127.0.0.1", GATEWAY = "127.0.0.2", API = "/api/v10/";
    static final String[] ACTIVITY = {"PLAYING", "STREAMING", "LISTENING", "WATCHING", "CUSTOM_STATUS", "COMPETING"};
    // VIEW_CHANNEL, SEND_MESSAGES, EMBED_LINKS, ATTACH_FILES, READ_MESSAGE_HISTORY, USE_APPLICATION_COMMANDS
    static final long EVERYONE = 1L << 10 | 1L << 11 | 1L << 14 | 1L << 15 | 1L << 16 | 1L << 31;
    static final long MANAGE_ROLES = 1L << 28;

    /** Every line printed, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    final String token, appId, botName, guildId, guildName, channelId, channelName, banRole, muteRole, botRole;
    final String joined = Instant.now().toString();
    final Map<String, String> members = new LinkedHashMap<>(); // id -> name, the first one is the moderator
    final Map<String, Set<String>> roles = new ConcurrentHashMap<>(); // member id -> role ids
    final Map<String, JsonNode> commands = new ConcurrentSkipListMap<>(); // registered slash commands by name
    final Map<String, Pending> pending = new ConcurrentHashMap<>(); // by interaction token
    final AtomicLong counter = new AtomicLong();
    volatile String latestVersion;
    HttpsServer http;
    Gateway gateway;
    ServerSocket tls; // the gateway's TLS side on 127.0.0.2:443

    DiscordStandIn(Properties s) {
        token = s.getProperty("token");
        appId = s.getProperty("application-id");
        botName = s.getProperty("bot-name", "DiscordBans");
        guildId = s.getProperty("guild-id");
        guildName = s.getProperty("guild-name", "Minecraft Server");
        channelId = s.getProperty("channel-id");
        channelName = s.getProperty("channel-name", "bans");
        banRole = s.getProperty("ban-role-id");
        muteRole = s.getProperty("mute-role-id");
        botRole = s.getProperty("bot-role-id");
        latestVersion = s.getProperty("latest-version", "2.36");
        for (String pair : s.getProperty("members", "").split(",")) {
            String[] p = pair.strip().split(":", 2);
            if (p.length == 2) {
                members.put(p[0], p[1]);
                roles.put(p[0], ConcurrentHashMap.newKeySet());
            }
        }
        roles.put(appId, ConcurrentHashMap.newKeySet());
        roles.get(appId).add(botRole);
    }

    /** Reads a settings file such as stubs/discord.properties. */
    public static Properties settings(File file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** Binds REST on 127.0.0.1:443 and the gateway on 127.0.0.2:443; returns once both listen. */
    public static DiscordStandIn start(Properties settings) throws Exception {
        DiscordStandIn d = new DiscordStandIn(settings);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = settings.getProperty("keystore-password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(settings.getProperty("keystore", "stubs/discord.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        d.http = HttpsServer.create(new InetSocketAddress(REST, 443), 0);
        d.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        d.http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        d.http.createContext("/", d::handle);
        d.http.start();
        d.gateway = d.new Gateway();
        d.gateway.start();
        try {
            d.gateway.started.get(10, TimeUnit.SECONDS);
            d.tls = ssl.getServerSocketFactory().createServerSocket();
            d.tls.setReuseAddress(true);
            d.tls.bind(new InetSocketAddress(GATEWAY, 443));
        } catch (Exception e) {
            d.stop();
            throw e;
        }
        Thread.startVirtualThread(d::relay);
        d.say("[Discord] listening: https://discord.com on " + REST + ":443, wss://gateway.discord.gg on "
                + GATEWAY + ":443");
        return d;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            if (tls != null) {
                tls.close();
            }
        } catch (IOException e) {
            // already closed
        }
        try {
            if (gateway != null) {
                gateway.stop(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setLatestVersion(String v) {
        latestVersion = v;
    }

    void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    String snowflake() {
        // The low 22 bits hold only a running counter, whereas Discord splits them into a worker
        // id, a process id and a 12-bit increment.
        long millis = System.currentTimeMillis() - 1420070400000L; // since Discord's epoch
        return String.valueOf(millis << 22 | counter.incrementAndGet() & 0x3FFFFF);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    // ---- JSON of Discord's objects ----

    Map<String, Object> user(String id) {
        String name = id.equals(appId) ? botName : members.get(id);
        return m("id", id, "username", name, "discriminator", "0", "global_name", name, "avatar", null,
                "bot", id.equals(appId), "public_flags", 0);
    }

    Map<String, Object> member(String id) {
        return m("user", user(id), "roles", List.copyOf(roles.get(id)), "joined_at", joined);
    }

    Map<String, Object> role(String id, String name, int position, long permissions) {
        return m("id", id, "name", name, "color", 0, "position", position, "permissions", String.valueOf(permissions));
    }

    Map<String, Object> channel() {
        return m("id", channelId, "type", 0, "guild_id", guildId, "name", channelName, "position", 0,
                "permission_overwrites", List.of());
    }

    Map<String, Object> guild() {
        List<Object> all = new ArrayList<>(List.of(member(appId)));
        members.keySet().forEach(id -> all.add(member(id)));
        return m("id", guildId, "name", guildName, "owner_id", moderator(), "afk_timeout", 300,
                "member_count", all.size(), "features", List.of(),
                "roles", List.of(role(guildId, "@everyone", 0, EVERYONE), role(banRole, "Banned", 1, 0),
                        role(muteRole, "Muted", 2, 0), role(botRole, botName, 3, EVERYONE | MANAGE_ROLES)),
                "channels", List.of(channel()), "members", all, "threads", List.of(),
                "guild_scheduled_events", List.of(), "emojis", List.of(), "voice_states", List.of());
    }

    String moderator() {
        return members.keySet().iterator().next();
    }

    /** One line for a message: its content, then each embed's author, title, fields and colour. */
    static String describe(JsonNode msg) {
        StringBuilder sb = new StringBuilder(msg.path("content").asText(""));
        for (JsonNode e : msg.path("embeds")) {
            List<String> parts = new ArrayList<>();
            if (e.path("author").has("name")) {
                parts.add("author: " + e.path("author").path("name").asText());
            }
            if (e.has("title")) {
                parts.add("title: " + e.path("title").asText());
            }
            if (e.has("description")) {
                parts.add("description: " + e.path("description").asText());
            }
            for (JsonNode f : e.path("fields")) {
                parts.add(f.path("name").asText() + ": " + f.path("value").asText());
            }
            if (e.path("footer").has("text")) {
                parts.add("footer: " + e.path("footer").path("text").asText());
            }
            if (e.has("color")) {
                parts.add(String.format("colour: #%06X", e.path("color").asInt()));
            }
            sb.append(sb.isEmpty() ? "" : " ").append("[embed ").append(String.join("; ", parts)).append(']');
        }
        return sb.toString();
    }

    // ---- HTTPS: Discord REST, the update file, bStats ----

    record Res(int code, Object body) {}

    record Pending(String command, CompletableFuture<String> reply) {}

    static Res error(int code, String message, int discordCode) {
        return new Res(code, m("message", message, "code", discordCode));
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            Res res;
            if (path.equals("/discordbans/version.txt")) {
                say("[updates] version.txt asked, latest " + latestVersion);
                res = new Res(200, latestVersion + "\n");
            } else if (path.equals("/api/v2/data/bukkit") && method.equals("POST")) {
                say("[bStats] report: " + JSON.readTree(body));
                res = new Res(200, m());
            } else if (path.startsWith(API)) {
                res = discord(ex, method, path.substring(API.length()).split("/"), json(ex, body));
            } else {
                res = null;
            }
            if (res == null) {
                say("[Discord] no answer for " + method + " " + ex.getRequestURI());
                res = error(404, "404: Not Found", 0);
            }
            byte[] out = res.body == null ? null : res.body instanceof String s
                    ? s.getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(res.body);
            ex.getResponseHeaders().set("Content-Type", res.body instanceof String ? "text/plain" : "application/json");
            ex.sendResponseHeaders(res.code, out == null ? -1 : out.length);
            if (out != null) {
                ex.getResponseBody().write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The JSON body, also when sent as multipart with a payload_json part. */
    static JsonNode json(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            Matcher mt = Pattern.compile("name=\"payload_json\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(text);
            text = mt.find() ? mt.group(1) : "";
        }
        return text.isBlank() ? JSON.nullNode() : JSON.readTree(text);
    }

    Res discord(HttpExchange ex, String method, String[] p, JsonNode body) {
        String route = method + " " + String.join("/", p);
        boolean callback = p[0].equals("interactions") || p[0].equals("webhooks");
        if (!callback && !("Bot " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            say("[Discord] login refused: wrong token (" + route + ")");
            return error(401, "401: Unauthorized", 0);
        }
        if (route.equals("GET users/@me")) {
            return new Res(200, user(appId));
        }
        if (route.equals("GET gateway") || route.equals("GET gateway/bot")) {
            return new Res(200, m("url", "wss://gateway.discord.gg", "shards", 1, "session_start_limit",
                    m("total", 1000, "remaining", 999, "reset_after", 0, "max_concurrency", 1)));
        }
        // Only the global command list is served. A guild's command route has more path parts,
        // gets no answer and ends as a 404, unlike Discord, which also keeps commands per guild.
        if (p[0].equals("applications") && p.length == 3 && p[2].equals("commands")) {
            if (method.equals("PUT")) {
                commands.clear();
                List<String> names = new ArrayList<>();
                for (JsonNode c : body) {
                    names.add(c.path("name").asText());
                    Map<String, Object> cmd = JSON.convertValue(c, Map.class);
                    cmd.putIfAbsent("type", 1);
                    // Every bulk overwrite gives each command a fresh id, whereas Discord keeps
                    // the id of a command whose name already existed.
                    cmd.putAll(m("id", snowflake(), "application_id", appId, "version", snowflake()));
                    cmd.putIfAbsent("default_member_permissions", null);
                    commands.put(c.path("name").asText(), JSON.valueToTree(cmd));
                }
                say("[Discord] commands registered: " + String.join(", ", names));
            }
            return new Res(200, commands.values());
        }
        // Any body is accepted and echoed, even one with no content and no embeds, which Discord
        // refuses with 400.
        if (route.startsWith("POST channels/") && p.length == 3 && p[2].equals("messages")) {
            if (!p[1].equals(channelId)) {
                return error(404, "Unknown Channel", 10003);
            }
            say("[Discord] message #" + channelName + ": " + describe(body));
            return new Res(200, message(body));
        }
        if (p[0].equals("guilds") && p.length == 6 && p[4].equals("roles")
                && (method.equals("PUT") || method.equals("DELETE"))) {
            if (!p[1].equals(guildId)) {
                return error(404, "Unknown Guild", 10004);
            }
            Set<String> has = roles.get(p[3]);
            if (has == null) {
                return error(404, "Unknown Member", 10007);
            }
            // Only the guild, member and role are checked here. There is no MANAGE_ROLES or
            // role-position check, which Discord enforces with 403 Missing Permissions.
            if (!List.of(banRole, muteRole, botRole).contains(p[5])) {
                return error(404, "Unknown Role", 10011);
            }
            boolean add = method.equals("PUT");
            if (add) {
                has.add(p[5]);
            } else {
                has.remove(p[5]);
            }
            say("[Discord] role " + p[5] + (add ? " added to " : " removed from ") + p[3]);
            return new Res(204, null);
        }
        // The interaction token in the path is not checked, so an unknown or stale token is still
        // answered, where Discord returns 404 Unknown interaction.
        if (p[0].equals("interactions") && p.length == 4 && method.equals("POST")) {
            int type = body.path("type").asInt();
            JsonNode data = body.path("data");
            if (type == 4) {
                reply(p[2], data);
            }
            boolean withResponse = String.valueOf(ex.getRequestURI().getQuery()).contains("with_response=true");
            return !withResponse ? new Res(204, null) : new Res(200, m("interaction",
                    m("id", p[1], "type", 2, "response_message_id", null, "response_message_loading", type == 5,
                            "response_message_ephemeral", (data.path("flags").asInt() & 64) != 0),
                    "resource", m("type", type, "message", message(data))));
        }
        // Any webhook call other than GET or DELETE counts as a reply and gets a message with a
        // new id, edits of the original message included, whereas Discord's edit returns the same
        // message id.
        if (p[0].equals("webhooks") && p.length >= 3 && !method.equals("GET") && !method.equals("DELETE")) {
            reply(p[2], body);
            return new Res(200, message(body));
        }
        return null;
    }

    void reply(String interactionToken, JsonNode data) {
        Pending p = pending.remove(interactionToken);
        String text = describe(data);
        say("[Discord] reply" + (p == null ? "" : " to /" + p.command) + ": " + text);
        if (p != null) {
            p.reply.complete(text.isEmpty() ? null : text);
        }
    }

    /** The created message as Discord answers it: the request echoed with its author, ids and rich embeds. */
    Map<String, Object> message(JsonNode req) {
        List<Object> embeds = new ArrayList<>(), mentions = new ArrayList<>();
        for (JsonNode e : req.path("embeds")) {
            Map<String, Object> embed = JSON.convertValue(e, Map.class);
            embed.put("type", "rich");
            embeds.add(embed);
        }
        String content = req.path("content").asText("");
        members.keySet().stream().filter(id -> content.contains("<@" + id + ">")).forEach(id -> mentions.add(user(id)));
        return m("id", snowflake(), "type", 0, "channel_id", channelId, "author", user(appId), "content", content,
                "timestamp", Instant.now().toString(), "mentions", mentions, "mention_roles", List.of(),
                "attachments", List.of(), "embeds", embeds);
    }

    // ---- slash commands typed by the moderator ----

    /**
     * Sends {@code /name option:value ...} as the moderator and waits up to 10 s for the bot's
     * reply; returns its content (with any embeds as in the log), or null if there was none.
     */
    public String slash(String line) {
        String user = moderator(), text = line.strip().replaceFirst("^/", "");
        String name = text.split("\\s+", 2)[0], rest = text.substring(name.length());
        JsonNode cmd = commands.get(name);
        say("[Discord] " + members.get(user) + ": " + line.strip());
        if (cmd == null) {
            say("[Discord] unknown command /" + name + " (registered: " + String.join(", ", commands.keySet()) + ")");
            return null;
        }
        if (gateway.bot == null) {
            say("[Discord] the bot is not connected");
            return null;
        }
        Map<String, JsonNode> declared = new LinkedHashMap<>();
        cmd.path("options").forEach(o -> declared.put(o.path("name").asText(), o));
        List<int[]> at = new ArrayList<>(); // [start of "name:", start of value]
        Matcher mt = Pattern.compile("(?<=^|\\s)([\\w-]+):").matcher(rest);
        while (mt.find()) {
            if (declared.containsKey(mt.group(1))) {
                at.add(new int[] {mt.start(), mt.end()});
            }
        }
        List<Object> options = new ArrayList<>();
        Set<String> given = new HashSet<>();
        for (int i = 0; i < at.size(); i++) {
            String key = rest.substring(at.get(i)[0], at.get(i)[1] - 1);
            String value = rest.substring(at.get(i)[1], i + 1 < at.size() ? at.get(i + 1)[0] : rest.length()).strip();
            int type = declared.get(key).path("type").asInt(3);
            Object v;
            try {
                v = switch (type) {
                    case 4 -> Long.parseLong(value);
                    case 5 -> Boolean.parseBoolean(value);
                    case 10 -> Double.parseDouble(value);
                    // Options of other types, such as user, role or channel, go out as plain text
                    // with no resolved objects, unlike Discord, which sends ids plus a resolved
                    // map.
                    default -> value;
                };
            } catch (NumberFormatException e) {
                say("[Discord] /" + name + ": " + key + " must be a number");
                return null;
            }
            options.add(m("name", key, "type", type, "value", v));
            given.add(key);
        }
        for (JsonNode o : declared.values()) {
            String key = o.path("name").asText();
            if (o.path("required").asBoolean() && !given.contains(key)) {
                say("[Discord] /" + name + ": missing option " + key);
                return null;
            }
        }
        String id = snowflake(), itoken = "interaction." + UUID.randomUUID();
        CompletableFuture<String> reply = new CompletableFuture<>();
        pending.put(itoken, new Pending(name, reply));
        Map<String, Object> member = member(user);
        // The moderator gets every permission bit but the sign bit, instead of permissions
        // computed from roles and overwrites as Discord does.
        member.put("permissions", String.valueOf(-1L >>> 1));
        gateway.dispatch("INTERACTION_CREATE", m("id", id, "application_id", appId, "type", 2, "token", itoken,
                "version", 1, "data", m("id", cmd.path("id").asText(), "name", name, "type", 1, "options", options),
                "guild_id", guildId, "guild", m("id", guildId, "locale", "en-US", "features", List.of()),
                "channel_id", channelId, "channel", channel(), "member", member, "locale", "en-US",
                "authorizing_integration_owners", m("0", guildId), "context", 0));
        try {
            // Waits up to 10 s for any reply and puts no deadline on the bot, whereas Discord
            // fails an interaction not answered within 3 s.
            return reply.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            pending.remove(itoken);
            say("[Discord] no reply to /" + name);
            return null;
        }
    }

    // ---- gateway ----

    /**
     * Takes each gateway connection through the JDK's TLS and hands it on to the plain WebSocket
     * server. Java-WebSocket's own TLS channel can close its listening socket when a client leaves
     * while the server still reads from it, and then every later login is refused.
     */
    void relay() {
        while (!tls.isClosed()) {
            try {
                Socket client = tls.accept();
                Socket server = new Socket(GATEWAY, gateway.getPort());
                Thread.startVirtualThread(() -> pipe(client, server));
                Thread.startVirtualThread(() -> pipe(server, client));
            } catch (IOException e) {
                // stopped, or this connection failed: the next one is accepted
            }
        }
    }

    /** Copies one direction of a connection; when it ends, both sockets close. */
    static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // a side left
        }
    }

    class Gateway extends WebSocketServer {
        final CompletableFuture<Void> started = new CompletableFuture<>();
        final AtomicLong seq = new AtomicLong();
        volatile WebSocket bot;

        Gateway() {
            super(new InetSocketAddress(GATEWAY, 0)); // plain WebSocket on a free port, behind the TLS relay
        }

        void send(WebSocket ws, Map<String, Object> payload) {
            try {
                ws.send(JSON.writeValueAsString(payload));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void dispatch(String type, Object data) {
            WebSocket ws = bot;
            if (ws != null) {
                send(ws, m("op", 0, "t", type, "s", seq.incrementAndGet(), "d", data));
            }
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake handshake) {
            send(ws, m("op", 10, "d", m("heartbeat_interval", 41250)));
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonNode msg;
            try {
                msg = JSON.readTree(text);
            } catch (IOException e) {
                ws.close(4002, "Decode error");
                return;
            }
            JsonNode d = msg.path("d");
            switch (msg.path("op").asInt()) {
                // Heartbeats are only acknowledged and never timed, unlike Discord, which drops a
                // connection that stops sending them.
                case 1 -> send(ws, m("op", 11));
                case 2 -> {
                    if (!token.equals(d.path("token").asText().replaceFirst("^Bot ", ""))) {
                        say("[Discord] login refused: wrong token at IDENTIFY");
                        ws.close(4004, "Authentication failed.");
                        return;
                    }
                    say("[Discord] bot logged in: " + botName);
                    activity(d.path("presence"));
                    bot = ws;
                    seq.set(0);
                    dispatch("READY", m("v", 10, "user", user(appId), "session_id", UUID.randomUUID().toString(),
                            "guilds", List.of(m("id", guildId, "unavailable", true)), "private_channels", List.of(),
                            "resume_gateway_url", "wss://gateway.discord.gg", "application", m("id", appId, "flags", 0),
                            "shard", List.of(0, 1)));
                    dispatch("GUILD_CREATE", guild());
                }
                case 3 -> activity(d);
                // Discord would resume the session and replay missed events; here every resume is
                // refused with op 9 and d false.
                case 6 -> send(ws, m("op", 9, "d", false)); // no resuming: identify again
                default -> { }
            }
        }

        void activity(JsonNode presence) {
            for (JsonNode a : presence.path("activities")) {
                int type = a.path("type").asInt();
                String kind = type < ACTIVITY.length ? ACTIVITY[type] : String.valueOf(type);
                say("[Discord] activity: " + kind + " " + a.path("name").asText());
            }
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            if (ws == bot) {
                bot = null;
            }
        }

        @Override
        public void onError(WebSocket ws, Exception e) {
            if (ws == null) {
                started.completeExceptionally(e);
            }
        }

        @Override
        public void onStart() {
            started.complete(null);
        }
    }

    /** Console: {@code /command option:value ...} runs a slash command as the moderator; {@code stop} ends. */
    public static void main(String[] args) throws Exception {
        DiscordStandIn d = start(settings(new File(args.length > 0 ? args[0] : "stubs/discord.properties")));
        System.out.println("[Discord] type /<command> <option>:<value> ... to run a slash command as "
                + d.members.get(d.moderator()) + ", or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equals("stop")) {
                d.stop();
                return;
            }
            if (line.strip().startsWith("/")) {
                d.slash(line);
            }
        }
    }
}
