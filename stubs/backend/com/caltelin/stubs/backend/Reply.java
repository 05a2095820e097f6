// Part of the stand-in dispatch back end (stubs/backend): an HTTP answer with a JSON body.
package com.caltelin.stubs.backend;

import com.google.gson.JsonObject;

public final class Reply {
    public final int status;
    public final Object body;

    private Reply(int status, Object body) {
        this.status = status;
        this.body = body;
    }

    public static Reply ok(Object body) {
        return new Reply(200, body);
    }

    public static Reply status(int status, Object body) {
        return new Reply(status, body);
    }

    public static Reply unauthorized() {
        JsonObject error = new JsonObject();
        error.addProperty("Message", "Authorization has been denied for this request.");
        return new Reply(401, error);
    }
}
