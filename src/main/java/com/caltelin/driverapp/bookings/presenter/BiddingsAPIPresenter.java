/*
 * Wraps the job pool calls of a Retrofit service and reports each outcome to exactly one
 * ViewInteract method. Every public method prefixes the raw token with "Bearer ", enqueues the
 * call asynchronously, and then takes one of three routes: a 2xx response goes to a success
 * callback, any other HTTP status goes to a failure callback with the server's error message, and
 * a failed call (no response at all) goes to the same failure callback with the common error
 * string. The four list requests each feed their own list callback. Bid, archive, availability and
 * price each have their own success and failure pair. The context, the listener and the service
 * are fixed at construction and shared by every call.
 */
package com.caltelin.driverapp.bookings.presenter;

import android.content.Context;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.bookings.contract.BiddingsAPIContract;
import com.caltelin.driverapp.bookings.models.ArchivedBookingsReqParams;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.bookings.models.OfferedBookingsReqParams;
import com.caltelin.driverapp.bookings.network.BiddingsAPI;
import com.caltelin.driverapp.bookings.utils.JobPoolCategory;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.excel.cab9.driversapp.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Calls the job pool endpoints and answers through ViewInteract. Lists arrive as they are sent; a
 * missing body counts as an empty list.
 */
public class BiddingsAPIPresenter implements BiddingsAPIContract {

    /**
     * The four list requests share onFailureAPICall, so the failure callback alone does not say
     * which list failed. The other requests each have a dedicated failure method.
     */
    public interface ViewInteract {
        void onSuccessNewBiddingsList(List<JobPoolBidding> newBiddingsList);

        void onSuccessBiddingsList(List<JobPoolBidding> biddingsList);

        void onSuccessArchivedList(List<JobPoolBidding> archivedList);

        void onSuccessRecentBiddingList(List<JobPoolBidding> recentList);

        void onFailureAPICall(String message);

        void onSuccessBidOffer();

        void onFailureBidOffer(String message);

        void onSuccessBookingArchived();

        void onFailureBookingArchive(String message);

        void onSuccessBookingAvailableToBid(boolean isAvailable);

        void onFailureBookingAvailableToBid(String message);

        void onSuccessBiddingPrice(Double price, Integer position, JobPoolCategory jobPoolCategory);

        void onFailureBiddingPrice(String message, Integer position, JobPoolCategory jobPoolCategory);
    }

    /**
     * Used only to resolve the common error string on each failure.
     */
    private final Context mContext;
    private final ViewInteract mViewInteract;
    private final BiddingsAPI mBiddingsAPI;

    public BiddingsAPIPresenter(Context context, ViewInteract viewInteract, ApplicationClass applicationClass) {
        this.mContext = context;
        this.mViewInteract = viewInteract;
        // The service comes from getRetrofitInstance, not the driver instance that
        // BookingsAPIPresenter uses, and is built once per presenter.
        this.mBiddingsAPI = applicationClass.getRetrofitInstance(BiddingsAPI.class);
    }

