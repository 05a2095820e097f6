// The stand-in dispatch back end (stubs/backend). The real back end cannot be had here: this one
// runs in-process on the ports that the app's settings (res/values/settings.xml) name, keeps its
// state in memory, seeded from seed.json and seed/*.json, and computes each answer from that state
// and the request. Each area registers its endpoints in its own <Area>Routes class.
package com.caltelin.stubs.backend;

import com.excel.cab9.driversapp.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubBackend {
    // Kept in the system properties so that a back end started in another Robolectric sandbox
    // (another class loader) is stopped before the ports are bound again.
    private static final String RUNNING = "stub.backend.stop";

    public final State state;
    private final List<Object[]> routes = new ArrayList<>();
    private final Gson gson = new Gson();
    private HttpServer server;
    private SocketServer socketServer;

    private StubBackend() {
        state = new State(seed("seed.json"));
    }

    /** Starts a fresh back end (fresh state) on the ports of the app's settings. */
    public static synchronized StubBackend start() throws Exception {
        Object previous = System.getProperties().get(RUNNING);
        if (previous instanceof Runnable) ((Runnable) previous).run();
        StubBackend backend = new StubBackend();
        AuthRoutes.register(backend);
        DriverRoutes.register(backend);
        ProfileRoutes.register(backend);
        BookingRoutes.register(backend);
        JobPoolRoutes.register(backend);
        SumUpRoutes.register(backend);
        String base = RuntimeEnvironment.getApplication().getString(R.string.driver_api_base_url);
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.setExecutor(Executors.newCachedThreadPool());
        backend.server.start();
        System.getProperties().put(RUNNING, (Runnable) backend::stop);
        String socket = RuntimeEnvironment.getApplication().getString(R.string.socket_base_url);
        backend.socketServer = new SocketServer(URI.create(socket).getPort(), backend.state.socketEvents);
        backend.socketServer.start();
        return backend;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        if (socketServer != null) socketServer.stop();
        socketServer = null;
        System.getProperties().remove(RUNNING);
    }

    /**
     * Registers an endpoint; path segments written {name} match anything and are read as params.
     * The latest registration of a path wins.
     */
    public void on(String method, String path, Route route) {
        routes.add(0, new Object[]{method, path.split("/"), route});
    }

    /** Reads a seed file from the test class path (stubs/backend). */
    public static JsonObject seed(String name) {
        InputStream in = StubBackend.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("seed file missing: " + name);
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("Message", String.valueOf(e));
            reply = Reply.status(500, error);
        }
        String body = reply.body == null || reply.body instanceof byte[] ? "" : reply.body instanceof String ? (String) reply.body
                : reply.body instanceof JsonElement ? reply.body.toString() : gson.toJson(reply.body);
        byte[] bytes = reply.body instanceof byte[] ? (byte[]) reply.body : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.body instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.split("/");
        for (Object[] route : routes) {
            if (!method.equals(route[0])) continue;
            Map<String, String> params = match((String[]) route[1], segments);
            if (params == null) continue;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            Request request = new Request(exchange.getRequestURI().getRawQuery(), params, exchange.getRequestHeaders(),
                    body.toString("UTF-8"), state);
            synchronized (state) {
                return ((Route) route[2]).handle(request);
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("Message", "No endpoint " + method + " " + path);
        return Reply.status(404, error);
    }

    private static Map<String, String> match(String[] pattern, String[] segments) {
        if (pattern.length != segments.length) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                params.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
            } else if (!pattern[i].equals(segments[i])) {
                return null;
            }
        }
        return params;
    }
}
