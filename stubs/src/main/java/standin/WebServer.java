/*
 * Stand-in server (not a real game server): the core's web page host on 127.0.0.1, port from
 * -Dstandin.web.port (0 = any free port). Paths are /<module>/<route>?token=<session>; GET
 * /<module>/ answers the module's snapshot and GET /<module>/live the latest pushed payloads.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import Vystorm.vystorm_core.web.WebException;
import Vystorm.vystorm_core.web.WebModule;
import Vystorm.vystorm_core.web.WebRequest;
import Vystorm.vystorm_core.web.WebResponse;
import Vystorm.vystorm_core.web.WebRoute;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

public final class WebServer {
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    private record Registered(Plugin owner, WebModule module) { }

    private final Map<String, Registered> modules = new ConcurrentHashMap<>();
    private final Map<String, UUID> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> live = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> calls = new ConcurrentHashMap<>();
    private HttpServer http;

    public synchronized void register(Plugin owner, WebModule module) {
        modules.put(module.id(), new Registered(owner, module));
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.web.port", 0)), 0);
            http.createContext("/", this::handle);
            http.start();
        } catch (IOException e) {
            throw new IllegalStateException("web server cannot start", e);
        }
    }

    public void unregister(String module) { modules.remove(module); }
    public boolean available() { return http != null; }
    public boolean registered(String module) { return modules.containsKey(module); }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Gives the player a link with a new session token and shows it to them. */
    public String openOrLink(Player player, String module, String subPath) {
        if (http == null || !modules.containsKey(module)) return null;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, player.getUniqueId());
        String path = subPath == null || subPath.isBlank() ? "/" : "/" + subPath.replaceFirst("^/", "");
        String link = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + module + path + "?token=" + token;
        Bukkit.getServer().print(player.getName(), "Web page: " + link);
        return link;
    }

    public void push(UUID player, String module, String key, JsonObject data) {
        live.computeIfAbsent(player + "/" + module, k -> new JsonObject()).add(key, data);
    }

    public void broadcast(String module, String event, JsonObject data) {
        live.computeIfAbsent("*/" + module, k -> new JsonObject()).add(event, data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            WebResponse response = route(exchange);
            status = response.status();
            body = response.body();
        } catch (WebException e) {
            status = e.status();
            body = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private WebResponse route(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        UUID playerId = sessions.get(query.getOrDefault("token", ""));
        if (playerId == null) throw new WebException(401, "no session");
        String[] parts = exchange.getRequestURI().getPath().split("/", 3);
        Registered registered = parts.length < 2 ? null : modules.get(parts[1]);
        if (registered == null || !registered.owner().isEnabled()) throw WebException.notFound("no such module");
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        if (!allowed(player, registered.module().permission())) throw WebException.forbidden("no permission");
        String path = "/" + (parts.length > 2 ? parts[2] : "");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (path.equals("/live")) {
            JsonObject out = new JsonObject();
            out.add("player", live.getOrDefault(playerId + "/" + parts[1], new JsonObject()));
            out.add("broadcast", live.getOrDefault("*/" + parts[1], new JsonObject()));
            return WebResponse.json(out);
        }
        if (path.equals("/")) {
            JsonObject out = new JsonObject();
            registered.module().snapshot().apply(request(player, query, raw)).forEach((k, v) -> out.add(k, GSON.toJsonTree(v)));
            return WebResponse.json(out);
        }
        WebRoute route = registered.module().routes().stream()
                .filter(r -> r.method().equals(exchange.getRequestMethod()) && r.path().equals(path)).findFirst()
                .orElseThrow(() -> WebException.notFound("no such route"));
        if (!allowed(player, route.permission())) throw WebException.forbidden("no permission");
        if (route.requiresOnline() && player.getPlayer() == null) throw new WebException(409, "player offline");
        if (raw.length > route.maxBody()) throw new WebException(413, "body too large");
        if (route.rateLimit() > 0 && !withinRate(playerId + " " + route.method() + route.path(), route.rateLimit()))
            throw new WebException(429, "too many requests");
        return route.handler().handle(request(player, query, raw));
    }

    /** Online players by their permissions, offline ones by the declared defaults. */
    private static boolean allowed(OfflinePlayer player, String node) {
        if (node == null) return true;
        if (player.getPlayer() != null) return player.getPlayer().hasPermission(node);
        Permission declared = Bukkit.getPluginManager().getPermission(node);
        return (declared == null ? Permission.DEFAULT_PERMISSION : declared.getDefault()).getValue(player.isOp());
    }

    private synchronized boolean withinRate(String key, int perMinute) {
        long now = System.currentTimeMillis();
        Deque<Long> times = calls.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > 60_000L) times.removeFirst();
        if (times.size() >= perMinute) return false;
        times.addLast(now);
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static WebRequest request(OfflinePlayer player, Map<String, String> query, byte[] raw) {
        return new WebRequest() {
            @Override public String language() { return "en"; }
            @Override public UUID playerId() { return player.getUniqueId(); }
            @Override public String playerName() { return player.getName(); }
            @Override public Optional<String> query(String name) { return Optional.ofNullable(query.get(name)); }
            @Override public JsonElement body() {
                try {
                    return raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                } catch (JsonParseException e) {
                    throw WebException.badRequest("bad JSON");
                }
            }
            @Override public <T> T sync(Callable<T> task) {
                if (Bukkit.isPrimaryThread()) {
                    try {
                        return task.call();
                    } catch (Exception e) {
                        throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
                    }
                }
                CompletableFuture<T> result = new CompletableFuture<>();
                Bukkit.getScheduler().runTask(webOwner(), () -> {
                    try {
                        result.complete(task.call());
                    } catch (Exception e) {
                        result.completeExceptionally(e);
                    }
                });
                try {
                    return result.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new WebException(503, "interrupted");
                } catch (ExecutionException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                }
            }
        };
    }

    private static Plugin webOwner() { return Bukkit.getPluginManager().getPlugin("vystorm_core"); }
}
