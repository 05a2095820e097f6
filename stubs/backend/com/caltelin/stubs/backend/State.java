// Part of the stand-in dispatch back end (stubs/backend): the state shared by its routes, seeded
// from seed.json at start.
package com.caltelin.stubs.backend;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

public final class State {
    public final JsonObject driver;
    public final JsonObject mobileState;
    public final JsonObject profile = StubBackend.seed("seed/profile.json").getAsJsonObject("profile");
    public String accessToken;
    public String expires;
    public final List<JsonObject> socketEvents = Collections.synchronizedList(new ArrayList<>());

    State(JsonObject seed) {
        this.driver = seed.getAsJsonObject("driver").deepCopy();
        this.mobileState = seed.getAsJsonObject("mobileState").deepCopy();
    }
}
