// Part of the stand-in dispatch back end (stubs/backend): the driver state endpoints that
// DriverStatePresenter calls (going online, the estimated shift end). They change
// state.mobileState, which the next mobile-state call returns.
package com.caltelin.stubs.backend;

import com.caltelin.driverapp.common.constants.ClassConstants;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public final class DriverRoutes {
    /** Estimated shift end of a new shift, counted from its start. */
    private static final long SHIFT_HOURS = 8;
    /** The zoned form the app parses with ZonedDateTime.parse, e.g. 2026-12-17T18:00:00+00:00. */
    static final DateTimeFormatter SHIFT_END_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    /** What the shift-end picker sends: the driver's local date and time. */
    private static final DateTimeFormatter SHIFT_END_REQUEST_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    private final State state;

    private DriverRoutes(StubBackend backend) {
        this.state = backend.state;
    }

    public static void register(StubBackend b) {
        DriverRoutes routes = new DriverRoutes(b);
        b.on("POST", "/driver/state/online", routes::goOnline);
        b.on("PUT", "/driver/state/shift-end", routes::updateShiftEnd);
    }

    /** Opens a shift and makes the driver Available; a driver who is not Offline keeps the shift. */
    private Reply goOnline(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        String status = state.mobileState.has("DriverStatus") ? state.mobileState.get("DriverStatus").getAsString() : "Offline";
        if (status.equals("Offline") || !state.mobileState.has("CurrentShift") || state.mobileState.get("CurrentShift").isJsonNull()) {
            ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
            JsonObject shift = new JsonObject();
            shift.addProperty("ShiftStart", start.format(DateTimeFormatter.ofPattern(ClassConstants.FULL_DATE_FORMAT)));
            shift.addProperty("EstimatedShiftEnd", start.withZoneSameInstant(ZoneId.systemDefault())
                    .plusHours(SHIFT_HOURS).truncatedTo(ChronoUnit.MINUTES).format(SHIFT_END_FORMAT));
            state.mobileState.add("CurrentShift", shift);
            state.mobileState.addProperty("DriverStatus", "Available");
        }
        return Reply.ok(state.mobileState.deepCopy());
    }

    /**
     * Body {"EstimatedShiftEnd": "yyyy-MM-ddTHH:mm"}, read in the driver's (this machine's) zone.
     * Answers the open shift with the new end; refuses a time in the past or no open shift.
     */
    private Reply updateShiftEnd(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        ZonedDateTime end;
        try {
            end = LocalDateTime.parse(req.json().get("EstimatedShiftEnd").getAsString(), SHIFT_END_REQUEST_FORMAT)
                    .atZone(ZoneId.systemDefault());
        } catch (Exception e) {
            return error(400, "The shift end time is not valid.");
        }
        if (end.isBefore(ZonedDateTime.now())) {
            return error(400, "The shift end time cannot be in the past.");
        }
        if (!state.mobileState.has("CurrentShift") || state.mobileState.get("CurrentShift").isJsonNull()) {
            return error(400, "There is no open shift.");
        }
        JsonObject shift = state.mobileState.getAsJsonObject("CurrentShift");
        shift.addProperty("EstimatedShiftEnd", end.format(SHIFT_END_FORMAT));
        return Reply.ok(shift.deepCopy());
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return Reply.status(status, body);
    }
}
