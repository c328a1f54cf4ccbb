/*
 * A small working replacement of VatraMC's web portal, which can't be had here: the seven
 * /api/plugin/ endpoints that the plug-in calls, over HTTP on 127.0.0.1, with one printed line per
 * request and 401 for a wrong pluginToken. Its state (accounts, one-time link codes, the achievement
 * catalogue, queued notifications, the online list) is kept in a JSON file.
 *
 * Start: java -cp vatramc-stubs-1.0-server.jar standin.Portal <port> <token> [state.json]
 * Console lines: code | account <nick> [minutes] [streak] | msg <from> <to> <text> | show
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Portal {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Account {
        public String nick;
        /** False for an account made on the site and not yet seen in game: its next join links it. */
        public boolean linked;
        public int minutes;
        public int streak;
        public String lastJoin;
        public Set<String> achievements = new LinkedHashSet<>();
    }

    public static class State {
        public Map<String, Account> accounts = new LinkedHashMap<>();
        public List<String> codes = new ArrayList<>();
        public Map<String, JsonObject> catalogue = new LinkedHashMap<>();
        public List<JsonObject> notifications = new ArrayList<>();
        public List<String> online = new ArrayList<>();
    }

    private final String token;
    private final Path file;
    private final HttpServer http;
    private State state = new State();

    public Portal(int port, String token, Path file) throws IOException {
        this.token = token;
        this.file = file;
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                state = GSON.fromJson(r, State.class);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/plugin/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Portal portal = new Portal(Integer.parseInt(args[0]), args[1], Path.of(args.length > 2 ? args[2] : "portal-state.json"));
        portal.start();
        System.out.println("Portal on http://127.0.0.1:" + portal.getPort() + " (state in " + portal.file + ")");
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        while (in.hasNextLine()) System.out.println(portal.command(in.nextLine()));
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int getPort() { return http.getAddress().getPort(); }
    public synchronized State getState() { return state; }

    public synchronized Account account(String nick) {
        return state.accounts.get(nick.toLowerCase());
    }

    /** Runs one console line and returns what it prints. */
    public synchronized String command(String line) {
        String[] a = line.trim().split(" +", 4);
        try {
            switch (a[0]) {
                case "code" -> {
                    StringBuilder code = new StringBuilder();
                    for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
                    state.codes.add(code.toString());
                    save();
                    return code.toString();
                }
                case "account" -> {
                    Account acc = new Account();
                    acc.nick = a[1];
                    acc.minutes = a.length > 2 ? Integer.parseInt(a[2]) : 0;
                    acc.streak = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                    acc.lastJoin = acc.streak > 0 ? LocalDate.now().minusDays(1).toString() : null;
                    state.accounts.put(a[1].toLowerCase(), acc);
                    save();
                    return "Account " + a[1] + ": " + acc.minutes + " min, streak " + acc.streak + ", linked at the next join";
                }
                case "msg" -> {
                    JsonObject n = new JsonObject();
                    n.addProperty("playerName", a[2]);
                    n.addProperty("senderName", a[1]);
                    n.addProperty("preview", a[3]);
                    state.notifications.add(n);
                    save();
                    return "Queued for " + a[2];
                }
                case "show" -> {
                    return GSON.toJson(state);
                }
                default -> {
                    return "Commands: code | account <nick> [minutes] [streak] | msg <from> <to> <text> | show";
                }
            }
        } catch (RuntimeException e) {
            return "Cannot run '" + line + "': " + e;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/api/plugin/".length());
        int code;
        JsonObject reply = new JsonObject();
        String who = "";
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = JsonParser.parseReader(r).getAsJsonObject();
            who = body.has("playerName") ? body.get("playerName").getAsString() : "";
            if (!body.has("pluginToken") || !token.equals(body.get("pluginToken").getAsString())) code = 401;
            else synchronized (this) {
                code = answer(endpoint, body, reply);
                save();
            }
        } catch (RuntimeException e) {
            code = 400;
        }
        System.out.println("[portal] POST /api/plugin/" + endpoint + (who.isEmpty() ? "" : " " + who) + " -> " + code + " " + reply);
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private int answer(String endpoint, JsonObject body, JsonObject reply) {
        Account acc = body.has("playerName") ? account(body.get("playerName").getAsString()) : null;
        switch (endpoint) {
            case "join" -> {
                reply.addProperty("registered", acc != null);
                if (acc == null) return 200;
                boolean autoLinked = !acc.linked;
                acc.linked = true;
                LocalDate today = LocalDate.now();
                if (acc.lastJoin == null || !today.toString().equals(acc.lastJoin)) {
                    acc.streak = today.minusDays(1).toString().equals(acc.lastJoin) ? acc.streak + 1 : 1;
                    acc.lastJoin = today.toString();
                }
                reply.addProperty("playtimeMinutes", acc.minutes);
                reply.addProperty("streak", acc.streak);
                reply.addProperty("isAutoLinked", autoLinked);
                reply.addProperty("message", autoLinked ? "Акаунт " + acc.nick + " автоматично прив'язано до сайту!"
                        : "З поверненням, " + acc.nick + "! Стрік: " + acc.streak + " дн.");
            }
            case "verify" -> {
                if (!state.codes.remove(body.get("code").getAsString())) return 404;
                String nick = body.get("playerName").getAsString();
                if (acc == null) {
                    acc = new Account();
                    acc.nick = nick;
                    state.accounts.put(nick.toLowerCase(), acc);
                }
                acc.linked = true;
                reply.addProperty("success", true);
            }
            case "achievement" -> {
                if (acc == null || !acc.linked) return 404;
                reply.addProperty("unlocked", acc.achievements.add(body.get("achievementName").getAsString()));
            }
            case "sync" -> {
                for (JsonElement e : body.getAsJsonArray("achievements")) {
                    JsonObject item = e.getAsJsonObject();
                    state.catalogue.put(item.get("name").getAsString(), item);
                }
                if (body.has("deletedAchievements")) {
                    for (JsonElement e : body.getAsJsonArray("deletedAchievements")) state.catalogue.remove(e.getAsString());
                }
                reply.addProperty("success", true);
            }
            case "notifications" -> {
                JsonArray list = new JsonArray();
                state.notifications.forEach(list::add);
                state.notifications.clear();
                reply.add("notifications", list);
            }
            case "playtime" -> {
                for (JsonElement e : body.getAsJsonArray("players")) {
                    Account p = account(e.getAsJsonObject().get("playerName").getAsString());
                    if (p != null && p.linked) p.minutes += e.getAsJsonObject().get("addedMinutes").getAsInt();
                }
                if (body.has("broadcastOnline") && body.get("broadcastOnline").getAsBoolean()) {
                    state.online.clear();
                    body.getAsJsonArray("onlineList").forEach(e -> state.online.add(e.getAsString()));
                }
            }
            case "quit" -> state.online.removeIf(n -> n.equalsIgnoreCase(body.get("playerName").getAsString()));
            default -> {
                return 404;
            }
        }
        return 200;
    }

    private void save() {
        try {
            Files.writeString(file, GSON.toJson(state), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("[portal] Cannot save " + file + ": " + e);
        }
    }
}
