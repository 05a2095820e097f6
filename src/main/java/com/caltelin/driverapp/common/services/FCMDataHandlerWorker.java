/*
 * Turns a push message, delivered as a WorkManager job, into driver-facing behaviour.
 * createRequest packs title, type, body and payload into the job's input, and doWork builds three
 * API presenters that report back to this worker, then hands the inputs to processIntent, which
 * picks a handler by the type string. Most handlers first ask whether the app process is in the
 * foreground: if it is, they play an alert, show a banner or AlertDialogActivity, send local
 * broadcasts on one shared action, or start an API fetch; if not, they post a system notification
 * whose tap opens SplashScreenActivity with the payload and a type tag. API results return through
 * the presenter callbacks, of which only onSuccessBookingDetails, onSuccessBookingsList and
 * onSuccessNewBiddingsList do anything, writing into application state or preferences. The
 * presenters, the preferences repository and ADMIN_CHANNEL_ID are set in doWork, so every handler
 * relies on running after it.
 */
package com.caltelin.driverapp.common.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.bookings.contract.BiddingsAPIContract;
import com.caltelin.driverapp.bookings.contract.BookingsAPIContract;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingExpenses;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.ExpenseTypes;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.presenter.BiddingsAPIPresenter;
import com.caltelin.driverapp.bookings.presenter.BookingsAPIPresenter;
import com.caltelin.driverapp.bookings.utils.JobPoolCategory;
import com.caltelin.driverapp.common.activities.AlertDialogActivity;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.activities.SplashScreenActivity;
import com.caltelin.driverapp.common.contract.CommonAPIContract;
import com.caltelin.driverapp.common.models.BookingOfferInterfaceModel;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.locationparsing.GoogleAddressPredictions;
import com.caltelin.driverapp.common.models.placesId.GooglePlacesGeocoding;
import com.caltelin.driverapp.common.presenter.CommonPresenter;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;
import com.sumup.merchant.reader.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements the three presenter callback interfaces so the presenters created in doWork can
 * deliver their API results to this worker.
 */
public class FCMDataHandlerWorker extends Worker implements CommonPresenter.viewInteract, BookingsAPIPresenter.ViewInteract, BiddingsAPIPresenter.ViewInteract {

    private static final String TAG = "FCMDataHandlerWorker";
    /**
     * Context handed to the constructor; getApplicationInstance casts it to ApplicationClass, so
     * any other kind of context makes those calls throw ClassCastException.
     */
    Context mContext;
    /**
     * The three presenters stay null until doWork creates them, so a handler called before doWork
     * would throw on its first API call.
     */
    CommonAPIContract commonAPIContract;
    BookingsAPIContract bookingsAPIContract;
    BiddingsAPIContract biddingsAPIContract;
    /**
     * Written only by onSuccessBookingDetails, which also stores it on the application object.
     */
    RideFlowDetails rideFlowDetails;
    SharedPreferencesRepository mPreferencesRepository;
    /**
     * Null until showNotification assigns it, either directly or inside setupChannels on Android O
     * and later.
     */
    NotificationManager notificationManager;
    /**
     * Read from resources in doWork; the same id is used to create the channel and to build each
     * notification, so both must see the same value.
     */
    String ADMIN_CHANNEL_ID;
    /**
     * Appended to a yyyy-MM-dd date in getAllNewJobPools to form an ISO-8601 UTC timestamp at the
     * start of that day; endTime gives 23:59:00, not 23:59:59.
     */
    String startTime = "T00:00:00Z";
    String endTime = "T23:59:00Z";

    /**
     * Stores the context for later casts and system-service lookups; the message fields arrive
     * later through WorkerParameters input data.
     */
    public FCMDataHandlerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    /**
     * The four keys written here must match those read back in doWork. Data accepts null strings,
     * and a null type later throws inside processIntent, where it is caught and logged, so nothing
     * is shown.
     */
    public static OneTimeWorkRequest createRequest(String title, String type, String body, String payload) {
        Data.Builder inputBuilder = new Data.Builder();
        inputBuilder.putString("title", title);
        inputBuilder.putString("type", type);
        inputBuilder.putString("body", body);
        inputBuilder.putString("payload", payload);
        return new OneTimeWorkRequest.Builder(FCMDataHandlerWorker.class).setInputData(inputBuilder.build()).build();
    }

