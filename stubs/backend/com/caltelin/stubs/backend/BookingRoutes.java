// Part of the stand-in dispatch back end (stubs/backend): the booking endpoints that
// BookingsAPIPresenter calls (flag-down create/complete/fare, booking details, waiting time,
// upcoming bookings, booking-offer answers), with bookings, offers and the flag-down tariff seeded
// from seed/bookings.json (dates relative to today). A flag-down in progress or an accepted offer
// is the driver's current booking in state.mobileState.
package com.caltelin.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BookingRoutes {
    /** The form of BookingDateTime / Expires: UTC, e.g. 2026-12-17T10:30:00Z. */
    static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final State state;
    private final JsonObject tariff;
    /** Bookings by id, in the shape of the app's BookingDetails. */
    private final Map<String, JsonObject> bookings = new LinkedHashMap<>();
    /** Open offers by offer id: OfferId, BookingId, Expires, PickupTime, PickupDistance. */
    private final Map<String, JsonObject> offers = new LinkedHashMap<>();
    /** Start time of each flag-down booking, for its fare. */
    private final Map<String, Instant> flagDownStarts = new HashMap<>();
    private int nextFlagDownNumber = 1;

    private BookingRoutes(StubBackend backend) {
        this.state = backend.state;
        JsonObject seed = StubBackend.seed("seed/bookings.json");
        this.tariff = seed.getAsJsonObject("flagDownTariff");
        for (JsonElement element : seed.getAsJsonArray("bookings")) {
            JsonObject booking = element.getAsJsonObject().deepCopy();
            // "dayOffset" days from today at "time" (this machine's zone) becomes BookingDateTime;
            // an offered booking has none: its pickup time comes from its offer.
            if (booking.has("dayOffset")) {
                ZonedDateTime pickup = LocalDate.now().plusDays(booking.remove("dayOffset").getAsLong())
                        .atTime(LocalTime.parse(booking.remove("time").getAsString())).atZone(ZoneId.systemDefault());
                booking.addProperty("BookingDateTime", format(pickup.toInstant()));
            }
            booking.add("ActualCost", JsonNull.INSTANCE);
            booking.addProperty("WaitingTime", 0);
            booking.addProperty("IsFlagDown", false);
            bookings.put(booking.get("Id").getAsString(), booking);
        }
        for (JsonElement element : seed.getAsJsonArray("offers")) {
            JsonObject offer = element.getAsJsonObject().deepCopy();
            offer.addProperty("Expires", format(Instant.now().plus(offer.remove("expiresInMinutes").getAsLong(), ChronoUnit.MINUTES)));
            offers.put(offer.get("OfferId").getAsString(), offer);
            setPickupFromOffer(offer);
        }
    }

    public static void register(StubBackend b) {
        BookingRoutes routes = new BookingRoutes(b);
        b.on("POST", "/driver/flagdown", routes::createFlagDown);
        b.on("POST", "/driver/flagdown/{id}/complete", routes::completeFlagDown);
        b.on("PUT", "/driver/flagdown/{id}/cost", routes::updateFlagDownCost);
        b.on("GET", "/driver/bookings", routes::getUpcomingBookings);
        b.on("GET", "/driver/bookings/{id}", routes::getBookingDetails);
        b.on("PUT", "/driver/bookings/{id}/waitingtime", routes::updateWaitingTime);
        b.on("POST", "/driver/bookingoffers/{id}", routes::bookingOfferAction);
    }

    /**
     * Starts a street-hail ride now: a new InProgress booking that becomes the driver's current
     * booking (status OnJob). Refused while the driver is offline or already has a booking.
     */
    private Reply createFlagDown(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        String status = state.mobileState.has("DriverStatus") ? state.mobileState.get("DriverStatus").getAsString() : "Offline";
        if (status.equals("Offline")) {
            return message(400, "Please go online to start a flag down.");
        }
        if (state.mobileState.has("CurrentBooking") && !state.mobileState.get("CurrentBooking").isJsonNull()) {
            return message(400, "You already have a booking in progress.");
        }
        if (state.mobileState.has("TenantFlagDownConfig") && !state.mobileState.get("TenantFlagDownConfig").getAsBoolean()) {
            return message(400, "Flag down bookings are not enabled.");
        }
        Instant now = Instant.now();
        String id = "fd" + nextFlagDownNumber++;
        JsonObject booking = new JsonObject();
        booking.addProperty("Id", id);
        booking.addProperty("BookingStatus", "InProgress");
        booking.addProperty("BookingDateTime", format(now));
        booking.addProperty("PickupAddress", "Street hail");
        booking.add("DestinationAddress", JsonNull.INSTANCE);
        booking.add("PassengerName", JsonNull.INSTANCE);
        booking.addProperty("PaymentType", "Cash");
        booking.add("EstimatedCost", JsonNull.INSTANCE);
        booking.add("ActualCost", JsonNull.INSTANCE);
        booking.addProperty("WaitingTime", 0);
        booking.addProperty("IsFlagDown", true);
        bookings.put(id, booking);
        flagDownStarts.put(id, now);

        JsonObject current = new JsonObject();
        current.addProperty("Id", id);
        state.mobileState.add("CurrentBooking", current);
        state.mobileState.addProperty("DriverStatus", "OnJob");

        JsonObject reply = new JsonObject();
        reply.addProperty("Id", id);
        return Reply.ok(reply);
    }

    /**
     * Ends the ride: the fare is the tariff's base fare plus each started minute of the ride and
     * each minute of waiting time. The driver is Available again, with no current booking.
     */
    private Reply completeFlagDown(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonObject booking = bookings.get(req.param("id"));
        if (booking == null || !booking.get("IsFlagDown").getAsBoolean()) {
            return message(404, "The flag down booking was not found.");
        }
        if (!booking.get("BookingStatus").getAsString().equals("InProgress")) {
            return message(400, "This booking is already completed.");
        }
        long rideSeconds = ChronoUnit.SECONDS.between(flagDownStarts.get(booking.get("Id").getAsString()), Instant.now());
        long rideMinutes = (rideSeconds + 59) / 60;
        BigDecimal fare = tariff.get("BaseFare").getAsBigDecimal()
                .add(tariff.get("PerMinute").getAsBigDecimal().multiply(BigDecimal.valueOf(rideMinutes)))
                .add(tariff.get("WaitingPerMinute").getAsBigDecimal().multiply(BigDecimal.valueOf(booking.get("WaitingTime").getAsLong())))
                .setScale(2, RoundingMode.HALF_UP);
        booking.addProperty("BookingStatus", "Completed");
        booking.addProperty("ActualCost", fare);

        if (state.mobileState.has("CurrentBooking") && state.mobileState.get("CurrentBooking").isJsonObject()
                && state.mobileState.getAsJsonObject("CurrentBooking").get("Id").getAsString().equals(booking.get("Id").getAsString())) {
            state.mobileState.add("CurrentBooking", JsonNull.INSTANCE);
            state.mobileState.addProperty("DriverStatus", "Available");
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("Id", booking.get("Id").getAsString());
        reply.addProperty("BookingStatus", "Completed");
        reply.addProperty("ActualCost", fare);
        return Reply.ok(reply);
    }

    /** Body {"Amount": "12.50"}: the fare the driver collected for a completed flag-down. */
    private Reply updateFlagDownCost(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonObject booking = bookings.get(req.param("id"));
        if (booking == null || !booking.get("IsFlagDown").getAsBoolean()) {
            return message(404, "The flag down booking was not found.");
        }
        if (!booking.get("BookingStatus").getAsString().equals("Completed")) {
            return message(400, "The ride has not been completed yet.");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.json().get("Amount").getAsString().trim());
        } catch (Exception e) {
            amount = null;
        }
        if (amount == null || amount.signum() <= 0) {
            return message(400, "Please enter a valid amount.");
        }
        booking.addProperty("ActualCost", amount.setScale(2, RoundingMode.HALF_UP));
        return message(200, "The fare has been updated.");
    }

    /** The driver's allocated bookings from today on, soonest first. */
    private Reply getUpcomingBookings(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        String startOfToday = format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        List<JsonObject> upcoming = new ArrayList<>();
        for (JsonObject booking : bookings.values()) {
            if (booking.get("BookingStatus").getAsString().equals("Allocated")
                    && booking.get("BookingDateTime").getAsString().compareTo(startOfToday) >= 0) {
                upcoming.add(booking);
            }
        }
        upcoming.sort(Comparator.comparing(booking -> booking.get("BookingDateTime").getAsString()));
        JsonArray reply = new JsonArray();
        for (JsonObject booking : upcoming) {
            reply.add(booking.deepCopy());
        }
        return Reply.ok(reply);
    }

    private Reply getBookingDetails(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonObject booking = bookings.get(req.param("id"));
        if (booking == null) {
            return message(404, "The booking was not found.");
        }
        return Reply.ok(booking.deepCopy());
    }

    /** Body {"WaitingTime": "3"}: adds the minutes waited to the booking; answers the booking. */
    private Reply updateWaitingTime(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonObject booking = bookings.get(req.param("id"));
        if (booking == null) {
            return message(404, "The booking was not found.");
        }
        if (booking.get("BookingStatus").getAsString().equals("Completed")) {
            return message(400, "This booking is already completed.");
        }
        int minutes;
        try {
            minutes = Integer.parseInt(req.json().get("WaitingTime").getAsString().trim());
        } catch (Exception e) {
            minutes = -1;
        }
        if (minutes < 0) {
            return message(400, "The waiting time is not valid.");
        }
        booking.addProperty("WaitingTime", booking.get("WaitingTime").getAsInt() + minutes);
        return Reply.ok(booking.deepCopy());
    }

    /**
     * Body {"Action": "Accept" | "Reject"}: an offer is a job near the driver (pickup in
     * PickupTime minutes); accepting allocates it and makes it the driver's current booking (status
     * OnJob). Either answer closes the offer. Expired offers are refused, and so is accepting while
     * another booking is in progress.
     */
    private Reply bookingOfferAction(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        JsonObject offer = offers.get(req.param("id"));
        if (offer == null) {
            return message(404, "The offer was not found.");
        }
        JsonElement actionElement = req.json().get("Action");
        String action = actionElement == null || actionElement.isJsonNull() ? "" : actionElement.getAsString();
        if (!action.equalsIgnoreCase("Accept") && !action.equalsIgnoreCase("Reject")) {
            return message(400, "Unknown offer action.");
        }
        if (Instant.now().isAfter(Instant.from(DATE_TIME_FORMAT.withZone(ZoneOffset.UTC).parse(offer.get("Expires").getAsString())))) {
            offers.remove(req.param("id"));
            return message(400, "This offer has expired.");
        }
        if (action.equalsIgnoreCase("Accept")) {
            if (state.mobileState.has("CurrentBooking") && !state.mobileState.get("CurrentBooking").isJsonNull()) {
                return message(400, "You already have a booking in progress.");
            }
            offers.remove(req.param("id"));
            JsonObject booking = setPickupFromOffer(offer);
            booking.addProperty("BookingStatus", "Allocated");
            JsonObject current = new JsonObject();
            current.addProperty("Id", booking.get("Id").getAsString());
            state.mobileState.add("CurrentBooking", current);
            state.mobileState.addProperty("DriverStatus", "OnJob");
            return message(200, "The booking has been accepted.");
        }
        offers.remove(req.param("id"));
        return message(200, "The booking has been rejected.");
    }

    /** The offered booking's pickup is PickupTime minutes from now. */
    private JsonObject setPickupFromOffer(JsonObject offer) {
        JsonObject booking = bookings.get(offer.get("BookingId").getAsString());
        booking.addProperty("BookingDateTime", format(Instant.now().plus(offer.get("PickupTime").getAsLong(), ChronoUnit.MINUTES)));
        return booking;
    }

    private static String format(Instant instant) {
        return DATE_TIME_FORMAT.format(instant.atZone(ZoneOffset.UTC));
    }

    private static Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return Reply.status(status, body);
    }
}
