// Part of the stand-in dispatch back end (stubs/backend): the job pool endpoints that
// BiddingsAPIPresenter calls (open, recent, bidded and archived jobs, bid, archive, the
// available-to-bid check and the price of a booking), with the jobs seeded from seed/jobpool.json.
// Seeded dates are relative to today; times are local and written with a plain-text Z, as the
// app writes its own date ranges.
package com.caltelin.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class JobPoolRoutes {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /** One booking of the pool; state is "new", "bidded" or "archived". */
    private static final class Job {
        String id;
        String state;
        boolean withdrawn;
        boolean auction;
        String pickup;
        String dropoff;
        double distance;
        int passengers;
        LocalDateTime booked;
        LocalDateTime posted;
        LocalDateTime bidExpiry;
        Double bidAmount;
    }

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final double baseFare;
    private final double ratePerMile;

    private JobPoolRoutes() {
        JsonObject seed = StubBackend.seed("seed/jobpool.json");
        JsonObject pricing = seed.getAsJsonObject("pricing");
        baseFare = pricing.get("BaseFare").getAsDouble();
        ratePerMile = pricing.get("RatePerMile").getAsDouble();
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDate today = now.toLocalDate();

        for (JsonElement element : seed.getAsJsonArray("jobs")) {
            JsonObject seeded = element.getAsJsonObject();
            Job job = new Job();
            job.id = seeded.get("Id").getAsString();
            job.state = seeded.get("state").getAsString();
            job.withdrawn = seeded.has("withdrawn") && seeded.get("withdrawn").getAsBoolean();
            job.auction = seeded.get("IsAuctionBooking").getAsBoolean();
            job.pickup = seeded.get("PickupAddress").getAsString();
            job.dropoff = seeded.get("DropoffAddress").getAsString();
            job.distance = seeded.get("Distance").getAsDouble();
            job.passengers = seeded.get("Passengers").getAsInt();
            job.booked = today.plusDays(seeded.get("dayOffset").getAsInt()).atTime(LocalTime.parse(seeded.get("time").getAsString()));
            job.posted = now.minusHours(seeded.get("postedHoursAgo").getAsInt());
            job.bidExpiry = now.plusHours(seeded.get("bidExpiryHours").getAsInt());
            job.bidAmount = seeded.has("bidAmount") ? seeded.get("bidAmount").getAsDouble() : null;
            jobs.put(job.id, job);
        }

        // Open jobs made from the template, spread over the next 14 days.
        JsonObject template = seed.getAsJsonObject("template");
        JsonArray times = template.getAsJsonArray("times");
        JsonArray pickups = template.getAsJsonArray("pickups");
        JsonArray dropoffs = template.getAsJsonArray("dropoffs");
        int count = template.get("count").getAsInt();
        int auctionEvery = template.get("auctionEvery").getAsInt();
        for (int i = 1; i <= count; i++) {
            Job job = new Job();
            job.id = template.get("idPrefix").getAsString() + String.format(Locale.ROOT, "%03d", i);
            job.state = "new";
            job.auction = i % auctionEvery == 0;
            job.pickup = pickups.get((i - 1) % pickups.size()).getAsString();
            job.dropoff = dropoffs.get((i - 1) % dropoffs.size()).getAsString();
            job.distance = 1.5 + ((i * 37) % 200) / 10.0;
            job.passengers = 1 + i % 4;
            job.booked = today.plusDays((i - 1) % 14).atTime(LocalTime.parse(times.get((i - 1) % times.size()).getAsString()));
            job.posted = now.minusHours(template.get("postedHoursAgo").getAsInt() + i);
            job.bidExpiry = now.plusHours(template.get("bidExpiryHours").getAsInt());
            jobs.put(job.id, job);
        }
    }

    public static void register(StubBackend b) {
        JobPoolRoutes routes = new JobPoolRoutes();
        b.on("GET", "/api/jobpool/bookings", routes::getOpenJobs);
        b.on("GET", "/api/jobpool/recent", routes::getRecentJobs);
        b.on("POST", "/api/jobpool/offered", routes::getBiddedJobs);
        b.on("POST", "/api/jobpool/archived", routes::getArchivedJobs);
        b.on("POST", "/api/jobpool/bookings/{id}/bid", routes::bid);
        b.on("POST", "/api/jobpool/bookings/{id}/archive", routes::archive);
        b.on("GET", "/api/jobpool/bookings/{id}/available", routes::available);
        b.on("GET", "/api/jobpool/bookings/{id}/price", routes::price);
    }

    /** Query pageNo, pageSize, startDate, endDate: open jobs booked in the range, by booked time. */
    private Reply getOpenJobs(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        List<Job> open = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (isOpen(job) && inRange(job, req.param("startDate"), req.param("endDate"))) open.add(job);
        }
        open.sort(Comparator.comparing(job -> job.booked));
        return Reply.ok(page(open, intOr(req.param("pageNo"), 1), intOr(req.param("pageSize"), 50)));
    }

    /** Open jobs posted in the last 24 hours, newest first; not paged. */
    private Reply getRecentJobs(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        LocalDateTime since = LocalDateTime.now().minusHours(24);
        List<Job> recent = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (isOpen(job) && job.posted.isAfter(since)) recent.add(job);
        }
        recent.sort(Comparator.comparing((Job job) -> job.posted).reversed());
        return Reply.ok(page(recent, 1, recent.size()));
    }

    /** Body {PageNumber, Records, StartDate, EndDate}: the jobs the driver bid on. */
    private Reply getBiddedJobs(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        return Reply.ok(pageOfState("bidded", req.json()));
    }

    /** Body {PageNumber, Records, StartDate, EndDate}: the jobs the driver archived. */
    private Reply getArchivedJobs(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        return Reply.ok(pageOfState("archived", req.json()));
    }

    /**
     * Body {"Amount": number}: bids on an open or archived job that is still open to bids; the
     * job moves to the bidded list.
     */
    private Reply bid(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        Job job = jobs.get(req.param("id"));
        if (job == null) return message(404, "The job was not found.");
        JsonElement amount = req.json().get("Amount");
        if (amount == null || amount.isJsonNull() || amount.getAsDouble() <= 0) {
            return message(400, "Please enter a bid amount.");
        }
        if (job.state.equals("bidded")) return message(400, "You have already bid on this job.");
        if (!canBid(job)) return message(400, "Bidding on this job has closed.");
        job.state = "bidded";
        job.bidAmount = amount.getAsDouble();
        return message(200, "Your bid has been placed.");
    }

    /** Moves an open job to the archived list. */
    private Reply archive(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        Job job = jobs.get(req.param("id"));
        if (job == null) return message(404, "The job was not found.");
        if (!job.state.equals("new")) return message(400, "This job cannot be archived.");
        job.state = "archived";
        return message(200, "The job has been archived.");
    }

    /** {"IsAvailable", "Message"}: false once bidding closed, the job was withdrawn or bid on. */
    private Reply available(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        Job job = jobs.get(req.param("id"));
        if (job == null) return message(404, "The job was not found.");
        boolean available = !job.state.equals("bidded") && canBid(job);
        JsonObject body = new JsonObject();
        body.addProperty("IsAvailable", available);
        body.addProperty("Message", available ? "The job is open to bids." : job.state.equals("bidded") ? "You have already bid on this job." : "Bidding on this job has closed.");
        return Reply.ok(body);
    }

    /** {"Price": base fare + distance x rate per mile}. */
    private Reply price(Request req) {
        if (!req.authorized()) return Reply.unauthorized();
        Job job = jobs.get(req.param("id"));
        if (job == null) return message(404, "The job was not found.");
        JsonObject body = new JsonObject();
        body.addProperty("Price", priceOf(job));
        return Reply.ok(body);
    }

    private JsonArray pageOfState(String state, JsonObject params) {
        List<Job> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.state.equals(state) && inRange(job, stringOr(params, "StartDate"), stringOr(params, "EndDate"))) list.add(job);
        }
        list.sort(Comparator.comparing(job -> job.booked));
        int pageNo = params.has("PageNumber") ? params.get("PageNumber").getAsInt() : 1;
        int records = params.has("Records") ? params.get("Records").getAsInt() : 50;
        return page(list, pageNo, records);
    }

    private boolean isOpen(Job job) {
        return job.state.equals("new") && canBid(job);
    }

    private boolean canBid(Job job) {
        return !job.withdrawn && LocalDateTime.now().isBefore(job.bidExpiry);
    }

    /** Range ends are "yyyy-MM-ddTHH:mm:ssZ" in local time; a missing end leaves that side open. */
    private static boolean inRange(Job job, String start, String end) {
        if (start != null && !start.isEmpty() && job.booked.isBefore(parse(start))) return false;
        return end == null || end.isEmpty() || !job.booked.isAfter(parse(end));
    }

    private static LocalDateTime parse(String value) {
        return LocalDateTime.parse(value.endsWith("Z") ? value.substring(0, value.length() - 1) : value);
    }

    private JsonArray page(List<Job> list, int pageNo, int pageSize) {
        JsonArray array = new JsonArray();
        int from = Math.max(0, (pageNo - 1) * pageSize);
        for (int i = from; i < list.size() && i < from + pageSize; i++) array.add(toJson(list.get(i)));
        return array;
    }

    private double priceOf(Job job) {
        return Math.round((baseFare + job.distance * ratePerMile) * 100) / 100.0;
    }

    private JsonObject toJson(Job job) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", job.id);
        json.addProperty("IsAuctionBooking", job.auction);
        json.addProperty("Amount", priceOf(job));
        if (job.bidAmount != null) json.addProperty("BidAmount", job.bidAmount);
        json.addProperty("PickupAddress", job.pickup);
        json.addProperty("DropoffAddress", job.dropoff);
        json.addProperty("BookedDateTime", job.booked.format(DATE_TIME));
        json.addProperty("BidExpiry", job.bidExpiry.format(DATE_TIME));
        json.addProperty("Distance", job.distance);
        json.addProperty("Passengers", job.passengers);
        return json;
    }

    private static int intOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String stringOr(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return Reply.status(status, body);
    }
}
