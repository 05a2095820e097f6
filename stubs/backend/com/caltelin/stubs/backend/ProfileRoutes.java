// Part of the stand-in dispatch back end (stubs/backend): the profile endpoints that
// ProfileAPIPresenter calls (driver profile, vehicles, current vehicle, mobile/email), with the
// profile and vehicles seeded from seed/profile.json.
package com.caltelin.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public final class ProfileRoutes {
    private final State state;
    private final JsonObject profile;
    private final JsonArray vehicles;

    private ProfileRoutes(StubBackend backend) {
        this.state = backend.state;
        JsonObject seed = StubBackend.seed("seed/profile.json");
        this.profile = state.profile;
        this.vehicles = seed.getAsJsonArray("vehicles");
    }

    public static void register(StubBackend b) {
        ProfileRoutes routes = new ProfileRoutes(b);
        b.on("GET", "/driver/profile", routes::getProfile);
        b.on("GET", "/driver/profile/photo.png", routes::getPhoto);
        b.on("GET", "/driver/vehicles", routes::getVehicles);
        b.on("PUT", "/driver/vehicles/current", routes::updateCurrentVehicle);
        b.on("PUT", "/driver/profile/contact", routes::updateContact);
    }

    private Reply getProfile(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        return Reply.ok(profileFor(req));
    }

    private Reply getVehicles(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        return Reply.ok(vehicles.deepCopy());
    }

    /** The driver's photo: a plain PNG, a filled circle. Open to all, like an image host. */
    private Reply getPhoto(Request req) throws Exception {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.ok(png.toByteArray());
    }

    /** Body {"VehicleId": id}: makes that vehicle of the driver the current one. */
    private Reply updateCurrentVehicle(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonElement id = req.json().get("VehicleId");
        for (JsonElement vehicle : vehicles) {
            if (id != null && !id.isJsonNull() && vehicle.getAsJsonObject().get("Id").getAsString().equals(id.getAsString())) {
                state.mobileState.addProperty("CurrentVehicleId", id.getAsString());
                return message(200, "Your vehicle has been updated.");
            }
        }
        return message(404, "The vehicle was not found.");
    }

    /**
     * Body {"Mobile", "Email", "Type"}: Type "mobile" stores the mobile number, "email" the email.
     * Answers the message and the updated profile.
     */
    private Reply updateContact(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonObject body = req.json();
        String type = body.has("Type") ? body.get("Type").getAsString() : "";
        String field = type.equals("mobile") ? "Mobile" : type.equals("email") ? "Email" : null;
        if (field == null) {
            return message(400, "Unknown update type.");
        }
        if (!body.has(field) || body.get(field).isJsonNull() || body.get(field).getAsString().trim().isEmpty()) {
            return message(400, type.equals("mobile") ? "Please enter a mobile number." : "Please enter an email address.");
        }
        profile.addProperty(field, body.get(field).getAsString().trim());
        JsonObject reply = new JsonObject();
        reply.addProperty("Message", type.equals("mobile") ? "Your mobile number has been updated." : "Your email address has been updated.");
        reply.add("Profile", profileFor(req));
        return Reply.ok(reply);
    }

    /** The stored profile with ImageUrl made absolute on the host the request came to. */
    private JsonObject profileFor(Request req) {
        JsonObject copy = profile.deepCopy();
        if (copy.has("ImagePath")) {
            copy.addProperty("ImageUrl", "http://" + req.header("Host") + "/driver/" + copy.remove("ImagePath").getAsString());
        }
        return copy;
    }

    private static Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return Reply.status(status, body);
    }
}
