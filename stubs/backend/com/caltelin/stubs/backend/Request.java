// Part of the stand-in dispatch back end (stubs/backend): an HTTP request as the routes see it.
package com.caltelin.stubs.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds its parameters from the raw query and then the path params, so a path param overrides a
 * query param of the same name. header() matches names ignoring case and returns the first value.
 * authorized() passes only after a login has set the state's token.
 */
public final class Request {
    public final String body;
    private final Map<String, String> params;
    private final Map<String, List<String>> headers;
    private final State state;

    Request(String query, Map<String, String> pathParams, Map<String, List<String>> headers, String body, State state) {
        this.body = body;
        this.headers = headers;
        this.state = state;
        this.params = new HashMap<>(decode(query));
        this.params.putAll(pathParams);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    public JsonObject json() {
        if (body == null || body.trim().isEmpty()) return new JsonObject();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    public Map<String, String> form() {
        return decode(body);
    }

    /** True when the bearer token is the one the last login issued. */
    public boolean authorized() {
        String auth = header("Authorization");
        return auth != null && state.accessToken != null && auth.equals("Bearer " + state.accessToken);
    }

    static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
