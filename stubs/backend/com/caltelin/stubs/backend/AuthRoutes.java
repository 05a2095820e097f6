// Part of the stand-in dispatch back end (stubs/backend): the login that LoginActivity and
// AuthPresenter call, checked against the driver account of seed.json, and the driver's mobile
// state (state.mobileState, which the other areas' routes change).
package com.caltelin.stubs.backend;

import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

public final class AuthRoutes {
    /** How long an issued access token stays valid. */
    private static final long TOKEN_HOURS = 24;

    private final State state;

    private AuthRoutes(StubBackend backend) {
        this.state = backend.state;
    }

    public static void register(StubBackend b) {
        AuthRoutes routes = new AuthRoutes(b);
        b.on("POST", "/driver/auth/login", routes::login);
        b.on("GET", "/driver/mobile-state", routes::mobileState);
    }

    /**
     * Body {"UserName", "Password"}. The right pair gets a new token (the previous one stops
     * working) with its expiry and the driver's name and ids; a wrong one gets 401 with a message.
     */
    private Reply login(Request req) {
        JsonObject body = req.json();
        String userName = body.has("UserName") && !body.get("UserName").isJsonNull() ? body.get("UserName").getAsString() : "";
        String password = body.has("Password") && !body.get("Password").isJsonNull() ? body.get("Password").getAsString() : "";
        if (userName.isEmpty() || password.isEmpty()) {
            return error(400, "invalid_request", "Please enter your user name and password.");
        }
        if (!userName.equalsIgnoreCase(state.driver.get("userName").getAsString())
                || !password.equals(state.driver.get("password").getAsString())) {
            return error(401, "invalid_grant", "The user name or password is incorrect.");
        }
        state.accessToken = UUID.randomUUID().toString();
        state.expires = OffsetDateTime.now(ZoneOffset.UTC).plusHours(TOKEN_HOURS).truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        JsonObject reply = new JsonObject();
        reply.addProperty("AccessToken", state.accessToken);
        reply.addProperty("Expires", state.expires);
        reply.addProperty("Name", state.driver.get("name").getAsString());
        reply.addProperty("DriverId", state.driver.get("id").getAsString());
        reply.addProperty("DeviceId", state.driver.get("deviceId").getAsString());
        return Reply.ok(reply);
    }

    private Reply mobileState(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        return Reply.ok(state.mobileState.deepCopy());
    }

    private static Reply error(int status, String error, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Error", error);
        body.addProperty("Message", message);
        return Reply.status(status, body);
    }
}