    /**
     * Runs on a WorkManager background thread, which is why every UI step in the handlers is
     * posted to the main looper or started as an activity. It returns success even when setup or
     * handling threw, so WorkManager never retries a message that failed.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            // Each presenter gets this worker as its view, so their responses land in the callback
            // methods further down.
            commonAPIContract = new CommonPresenter(mContext, this, getApplicationInstance());
            bookingsAPIContract = new BookingsAPIPresenter(mContext, this, getApplicationInstance());
            biddingsAPIContract = new BiddingsAPIPresenter(mContext, this, getApplicationInstance());
            mPreferencesRepository = SharedPreferencesRepository.getInstance(mContext);
            // Must be set before showNotification or setupChannels run, because both use it as the
            // channel id.
            ADMIN_CHANNEL_ID = Utils.getString(R.string.default_notification_channel_id);

            String type = getInputData().getString("type");
            String title = getInputData().getString("title");
            String body = getInputData().getString("body");
            String payload = getInputData().getString("payload");
            // The argument order differs from createRequest: here body comes before type.
            processIntent(title, body, type, payload);

        } catch (Exception e) {
            Timber.i(e);
        }
        return Result.success();
    }

    /**
     * Matches type by exact, case-sensitive string comparison; any value not listed goes to
     * handleUnknownNotification. A null type throws NullPointerException on the first comparison,
     * which the catch below only logs.
     */
    void processIntent(String title, String body, String type, String payload) {

        try {

            if (type.equals("SHIFT_TIMEOUT_ALERT")) {

                // shift is about to end
                handleShiftTimeOutIntent(title, body, payload);

            } else if (type.equals("SHIFT_CLOSED_ALERT")) {

                // shift is closing
                handleShiftCloseIntent(title, body, payload);

            } else if (type.equals("NEW_BOOKING_OFFER")) {

                // booking offer for the driver
                handleNewBookingOfferIntent(title, body, payload);

            } else if (type.equals("NEW_BOOKING")) {

                // new booking allocated to driver
                handleNewBookingIntent(title, body, payload);

            } else if (type.equals("NEW_BIDDING")) {

                // new bidding allocated to driver
                handleNewBiddingIntent(title, body, payload);

            } else if (type.equals("BOOKING_UNALLOCATED")) {

                // a booking assigned to the driver has been unallocated
                handleBookingUnallocatedIntent(title, body, payload);

            } else if (type.equals("CANCEL_BIDDING")) {

                // the bidding allocated to driver is cancelled/removed by dispatch
                handleBiddingUnallocatedIntent(title, body, payload);

            } else if (type.equals("BOOKING_CHANGED")) {

                // The booking assigned to the driver, is changed and to view updated data driver must read it.
                handleBookingChangedIntent(title, body, payload);

            } else if (type.equals("NEW_CHAT_MESSAGE")) {

                //The driver received a new Chat message
                handleChatMessageIntent(title, body, payload);

            } else {
                handleUnknownNotification(title, body);
            }

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * In the foreground it parses the offer fields from the JSON payload and passes them to the
     * UI; in the background it only posts a notification and leaves parsing to whatever the tap
     * opens. A payload missing BookingId, OfferId or Expires makes get() throw JSONException,
     * which is logged and nothing is shown.
     */
    void handleNewBookingOfferIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                JSONObject jsonObject = new JSONObject(payload);
                String bookingId = jsonObject.get("BookingId").toString();
                String offerId = jsonObject.get("OfferId").toString();
                String expires = jsonObject.get("Expires").toString();
                // optInt gives 0 and optDouble gives NaN when the key is absent, so those values
                // reach the bundle instead of an exception.
                Integer pickupTime = jsonObject.optInt("PickupTime");
                Double pickupDistance = jsonObject.optDouble("PickupDistance");

                Bundle data = new Bundle();
                data.putString("offerId", offerId);
                data.putString("bookingId", bookingId);
                data.putString("expires", expires);
                data.putInt("PickupTime", pickupTime);
                data.putDouble("PickupDistance", pickupDistance);
                // Tags the bundle as raised inside the app, so receivers can tell it apart from a
                // notification tap.
                data.putString("type", "new_booking_offer_in_app");
                // If MainActivity is registered as running, the bundle goes straight to the
                // booking-offer sheet; otherwise MainActivity is launched carrying the bundle
                // under "notification_intent".
                if (isMainActivityRunning()) {
                    // Open BookingOffer BottomSheet Implementation on app running.
                    BookingOfferInterfaceModel.getInstance().openBookingOfferBottomSheet(data);
                } else {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("notification_intent", data);
                    // Starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mainIntent);
                }
            } else {
                PendingIntent contentIntent = getBookingOfferPendingIntent(payload);
                showNotification(title, body, payload, contentIntent);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    /**
     * In the foreground it plays the alert and shows a banner. An open MainActivity is told by
     * broadcast to refresh; without it, upcoming bookings are fetched so onSuccessBookingsList can
     * update the stored count.
     */
    void handleNewBookingIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                playNotificationSound();
                // The worker thread has no looper, so the banner toast is posted to the main
                // thread, where UI calls must run.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        UIStyleUtils.showBannerToast(getApplicationContext(), Utils.getString(R.string.title_booking_allocated));
                    }
                });
                if (isMainActivityRunning()) {
                    // Every broadcast in this worker uses this one action; receivers tell them
                    // apart by the "broadcast_intent", "intent" or "action" extras.
                    Intent intent = new Intent("com.caltelin.excel2go.driversapp.broadcast");
                    intent.putExtra("broadcast_intent", "refresh_booking");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } else {
                    bookingsAPIContract.fetchUpcomingBookings(getApplicationInstance().getAccessToken());
                }
            } else {
                PendingIntent contentIntent = getNewBookingPendingIntent(payload);
                showNotification(title, body, payload, contentIntent);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    /**
     * Same pattern as handleNewBookingIntent, but for biddings: without MainActivity,
     * getAllNewJobPools fetches the job pool and onSuccessNewBiddingsList stores the count.
     */
    void handleNewBiddingIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                playNotificationSound();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        UIStyleUtils.showBannerToast(getApplicationContext(), Utils.getString(R.string.title_bidding_allocated));
                    }
                });

                if (isMainActivityRunning()) {
                    Intent intent = new Intent("com.caltelin.excel2go.driversapp.broadcast");
                    intent.putExtra("broadcast_intent", "refresh_bidding");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } else {
                    getAllNewJobPools();
                }
            } else {
                PendingIntent contentIntent = getNewBiddingPendingIntent(payload);
                showNotification(title, body, payload, contentIntent);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    /**
     * The details fetch and the dialog start one after the other without waiting; the fetched
     * booking is handled later in onSuccessBookingDetails, which refreshes RideFlowActivity if it
     * is open.
     */
    void handleBookingChangedIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                playNotificationSound();
                JSONObject jsonObject = new JSONObject(payload);
                String bookingId = jsonObject.get("BookingId").toString();
                bookingsAPIContract.fetchBookingDetails(getApplicationInstance().getAccessToken(), bookingId);

                Intent alertDialog = new Intent(getApplicationContext(), AlertDialogActivity.class);
                alertDialog.putExtra("title", title);
                alertDialog.putExtra("message", body);
                alertDialog.putExtra("button", Utils.getString(R.string.title_ok));
                alertDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(alertDialog);

            } else {
                PendingIntent contentIntent = getBookingChangedPendingIntent(payload);
                showNotification(title, body, payload, contentIntent);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    /**
     * Only acts in the foreground; in the background nothing is posted, and the payload is never
     * read.
     */
    void handleShiftTimeOutIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                playNotificationSound();
                Intent alertDialog = new Intent(getApplicationContext(), AlertDialogActivity.class);
                alertDialog.putExtra("title", title);
                alertDialog.putExtra("message", body);
                alertDialog.putExtra("button", Utils.getString(R.string.title_ok));
                alertDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(alertDialog);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * In the foreground, the Offline status is written both to the in-memory MobileState and to
     * preferences before the broadcast is sent, so a receiver that reads either one sees the new
     * value. In the background, only a notification is posted and neither status is changed.
     */
    void handleShiftCloseIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                playNotificationSound();
                getApplicationInstance().getMobileState().setDriverStatus("Offline");
                mPreferencesRepository.setStringValue("driver_status", "Offline");
                // on shift close, broadcast the shift closed action
                Intent intent = new Intent("com.caltelin.excel2go.driversapp.broadcast");
                intent.putExtra("broadcast_intent", "shift_closed");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                // navigate to inside app alert activity
                Intent alertDialog = new Intent(getApplicationContext(), AlertDialogActivity.class);
                alertDialog.putExtra("title", title);
                alertDialog.putExtra("message", body);
                alertDialog.putExtra("button", Utils.getString(R.string.title_ok));
                alertDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(alertDialog);

            } else {
                PendingIntent contentIntent = getShiftClosePendingIntent(payload);
                showNotification(title, body, payload, contentIntent);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * In the foreground, an open RideFlowActivity gets a broadcast keyed by "intent"; otherwise a
     * dialog is shown. In both cases a second broadcast then asks the main screen to refresh. In
     * the background, the notification's tap intent is the one built by
     * getNewBiddingPendingIntent, tagged NEW_BIDDING.
     */
    void handleBookingUnallocatedIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                playNotificationSound();

                // Parsing happens after the sound has started, so a payload without BookingId
                // still plays the alert but throws before either broadcast or the dialog.
                JSONObject jObj = new JSONObject(payload);
                String bookingId = jObj.get("BookingId").toString();

                if (getApplicationInstance().runningActivities.contains("RideFlowActivity")) {

                    // on booking unallocated, send broadcast which is handled by the ride flow activity
                    Intent intent = new Intent("com.caltelin.excel2go.driversapp.broadcast");
                    intent.putExtra("intent", "refresh_activity");
                    intent.putExtra("booking_status", "unallocated");
                    intent.putExtra("bookingId", bookingId);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                } else {
                    // navigate to inside app alert activity
                    Intent alertDialog = new Intent(getApplicationContext(), AlertDialogActivity.class);
                    alertDialog.putExtra("title", title);
                    alertDialog.putExtra("message", body);
                    alertDialog.putExtra("button", Utils.getString(R.string.title_ok));
                    alertDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(alertDialog);
                }

                // on booking unallocated, broadcast a refresh request to the main activity
                Intent mainIntent = new Intent("com.caltelin.excel2go.driversapp.broadcast");
                mainIntent.putExtra("broadcast_intent", "main_activity_refresh");
                mainIntent.putExtra("action", "unallocated");
                mainIntent.putExtra("bookingId", bookingId);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mainIntent);

            } else {
                PendingIntent contentIntent = getNewBiddingPendingIntent(payload);
                showNotification(title, body, payload, contentIntent);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Runs the same way in foreground and background: it only broadcasts the booking id with
     * action "unallocated" and no "broadcast_intent" extra. Title and body are unused, and a
     * payload without BookingId ends in the logged JSONException.
     */
    void handleBiddingUnallocatedIntent(String title, String body, String payload) {
        try {
            JSONObject jObj = new JSONObject(payload);
            String bookingId = jObj.get("BookingId").toString();
            Intent intent = new Intent("com.caltelin.excel2go.driversapp.broadcast");
            intent.putExtra("action", "unallocated");
            intent.putExtra("bookingId", bookingId);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * The only foreground branch that shows a banner without calling playNotificationSound.
     */
    void handleChatMessageIntent(String title, String body, String payload) {
        try {
            if (isAppOnForeground()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        UIStyleUtils.showBannerToast(getApplicationContext(), Utils.getString(R.string.notification_new_chat_message));
                    }
                });
            } else {
                PendingIntent contentIntent = getChatMessagePendingIntent(payload);
                showNotification(title, body, payload, contentIntent);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Takes no payload, so the background notification carries none; failures here are printed to
     * the stack trace rather than logged through Timber.
     */
    void handleUnknownNotification(String title, String body) {
        try {
            if (isAppOnForeground()) {
                playNotificationSound();
                Intent alertDialog = new Intent(getApplicationContext(), AlertDialogActivity.class);
                alertDialog.putExtra("title", title);
                alertDialog.putExtra("message", body);
                alertDialog.putExtra("button", Utils.getString(R.string.title_ok));
                alertDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(alertDialog);
            } else {
                PendingIntent contentIntent = getUnknownNotificationPendingIntent();
                showNotification(title, body, null, contentIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures notificationManager is set on every path before notify is called. On Android O and
     * later the channel is created on each call; creating a channel with an existing id does not
     * add a second one. The payload parameter is not used when building the notification.
     */
    void showNotification(String title, String body, String payload, PendingIntent contentIntent) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setupChannels();
            } else {
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // A random id from 0 up to 59999, so a new notification usually does not replace an
            // earlier one still shown.
            int notificationId = new Random().nextInt(60000);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // On Android O and later the channel's settings decide sound, vibration and
            // importance, so the builder's sound, vibrate and priority values take effect only on
            // older versions.
            Notification notification = new NotificationCompat.Builder(mContext, ADMIN_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notifications_launcher)
                    .setContentTitle(title)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_notifications_launcher))
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(soundUri, AudioManager.STREAM_ALARM)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{400, 700})
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setColor(mContext.getResources().getColor(R.color.colorPrimary))
                    .setChannelId(ADMIN_CHANNEL_ID)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();

            notificationManager.notify(notificationId, notification);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Every tap intent targets SplashScreenActivity with CLEAR_TOP, the raw payload and an
     * "intent" tag naming the message type. A random request code keeps each PendingIntent
     * distinct, so one notification's extras do not overwrite another's, and FLAG_ONE_SHOT lets
     * each fire only once.
     */
    private PendingIntent getBookingOfferPendingIntent(String payload) {
        Intent booking_offer = new Intent(mContext, SplashScreenActivity.class);
        booking_offer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        booking_offer.putExtra("payload", payload);
        booking_offer.putExtra("intent", "NEW_BOOKING_OFFER");
        return PendingIntent.getActivity(mContext, new Random().nextInt(), booking_offer, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getNewBookingPendingIntent(String payload) {
        Intent new_booking = new Intent(mContext, SplashScreenActivity.class);
        new_booking.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new_booking.putExtra("payload", payload);
        new_booking.putExtra("intent", "NEW_BOOKING");
        return PendingIntent.getActivity(mContext, new Random().nextInt(), new_booking, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getNewBiddingPendingIntent(String payload) {
        Intent new_bidding = new Intent(mContext, SplashScreenActivity.class);
        new_bidding.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new_bidding.putExtra("payload", payload);
        new_bidding.putExtra("intent", "NEW_BIDDING");
        return PendingIntent.getActivity(mContext, new Random().nextInt(), new_bidding, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getBookingChangedPendingIntent(String payload) {
        Intent booking_changed = new Intent(mContext, SplashScreenActivity.class);
        booking_changed.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        booking_changed.putExtra("payload", payload);
        booking_changed.putExtra("intent", "BOOKING_CHANGED");
        return PendingIntent.getActivity(mContext, new Random().nextInt(), booking_changed, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getChatMessagePendingIntent(String payload) {
        Intent chat_message = new Intent(mContext, SplashScreenActivity.class);
        chat_message.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chat_message.putExtra("payload", payload);
        chat_message.putExtra("intent", "NEW_CHAT_MESSAGE");
        return PendingIntent.getActivity(mContext, new Random().nextInt(), chat_message, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getShiftClosePendingIntent(String payload) {
        Intent shiftClosedIntent = new Intent(mContext, SplashScreenActivity.class);
        shiftClosedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shiftClosedIntent.putExtra("payload", payload);
        shiftClosedIntent.putExtra("intent", "SHIFT_CLOSED_ALERT");
        return PendingIntent.getActivity(mContext, new Random().nextInt(), shiftClosedIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Puts no payload extra and tags the intent as SHIFT_CLOSED_ALERT.
     */
    private PendingIntent getUnknownNotificationPendingIntent() {
        Intent unknownNotificationIntent = new Intent(mContext, SplashScreenActivity.class);
        unknownNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        unknownNotificationIntent.putExtra("intent", "SHIFT_CLOSED_ALERT");
        return PendingIntent.getActivity(mContext, new Random().nextInt(), unknownNotificationIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Posted to the main thread, where it raises the music stream to its maximum with no volume UI
     * (flags 0) and plays the raw alert once. The player is released when playback completes, or
     * at once if it is not playing right after start(). The try here only covers posting the task;
     * an exception inside it is thrown later on the main thread, outside this catch.
     */
    public void playNotificationSound() {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // Increasing Volume level
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
                mp.setLooping(false);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
                if (!mp.isPlaying()) {
                    mp.release();
                }
            });
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Only reached on Android O and later, as showNotification checks the version first. It builds
     * a high-importance channel with red lights and vibration and assigns notificationManager as a
     * side effect.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void setupChannels() {
        NotificationChannel adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, "Driver App", NotificationManager.IMPORTANCE_HIGH);
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        adminChannel.setDescription("Android Driver App");
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        notificationManager.createNotificationChannel(adminChannel);
    }

    /**
     * The empty callbacks here and below exist only to satisfy the presenter interfaces; this
     * worker ignores those results.
     */
    @Override
    public void onBookingOfferActionSuccess(String offerStatus) {

    }

    @Override
    public void onBookingOfferActionFailure(String message, String bookingId) {

    }

    @Override
    public void onGooglePredictionsFailure(String message) {

    }

    @Override
    public void onFailureInitialState() {

    }

    @Override
    public void onAPISuccess() {

    }

    @Override
    public void onCanDriverStartError() {

    }

    @Override
    public void onCompleteAsDirectedBooking(String message) {

    }

    @Override
    public void onFailureBookingAvailableToBid(String message) {

    }

    @Override
    public void onSuccessBookingAvailableToBid(boolean canBid) {

    }

    @Override
    public void onSuccessBookingArchived() {

    }

    @Override
    public void onFailureBookingArchive(String message) {

    }

    @Override
    public void onFailureAPICall(String message) {

    }

    @Override
    public void onSuccessGoogleGeoCoding(GooglePlacesGeocoding results) {

    }

    @Override
    public void onSuccessInitialState(Response<MobileState> response) {

    }

    @Override
    public void onBookingStatusSuccess(String message) {

    }

    @Override
    public void onBookingStatusFailure(String message) {

    }

    @Override
    public void onSuccessGooglePredictions(GoogleAddressPredictions predictions) {

    }

    @Override
    public void onSuccessExpenseTypes(ArrayList<ExpenseTypes> expenseTypes) {

    }

    @Override
    public void onSuccessBookingExpenses(ArrayList<BookingExpenses> expenses) {

    }

    @Override
    public void onEditStopFailure() {

    }

    @Override
    public void onAddStopSuccess() {

    }

    @Override
    public void onAmendStopSuccess() {

    }

    /**
     * Reached after the fetch started in handleBookingChangedIntent. If the application already
     * holds RideFlowDetails, that object is kept and the fetched results are not applied; only
     * when none exists is a new one built from them. The broadcast takes its booking id from the
     * kept or new object and is sent only while RideFlowActivity is registered as running.
     */
    @Override
    public void onSuccessBookingDetails(BookingDetails results) {

        try {
            if (getApplicationInstance().getRideFlowDetails() != null) {
                rideFlowDetails = getApplicationInstance().getRideFlowDetails();
            } else {
                rideFlowDetails = new RideFlowDetails(results);
            }
            getApplicationInstance().setRideFlowDetails(rideFlowDetails);
            if (getApplicationInstance().runningActivities.contains("RideFlowActivity")) {
                // on booking changed, send broadcast which is handled by the ride flow activity
                Intent intent = new Intent("com.caltelin.excel2go.driversapp.broadcast");
                intent.putExtra("intent", "refresh_activity");
                intent.putExtra("booking_status", "updated");
                intent.putExtra("bookingId", rideFlowDetails.getId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            Timber.i(e);
        }

    }

    /**
     * Stores the count only for a non-empty list, so a null or empty response leaves the
     * previously stored count unchanged.
     */
    @Override
    public void onSuccessBookingsList(List<BookingsResponse> bookingsResponseList) {
        if (bookingsResponseList != null && bookingsResponseList.size() > 0) {
            mPreferencesRepository.setUpcomingBookingCount(bookingsResponseList.size());
        }
    }

    /**
     * Same rule as onSuccessBookingsList: a null or empty job-pool list leaves the stored count
     * unchanged.
     */
    @Override
    public void onSuccessNewBiddingsList(List<JobPoolBidding> newBiddingsResponseList) {
        if (newBiddingsResponseList != null && newBiddingsResponseList.size() > 0) {
            mPreferencesRepository.setJobPoolBookingCount(newBiddingsResponseList.size());
        }
    }

    @Override
    public void onSuccessArchivedList(List<JobPoolBidding> archivedNewBiddingsList) {

    }

    @Override
    public void onSuccessRecentBiddingList(List<JobPoolBidding> recentNewBiddingsList) {

    }

    @Override
    public void onRatingPassenger(boolean ratingSuccess) {

    }

    @Override
    public void onFlagDownBookingFailure(String message) {

    }

    @Override
    public void onFlagDownBookingCreated(String flagDownBookingRes) {

    }

    @Override
    public void onFlagDownBookingCompleted(FlagDownBookingComplete response) {

    }

    @Override
    public void onFlagDownBookingUpdate(String message) {
    }

    @Override
    public void onSignatureUpload(String message) {
    }

    /**
     * Casts the context saved by the constructor; every access to tokens, mobile state and
     * runningActivities goes through this cast.
     */
    private ApplicationClass getApplicationInstance() {
        return (ApplicationClass) mContext;
    }

    @Override
    public void onAddExpense(String message) {

    }

    @Override
    public void onDriverAcknowledge(String message) {

    }

    @Override
    public void onCanDriverStart(boolean startTrip) {

    }

    @Override
    public void onSuccessBiddingPrice(Double userPrice, Integer bidCount, JobPoolCategory jobPoolCategory) {

    }

    @Override
    public void onFailureBiddingPrice(String message, Integer bookingId, JobPoolCategory jobPoolCategory) {

    }

    @Override
    public void onSuccessBiddingsList(List<JobPoolBidding> newBiddingsResponseList) {

    }

    @Override
    public void onSuccessBidOffer() {

    }

    @Override
    public void onFailureBidOffer(String message) {

    }

    /**
     * Requests page 1, 50 items per page, of job-pool bookings from the start of yesterday to the
     * end of the day seven days ahead. For example, with today as day D, the range is D-1 plus
     * "T00:00:00Z" through D+7 plus "T23:59:00Z". Dates come from the device's default time zone
     * but carry the Z (UTC) suffix.
     */
    void getAllNewJobPools() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar currentCalendar = Calendar.getInstance();
            // The current date is only logged and is not part of the request.
            Timber.i("currentDate:" + sdf.format(currentCalendar.getTime()));

            Calendar previousCalendar = Calendar.getInstance();
            previousCalendar.add(Calendar.DATE, -1);
            String previousDate = sdf.format(previousCalendar.getTime()) + startTime;
            Timber.i("previousDate: " + previousDate);

            Calendar nextWeekCalendar = Calendar.getInstance();
            nextWeekCalendar.add(Calendar.DATE, 7);
            String nextWeekDate = sdf.format(nextWeekCalendar.getTime()) + endTime;
            Timber.i("nextWeekDate: " + nextWeekDate);

            int pageNo = 1;
            int offsetSize = 50;

            biddingsAPIContract.getAllJobPoolBookings(getApplicationInstance().getAccessToken(), pageNo, offsetSize, previousDate, nextWeekDate);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Reports true only when a running process has IMPORTANCE_FOREGROUND and a name equal to this
     * package. A null process list or any exception gives false, which sends the handlers to their
     * notification branch.
     */
    private boolean isAppOnForeground() {
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = mContext.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        return false;
    }

    /**
     * A plain membership test on the application's runningActivities collection by the simple name
     * "MainActivity"; the result is boxed as Boolean.
     */
    private Boolean isMainActivityRunning() {
        return getApplicationInstance().runningActivities.contains("MainActivity");
    }
}
