/*
 * Wraps the booking endpoints of the driver Retrofit service: flag-down bookings, booking details,
 * upcoming bookings, waiting time and offer actions. Each public method prefixes the token with
 * "Bearer " and enqueues the call. Its callback reads mViewInteract only when the answer arrives,
 * so it can be attached or replaced with setPresenterListener after the request is made, and
 * answers that arrive while it is null are dropped after any logging. The three flag-down requests
 * share onFlagDownBookingFailure as their failure path. Details and waiting-time requests share
 * one callback that returns the booking through onSuccessBookingDetails. Network failures report
 * mErrorMessage, a generic string resolved once at construction.
 */
package com.caltelin.driverapp.bookings.presenter;

import android.content.Context;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.bookings.contract.BookingsAPIContract;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingExpenses;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.ExpenseTypes;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.caltelin.driverapp.bookings.network.BookingsAPI;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.excel.cab9.driversapp.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Calls the booking endpoints and answers through the ViewInteract listener, which may also be
 * set after a call has been made (the answer arrives later on the main thread).
 */
public class BookingsAPIPresenter implements BookingsAPIContract {

    Context mContext;
    /**
     * Resolved once in the constructor. It is both the network-failure text and the fallback for
     * HTTP error bodies.
     */
    String mErrorMessage;
    /**
     * May be null. Every response handler checks it before use.
     */
    ViewInteract mViewInteract;
    ApplicationClass applicationClass;
    BookingsAPI bookingsAPI;

    public BookingsAPIPresenter(Context context, ViewInteract viewInteract, ApplicationClass applicationClass) {
        this.mContext = context;
        this.mViewInteract = viewInteract;
        this.applicationClass = applicationClass;
        // Uses the driver Retrofit instance, unlike BiddingsAPIPresenter's getRetrofitInstance.
        this.bookingsAPI = applicationClass.getDriverRetrofitInstance(BookingsAPI.class);
        this.mErrorMessage = applicationClass.getString(R.string.common_error_message);
    }

    public BookingsAPIPresenter(Context context, ApplicationClass applicationClass) {
        // Leaves the listener null. Answers to requests made before setPresenterListener is called
        // are discarded.
        this(context, null, applicationClass);
    }

    /**
     * Because callbacks read the field at delivery time, a request made under one listener is
     * answered to whichever listener is set when the response arrives.
     */
    public void setPresenterListener(ViewInteract viewInteract) {
        this.mViewInteract = viewInteract;
    }

    @Override
    public void createFlagDownBooking(String token) {
        bookingsAPI.createFlagDownBooking("Bearer " + token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Returning here drops the response silently, with nothing logged.
                if (mViewInteract == null) return;
                // Trace: a 2xx with {"Id": "abc"} reports the new booking id "abc". A 2xx with no
                // body, or without "Id", is treated as a failure.
                if (response.isSuccessful() && response.body() != null && response.body().has("Id")) {
                    mViewInteract.onFlagDownBookingCreated(response.body().get("Id").getAsString());
                } else {
                    mViewInteract.onFlagDownBookingFailure(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                // The throwable is logged before the listener check, so network errors are
                // recorded even with no listener.
                if (mViewInteract != null) mViewInteract.onFlagDownBookingFailure(mErrorMessage);
            }
        });
    }