    @Override
    public void getAllJobPoolBookings(String token, int pageNo, int pageSize, String startDate, String endDate) {
        // Retrofit runs the call off the main thread and, on Android, delivers onResponse and
        // onFailure on the main thread, so the view methods can touch the UI directly.
        mBiddingsAPI.getJobPoolBookings("Bearer " + token, pageNo, pageSize, startDate, endDate).enqueue(new Callback<List<JobPoolBidding>>() {
            @Override
            public void onResponse(Call<List<JobPoolBidding>> call, Response<List<JobPoolBidding>> response) {
                // isSuccessful covers status codes 200 to 299. A 204 with no body therefore still
                // reaches onSuccessNewBiddingsList, as an empty list.
                if (response.isSuccessful()) {
                    mViewInteract.onSuccessNewBiddingsList(listOf(response));
                } else {
                    mViewInteract.onFailureAPICall(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<List<JobPoolBidding>> call, Throwable t) {
                // The throwable is only logged. The user sees the common message, never the
                // exception text.
                Timber.i(t);
                mViewInteract.onFailureAPICall(getCommonErrorMessage());
            }
        });
    }

    /**
     * Same endpoint as getAllJobPoolBookings; the caller passes the selected day as the range.
     */
    @Override
    public void getFilteredJobPoolBookings(String token, String startDate, String endDate, int pageNo, int pageSize) {
        // The arguments arrive in a different order here (dates before page). They are reordered
        // when delegating, so swapping them would send the dates as page numbers.
        getAllJobPoolBookings(token, pageNo, pageSize, startDate, endDate);
    }

    /**
     * The body carries the page and the range. The separate page and range arguments repeat the
     * caller's defaults and are not sent.
     */
    @Override
    public void getArchivedBookings(String token, ArchivedBookingsReqParams archivedBookingsReqParams, int pageNo, int pageSize, String startDate, String endDate) {
        // Only the token and the params object reach the service.
        mBiddingsAPI.getArchivedBookings("Bearer " + token, archivedBookingsReqParams).enqueue(new Callback<List<JobPoolBidding>>() {
            @Override
            public void onResponse(Call<List<JobPoolBidding>> call, Response<List<JobPoolBidding>> response) {
                if (response.isSuccessful()) {
                    mViewInteract.onSuccessArchivedList(listOf(response));
                } else {
                    mViewInteract.onFailureAPICall(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<List<JobPoolBidding>> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureAPICall(getCommonErrorMessage());
            }
        });
    }

    /**
     * As getArchivedBookings: the body carries the page and the range.
     */
    @Override
    public void getOfferedBookings(String token, OfferedBookingsReqParams offeredBookingsReqParams, int pageNo, int pageSize, String startDate, String endDate) {
        mBiddingsAPI.getOfferedBookings("Bearer " + token, offeredBookingsReqParams).enqueue(new Callback<List<JobPoolBidding>>() {
            @Override
            public void onResponse(Call<List<JobPoolBidding>> call, Response<List<JobPoolBidding>> response) {
                if (response.isSuccessful()) {
                    // Offered bookings are delivered through onSuccessBiddingsList, the callback
                    // for the bidded list.
                    mViewInteract.onSuccessBiddingsList(listOf(response));
                } else {
                    mViewInteract.onFailureAPICall(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<List<JobPoolBidding>> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureAPICall(getCommonErrorMessage());
            }
        });
    }

    @Override
    public void getRecentJobs(String token) {
        // No paging or date range is sent for recent jobs.
        mBiddingsAPI.getRecentJobs("Bearer " + token).enqueue(new Callback<List<JobPoolBidding>>() {
            @Override
            public void onResponse(Call<List<JobPoolBidding>> call, Response<List<JobPoolBidding>> response) {
                if (response.isSuccessful()) {
                    mViewInteract.onSuccessRecentBiddingList(listOf(response));
                } else {
                    mViewInteract.onFailureAPICall(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<List<JobPoolBidding>> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureAPICall(getCommonErrorMessage());
            }
        });
    }

    @Override
    public void setBidOfferOnBooking(String token, Double amount, String bookingId) {
        // The body is a one-field JSON object, for example {"Amount": 12.5}. The booking id
        // travels as a separate argument to setBidOffer.
        JsonObject body = new JsonObject();
        body.addProperty("Amount", amount);
        mBiddingsAPI.setBidOffer("Bearer " + token, bookingId, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    mViewInteract.onSuccessBidOffer();
                } else {
                    // The server's reason for refusing a bid, such as a non-2xx status, is passed
                    // on through getErrorMessage.
                    mViewInteract.onFailureBidOffer(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureBidOffer(getCommonErrorMessage());
            }
        });
    }

    @Override
    public void setBookingAsArchive(String token, String bookingId) {
        // Archiving sends no body, only the token and the booking id.
        mBiddingsAPI.setBookingAsArchive("Bearer " + token, bookingId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    mViewInteract.onSuccessBookingArchived();
                } else {
                    mViewInteract.onFailureBookingArchive(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureBookingArchive(getCommonErrorMessage());
            }
        });
    }

    /**
     * Success only when the server says the booking is still open to bids; a closed booking
     * answers through onFailureBookingAvailableToBid with the server's message.
     */
    @Override
    public void checkBookingAvailableToBid(String token, String bookingId) {
        mBiddingsAPI.checkBookingAvailableToBid("Bearer " + token, bookingId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // The body is null-checked before has() is called. Trace: a 2xx with
                // {"IsAvailable": true} calls the success method with true. A 2xx with
                // {"IsAvailable": false, "Message": "Closed"} falls to the next branch and reports
                // "Closed". The success method is only ever called with true.
                if (response.isSuccessful() && body != null && body.has("IsAvailable") && body.get("IsAvailable").getAsBoolean()) {
                    mViewInteract.onSuccessBookingAvailableToBid(true);
                } else if (response.isSuccessful()) {
                    // A 2xx that is missing IsAvailable or has it false takes its text from the
                    // body's Message, or from the common message.
                    mViewInteract.onFailureBookingAvailableToBid(getMessage(body));
                } else {
                    mViewInteract.onFailureBookingAvailableToBid(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureBookingAvailableToBid(getCommonErrorMessage());
            }
        });
    }

    /**
     * The position and category are handed back unchanged, so the caller can find the row again.
     */
    @Override
    public void getBiddingBookingPrice(String token, String bookingId, final int position, final JobPoolCategory jobPoolCategory) {
        mBiddingsAPI.getBookingPrice("Bearer " + token, bookingId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // Trace: {"Price": 12.5} gives onSuccessBiddingPrice(12.5, position, category). A
                // missing "Price", or {"Price": null}, goes to the failure method even when the
                // status is 2xx.
                if (response.isSuccessful() && body != null && body.has("Price") && !body.get("Price").isJsonNull()) {
                    mViewInteract.onSuccessBiddingPrice(body.get("Price").getAsDouble(), position, jobPoolCategory);
                } else {
                    mViewInteract.onFailureBiddingPrice(getErrorMessage(response), position, jobPoolCategory);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                // Position and category are captured as final parameters, so every outcome,
                // including a network failure, carries them back.
                mViewInteract.onFailureBiddingPrice(getCommonErrorMessage(), position, jobPoolCategory);
            }
        });
    }

    /**
     * Never returns null, so list callbacks can iterate without a check. Each empty result is a
     * new ArrayList.
     */
    private List<JobPoolBidding> listOf(Response<List<JobPoolBidding>> response) {
        return response.body() != null ? response.body() : new ArrayList<JobPoolBidding>();
    }

    /**
     * Returns the body's "Message" unless the body is null, lacks the key or holds JSON null. In
     * those cases it returns the common message.
     */
    private String getMessage(JsonObject body) {
        if (body != null && body.has("Message") && !body.get("Message").isJsonNull()) {
            return body.get("Message").getAsString();
        }
        return getCommonErrorMessage();
    }

    /**
     * The server's "Message" from the error body, or the common error message.
     */
    private String getErrorMessage(Response<?> response) {
        return FunctionUtils.getErrorMessage(response, getCommonErrorMessage());
    }

    private String getCommonErrorMessage() {
        // Looked up through mContext each time rather than cached.
        return mContext.getString(R.string.common_error_message);
    }
}
