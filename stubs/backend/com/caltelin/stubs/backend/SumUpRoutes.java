// Part of the stand-in dispatch back end (stubs/backend): SumUp's OAuth token endpoint (password
// and refresh_token grants, checked against the merchant seeded in seed/sumup.json) under the
// SumUp base path, and the node server's two SumUp payment-status endpoints, which record each
// reported payment.
package com.caltelin.stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SumUpRoutes {
    private static SumUpRoutes current;

    private final JsonObject merchant;
    /** Refresh tokens issued and not yet used; a refresh grant replaces the one it uses. */
    private final Set<String> refreshTokens = new HashSet<>();
    /** Payments the app reported: the request body plus "Status" = "success" or "failed". */
    public final List<JsonObject> payments = Collections.synchronizedList(new ArrayList<>());
    /** The grant_type of each token request received, in order. */
    public final List<String> grants = Collections.synchronizedList(new ArrayList<>());

    private SumUpRoutes() {
        merchant = StubBackend.seed("seed/sumup.json").getAsJsonObject("merchant");
    }

    public static void register(StubBackend b) {
        SumUpRoutes routes = new SumUpRoutes();
        current = routes;
        b.on("POST", "/sumup/token", routes::token);
        b.on("POST", "/node/sumup/payment/success", req -> routes.payment(req, "success"));
        b.on("POST", "/node/sumup/payment/failed", req -> routes.payment(req, "failed"));
    }

    /** The routes of the back end started last. */
    public static SumUpRoutes get() {
        return current;
    }

    /**
     * Form fields grant_type, client_id, client_secret and username + password or refresh_token.
     * A wrong client is 401 invalid_client; wrong credentials or an unknown refresh token are 400
     * invalid_grant.
     */
    private Reply token(Request req) {
        Map<String, String> form = req.form();
        if (!merchant.get("ClientId").getAsString().equals(form.get("client_id"))
                || !merchant.get("ClientSecret").getAsString().equals(form.get("client_secret"))) {
            return error(401, "invalid_client", "Unknown client or wrong client secret.");
        }
        String grantType = form.get("grant_type");
        grants.add(grantType);
        if ("password".equals(grantType)) {
            if (!merchant.get("Username").getAsString().equals(form.get("username"))
                    || !merchant.get("Password").getAsString().equals(form.get("password"))) {
                return error(400, "invalid_grant", "Wrong username or password.");
            }
        } else if ("refresh_token".equals(grantType)) {
            if (!refreshTokens.remove(form.get("refresh_token"))) {
                return error(400, "invalid_grant", "Unknown refresh token.");
            }
        } else {
            return error(400, "unsupported_grant_type", "Grant type " + grantType + " is not supported.");
        }
        String refreshToken = "sumup-refresh-" + UUID.randomUUID();
        refreshTokens.add(refreshToken);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", "sumup-access-" + UUID.randomUUID());
        token.addProperty("token_type", "Bearer");
        token.addProperty("expires_in", 3600);
        token.addProperty("refresh_token", refreshToken);
        return Reply.ok(token);
    }

    /** Body {"Amount", "BookingId", "InCarPaymentDriverIdentifierId"}; needs the driver's bearer token. */
    private Reply payment(Request req, String status) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonObject payment = req.json();
        payment.addProperty("Status", status);
        payments.add(payment);
        return Reply.ok(payment.deepCopy());
    }

    private static Reply error(int status, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return Reply.status(status, body);
    }
}