    @Override
    public void completeFlagDownBooking(String token, String bookingId) {
        bookingsAPI.completeFlagDownBooking("Bearer " + token, bookingId).enqueue(new Callback<FlagDownBookingComplete>() {
            @Override
            public void onResponse(Call<FlagDownBookingComplete> call, Response<FlagDownBookingComplete> response) {
                if (mViewInteract == null) return;
                // A 2xx with an empty body still counts as a failure, since there is no completion
                // data to pass on.
                if (response.isSuccessful() && response.body() != null) {
                    mViewInteract.onFlagDownBookingCompleted(response.body());
                } else {
                    mViewInteract.onFlagDownBookingFailure(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<FlagDownBookingComplete> call, Throwable t) {
                Timber.i(t);
                if (mViewInteract != null) mViewInteract.onFlagDownBookingFailure(mErrorMessage);
            }
        });
    }

    @Override
    public void updateFlagDownBookingCost(String token, String bookingId, String amount) {
        // The amount is sent as the string the caller gives, unparsed, in a one-entry map under
        // "Amount".
        Map<String, String> body = new HashMap<>();
        body.put("Amount", amount);
        bookingsAPI.updateFlagDownBookingCost("Bearer " + token, bookingId, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mViewInteract == null) return;
                if (response.isSuccessful()) {
                    // When the body has no "Message", the fixed text "Booking cost updated" is
                    // shown.
                    mViewInteract.onFlagDownBookingUpdate(getMessage(response.body(), "Booking cost updated"));
                } else {
                    mViewInteract.onFlagDownBookingFailure(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                if (mViewInteract != null) mViewInteract.onFlagDownBookingFailure(mErrorMessage);
            }
        });
    }

    @Override
    public void fetchBookingDetails(String token, String bookingId) {
        // Uses the shared details callback, so the result reaches onSuccessBookingDetails.
        bookingsAPI.getBookingDetails("Bearer " + token, bookingId).enqueue(bookingDetailsCallback());
    }

    @Override
    public void fetchUpcomingBookings(String token) {
        bookingsAPI.getUpcomingBookings("Bearer " + token).enqueue(new Callback<List<BookingsResponse>>() {
            @Override
            public void onResponse(Call<List<BookingsResponse>> call, Response<List<BookingsResponse>> response) {
                if (mViewInteract == null) return;
                // A 2xx with an empty body is reported through onFailureAPICall.
                if (response.isSuccessful() && response.body() != null) {
                    mViewInteract.onSuccessBookingsList(response.body());
                } else {
                    mViewInteract.onFailureAPICall(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<List<BookingsResponse>> call, Throwable t) {
                Timber.i(t);
                if (mViewInteract != null) mViewInteract.onFailureAPICall(mErrorMessage);
            }
        });
    }

    /**
     * Adds the minutes to the booking's waiting time; the updated booking comes back through
     * onSuccessBookingDetails.
     */
    @Override
    public void updateWaitingTime(String token, String bookingId, String minutes) {
        Map<String, String> body = new HashMap<>();
        // minutes is sent as given, as a string, under "WaitingTime".
        body.put("WaitingTime", minutes);
        bookingsAPI.updateWaitingTime("Bearer " + token, bookingId, body).enqueue(bookingDetailsCallback());
    }

    @Override
    public void bookingOfferAction(String token, String offerId, final String action) {
        Map<String, String> body = new HashMap<>();
        body.put("Action", action);
        bookingsAPI.bookingOfferAction("Bearer " + token, offerId, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mViewInteract == null) return;
                if (response.isSuccessful()) {
                    mViewInteract.onBookingOfferActionSuccess(getMessage(response.body(), action));
                } else {
                    mViewInteract.onBookingOfferActionFailure(getErrorMessage(response), action);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                if (mViewInteract != null) mViewInteract.onBookingOfferActionFailure(mErrorMessage, action);
            }
        });
    }

    /**
     * A new callback is made for each request. It reads mViewInteract only on delivery, like the
     * other handlers.
     */
    private Callback<BookingDetails> bookingDetailsCallback() {
        return new Callback<BookingDetails>() {
            @Override
            public void onResponse(Call<BookingDetails> call, Response<BookingDetails> response) {
                if (mViewInteract == null) return;
                if (response.isSuccessful() && response.body() != null) {
                    mViewInteract.onSuccessBookingDetails(response.body());
                } else {
                    mViewInteract.onFailureAPICall(getErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<BookingDetails> call, Throwable t) {
                Timber.i(t);
                if (mViewInteract != null) mViewInteract.onFailureAPICall(mErrorMessage);
            }
        };
    }

    private String getMessage(JsonObject body, String fallback) {
        // Only the key's presence is checked. The fallback is used when the body is null or has no
        // "Message".
        if (body != null && body.has("Message")) {
            return body.get("Message").getAsString();
        }
        return fallback;
    }

    /**
     * The back end answers errors with {"Message": "..."}; anything else gives the generic text.
     */
    private String getErrorMessage(Response<?> response) {
        return FunctionUtils.getErrorMessage(response, mErrorMessage);
    }

    public interface ViewInteract {
        void onSuccessBookingsList(List<BookingsResponse> bookingsResponseList);

        void onSuccessBookingExpenses(ArrayList<BookingExpenses> bookingExpenses);

        void onSuccessBookingDetails(BookingDetails bookingDetails);

        void onSuccessExpenseTypes(ArrayList<ExpenseTypes> expenseTypes);

        void onBookingStatusSuccess(String message);

        void onBookingStatusFailure(String message);

        void onFailureAPICall(String message);

        void onAddExpense(String message);

        void onEditStopFailure();

        void onAPISuccess();

        void onCompleteAsDirectedBooking(String message);

        void onSignatureUpload(String message);

        void onRatingPassenger(boolean isSuccess);

        void onCanDriverStart(boolean canStart);

        void onCanDriverStartError();

        void onFlagDownBookingUpdate(String message);

        void onFlagDownBookingCreated(String bookingId);

        void onAddStopSuccess();

        void onDriverAcknowledge(String message);

        void onAmendStopSuccess();

        void onFlagDownBookingFailure(String message);

        void onFlagDownBookingCompleted(FlagDownBookingComplete flagDownBookingComplete);

        void onBookingOfferActionSuccess(String message);

        void onBookingOfferActionFailure(String message, String action);
    }
}
