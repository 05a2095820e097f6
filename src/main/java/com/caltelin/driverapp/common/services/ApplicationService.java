/*
 * Runs a started, unbound foreground service that takes high-accuracy location fixes, stores each
 * on the application object and sends it over a socket.io connection as SEND_LOCATION, then
 * broadcasts it locally along with the socket state. onCreate must run first: it reads the access
 * token, builds the socket with that token, starts a one-minute timer that emits the driver's
 * shift status, and schedules a keep-alive alarm. onStartCommand with the "start_service" action
 * then puts the service in the foreground and starts location updates on the main looper. When the
 * token's expiry check fails, the login API is called for a new token and the socket is rebuilt
 * with it. During an in-progress ride, moving more than 250 m from the last wait-time position
 * sends the elapsed waiting minutes to the server, with a flag allowing one request at a time.
 */
package com.caltelin.driverapp.common.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.auth.models.LoginResponse;
import com.caltelin.driverapp.auth.presenter.AuthPresenter;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingExpenses;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.ExpenseTypes;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.presenter.BookingsAPIPresenter;
import com.caltelin.driverapp.bookings.utils.BookingWaitTimeManager;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.locationparsing.GoogleAddressPredictions;
import com.caltelin.driverapp.common.models.placesId.GooglePlacesGeocoding;
import com.caltelin.driverapp.common.presenter.CommonPresenter;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.LocationCallbackReference;
import com.excel.cab9.driversapp.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import timber.log.Timber;

public class ApplicationService extends Service {
    ApplicationClass applicationClass;
    LoginResponse loginResponseData;
    LocationRequest mLocationRequest;
    Context mContext;
    /**
     * Latest fix, written by onLocationChanged and read by sendLocationData; it stays null until
     * the first fix arrives.
     */
    Location mLocation;
    Socket mSocket; //used to establish socket connection
    //implements whole logic to track users based on onLocationChanged() method
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Forwards only the last location of each result batch to onLocationChanged, so a batch of
     * several fixes produces one send.
     */
    private LocationCallback locationCallback;
    /**
     * The same wrapper instance is passed to requestLocationUpdates and to removeLocationUpdates
     * in onDestroy; removal only matches the instance that was registered.
     */
    LocationCallbackReference locationCallbackReference;
    private static final String TAG = ApplicationService.class.getSimpleName();
    /**
     * Both startForeground branches use this id, so the pre-O blank notification and the channel
     * notification fill the same slot.
     */
    private final int NOTIFICATION_ID = 999;
    String driverId; //used in send location params
    String accessToken; //used in the socket query
    Timer timer = new Timer();  //used for sending shift status after every 1min
    /**
     * One instance is reused for every broadcast; each send overwrites the "socket" and
     * "status_received" keys before attaching it.
     */
    Bundle bundle = new Bundle();   //contains ack including status and socket flag needed to transfer to UI Thread
    String lastStatusReceived = "NA";   //contains last recieved status data
    String SHIFT_STATUS_EVENT = "DRIVER_SHIFT_UPDATE";  //send mobile state to server in this socket event
    /**
     * Starts false; stopWaitTimeIfMoving sets it and the updateWaitingTime callbacks clear it.
     */
    boolean isWaitingAPICalled = false;
    /**
     * The presenters are replaced by a new instance on each call that uses them, so only the most
     * recent listener is kept here.
     */
    CommonPresenter commonPresenter;
    AuthPresenter authPresenter;
    BookingsAPIPresenter bookingsAPIPresenter;
    /**
     * Singleton that supplies the position and time at which wait time was last recorded, read by
     * stopWaitTimeIfMoving.
     */
    private BookingWaitTimeManager bookingWaitTimeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception stops the rest of setup and is only logged; for example, if no login data
        // is stored, reading the token throws and the socket, timer and alarm are never set up.
        try {
            mContext = getApplicationContext();
            bookingWaitTimeManager = BookingWaitTimeManager.getInstance(mContext);
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            // The update interval comes from ClassConstants; with high accuracy requested, fixes
            // can come from GPS.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(ClassConstants.ONLINE_LOCATION_UPDATE_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    onLocationChanged(locationResult.getLastLocation());
                }
            };
            locationCallbackReference = new LocationCallbackReference(locationCallback);
            applicationClass = getApplicationInstance();
            loginResponseData = applicationClass.getLoginResponseData();
            // The token must be read before setUpSockets, because it is placed in the socket's
            // connection query.
            accessToken = loginResponseData.getAccessToken();
            Timber.i(TAG, "token:" + accessToken);
            // Order matters: the timer's first run, four seconds later, needs the socket built
            // here in order to emit.
            setUpSockets();
            setUpTimer();
            startAlarmService();
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    private ApplicationClass getApplicationInstance() {
        return (ApplicationClass) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Timber.i(TAG, "inside onStartCommand");
            // A sticky restart can deliver a null intent; then nothing is started or stopped and
            // the service just stays sticky.
            if (intent != null) {
                if (intent.getAction().equals("start_service")) {
                    // From API 26 a foreground notification needs a channel, which
                    // startMyForeground creates; older versions accept a blank Notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startMyForeground();
                    } else {
                        startForeground(NOTIFICATION_ID, new Notification());
                    }
                    // If neither fine nor coarse permission is granted, the service stays in the
                    // foreground without location updates and is still restarted as sticky.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return START_STICKY;
                    }
                    // Callbacks are delivered on the main looper, so onLocationChanged,
                    // sendLocationData and the wait-time check all run on the main thread.
                    fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallbackReference, Looper.getMainLooper());
                } else {
                    // Any action other than "start_service" leaves the foreground state, removes
                    // the notification and stops the service.
                    stopForeground(true);
                    stopSelf();
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        return START_STICKY;
    }


    /**
     * Creates or reuses the notification channel, then builds a silent, ongoing service
     * notification and promotes the service with it. If a resource lookup or any other step
     * throws, the error is only logged and startForeground is not reached.
     */
    private void startMyForeground() {
        try {
            String NOTIFICATION_CHANNEL_ID = "com.caltelin.excel2go.driversapp";
            String channelName = "Driver App";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLightColor(getResources().getColor(R.color.colorPrimary));
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not make a duplicate, so calling
            // this on every start is harmless.
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notifications_launcher)
                    .setContentTitle(getString(R.string.app_name) + " Tracking")
                    .setOngoing(true)
                    .setNotificationSilent()
                    .setPriority(3)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } catch (Resources.NotFoundException resNot) {
            Timber.i(resNot);
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * socket connection is established here
     * key :authorization = accesstoken
     * uses SEND_LOCATION to send real-time location of driver
     */
    void setUpSockets() {
        try {
            driverId = applicationClass.getDriverId();
            IO.Options options = new IO.Options();
            // Only the websocket transport is allowed, and forceNew gives each call its own
            // connection manager instead of a shared one.
            options.transports = new String[]{"websocket"};
            options.path = "/socket.io";
            options.forceNew = true;
            options.query = "authorization=" + accessToken;
            disconnectSocket();
            mSocket = IO.socket(getString(R.string.socket_base_url), options);
            setUpSocketEvent();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * opens a new socket to connect through it with namespace ->/v1.1
     */
    void setUpSocketEvent() {
        try {
            Socket nsp = new Socket(mSocket.io(), "/v1.1", null);
            nsp.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Timber.i(TAG, "socket connected");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Timber.i(TAG, "EVENT_DISCONNECT " + objects[0]);
                    // On disconnect, a new token is requested only when the stored expiry is no
                    // longer valid; a disconnect with a valid token only logs.
                    if (!FunctionUtils.getInstance().isValidToken(loginResponseData.getExpires())) {
                        Timber.i(TAG, "refreshing token ");
                        getFreshAccessToken();
                    }
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Timber.i(TAG, "EVENT_CONNECT_ERROR: " + objects[0]);
                }
            });
            mSocket.connect();
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * called when new location update comes
     */
    public void onLocationChanged(Location location) {
        Timber.i(TAG, "location " + "Lat: " + location.getLatitude() + ", Lon: " +
                location.getLongitude() +
                ", speed: " + location.getSpeed() + ", accuracy: " + location.getAccuracy());
        try {
            this.mLocation = location;
            applicationClass.setLocation(location);
            sendLocationData();
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * uses SEND_LOCATION -> sends scoket data and also does LocalBroadCast for UI Thread
     * while using socket makes sure to check if token is valid and socket is alive
     */
    void sendLocationData() {
        try {

            if (FunctionUtils.isInternetConnected(mContext)) {
                if (FunctionUtils.getInstance().isValidToken(loginResponseData.getExpires())) {
                    if (mSocket != null && mSocket.connected()) {
                        if (mLocation != null) {
                            Timber.i(TAG, "device id:" + applicationClass.getActiveDeviceId());
                            JSONObject params = new JSONObject();
                            params.put("DriverId", driverId);
                            params.put("Latitude", mLocation.getLatitude());
                            params.put("Longitude", mLocation.getLongitude());
                            params.put("Speed", mLocation.getSpeed());
                            params.put("Bearing", mLocation.getBearing());
                            params.put("DeviceId", getApplicationInstance().getActiveDeviceId());
                            Log.i(TAG, "location params:" + params.toString());
                            mSocket.emit("SEND_LOCATION", params);

                            // The wait-time check runs only while RideFlowActivity is not listed
                            // as running and the current booking's status is "InProgress",
                            // compared ignoring case.
                            if (!applicationClass.runningActivities.contains("RideFlowActivity")) {
                                if (applicationClass.getRideFlowDetails() != null &&
                                        applicationClass.getRideFlowDetails().getBookingStatus().equalsIgnoreCase(
                                                "InProgress")) {
                                    stopWaitTimeIfMoving(mLocation);
                                }
                            }
                        }
                    } else {
                        setUpSocketEvent();
                    }
                } else {
                    Timber.i(TAG, "refreshing token ");
                    getFreshAccessToken();
                }
            }
            // The local broadcast goes out whether or not the fix was emitted, including when
            // there is no internet. If mSocket is null here, the connected() call throws, the
            // exception is logged and no broadcast is sent.
            Intent in = new Intent("receive_location");
            in.putExtra("intent", "new_location");
            in.putExtra("location", mLocation);
            bundle.putBoolean("socket", mSocket.connected());
            bundle.putString("status_received", lastStatusReceived);
            in.putExtra("bundle", bundle);
            Timber.i(TAG, "sending location....");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(in);
        } catch (JSONException e) {
            Timber.i(e);
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * timer task runs every 1min and send update of mobile state to server
     */
    void setUpTimer() {
        try {
            TimerTask shiftStatusTask = new TimerTask() {
                @Override
                public void run() {
                    Timber.i(TAG, "emitting DRIVER_SHIFT_UPDATE after 60secs");
                    if (mSocket != null) {
                        if (mSocket.connected()) {
                            try {
                                if (applicationClass.getMobileState() != null) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("DriverId", driverId);
                                    map.put("Status", applicationClass.getMobileState().getDriverStatus());
                                    JSONObject params = new JSONObject(map);
                                    mSocket.emit(SHIFT_STATUS_EVENT, params);
                                } else {
                                    getMobileState();
                                }
                            } catch (Exception e) {
                                Timber.i(e);
                            }
                        }
                    }

                }
            };
            // The first run comes after 4000 ms, then one run every 60000 ms until the timer is
            // cancelled in onDestroy.
            timer.schedule(shiftStatusTask, 4000L, 60000L);
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * gets a fresh token unless the driver is offline; also fetches the mobile state when none is known
     */
    void getFreshAccessToken() {
        try {
            MobileState mobileState = applicationClass.getMobileState();
            if (mobileState != null) {
                if (!mobileState.getDriverStatus().equals("Offline")) {
                    callLoginAPI(false);
                }
            } else {
                Timber.i(TAG, "getting new mobile state");
                callLoginAPI(true);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * if fetchMobileState(true) will call get mobile state otherwise (false) as usual
     */
    void callLoginAPI(boolean fetchMobileState) {
        try {
            authPresenter = new AuthPresenter(mContext, applicationClass);
            authPresenter.loginUserForTokenExpiry();
            authPresenter.setOnGetNewTokenListener(new AuthPresenter.ViewInteract() {
                @Override
                public void onSuccessLogin(Response<LoginResponse> response) {

                }

                @Override
                public void onFailureLogin(String errorCode, String message) {

                }

                @Override
                public void onSuccessForgotPwd(String message) {

                }

                @Override
                public void onFailureForgotPwd(String message) {

                }

                @Override
                public void onFinishNewToken(String returnedToken) {
                    Timber.i(TAG, "new token : " + returnedToken);
                    // An empty token changes nothing: the old token stays and the socket is not
                    // rebuilt.
                    if (!returnedToken.equals("")) {
                        accessToken = returnedToken;
                        // Login data is read again from the application object so that the next
                        // expiry checks use the refreshed value.
                        loginResponseData = applicationClass.getLoginResponseData();
                        // With fetchMobileState, the socket is rebuilt only after the state loads;
                        // if it fails, only a log line is written and the current socket is kept.
                        if (fetchMobileState) {
                            commonPresenter = new CommonPresenter(mContext, applicationClass);
                            commonPresenter.getInitialStateInBackground(returnedToken);
                            commonPresenter.setOnGetInitialStateListener(new CommonPresenter.viewInteract() {
                                @Override
                                public void onSuccessGoogleGeoCoding(GooglePlacesGeocoding googlePlacesGeocoding) {

                                }

                                @Override
                                public void onSuccessGooglePredictions(GoogleAddressPredictions predictions) {

                                }

                                @Override
                                public void onGooglePredictionsFailure(String apiStatus) {

                                }

                                @Override
                                public void onSuccessInitialState(Response<MobileState> response) {
                                    setUpSockets();
                                }

                                @Override
                                public void onFailureInitialState() {
                                    Timber.i(TAG, "failed to get mobile state");
                                }
                            });
                        } else {
                            setUpSockets();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    /**
     * fetches the mobile state and sends the driver status to the server
     */
    void getMobileState() {
        try {
            commonPresenter = new CommonPresenter(mContext, applicationClass);
            commonPresenter.getInitialStateInBackground(accessToken);
            commonPresenter.setOnGetInitialStateListener(new CommonPresenter.viewInteract() {
                @Override
                public void onSuccessGoogleGeoCoding(GooglePlacesGeocoding googlePlacesGeocoding) {

                }

                @Override
                public void onSuccessGooglePredictions(GoogleAddressPredictions predictions) {

                }

                @Override
                public void onGooglePredictionsFailure(String apiStatus) {

                }

                @Override
                public void onSuccessInitialState(Response<MobileState> response) {
                    try {
                        Map<String, Object> map = new HashMap<>();
                        map.put("DriverId", driverId);
                        map.put("Status", response.body().getDriverStatus());
                        JSONObject params = new JSONObject(map);
                        // mSocket is read when the response arrives, not when the request was
                        // made, so the status goes to whichever socket is current then.
                        mSocket.emit(SHIFT_STATUS_EVENT, params);
                    } catch (Exception e) {
                        Timber.i(e);
                    }

                }

                @Override
                public void onFailureInitialState() {

                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    @Override
    public void onDestroy() {
        // Tears down in reverse of setup: the socket is dropped, location updates are removed with
        // the registered wrapper, and the timer is cancelled so no shift updates follow. The alarm
        // scheduled in startAlarmService is not cancelled here.
        super.onDestroy();
        try {
            Timber.i(TAG, "onDestroy");
            disconnectSocket();
            if (fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallbackReference);
            }
            fusedLocationClient = null;
            locationCallback = null;
            mLocationRequest = null;
            timer.cancel();
            timer = null;
        } catch (Exception e) {
            Timber.i(e);
        }

    }


    /**
     * if socket is connected will remove socket lis and disconnect it
     */
    void disconnectSocket() {
        if (mSocket != null) {
            Timber.i(TAG, "removing sockets");
            mSocket.off("SEND_LOCATION");
            mSocket.disconnect();
            mSocket = null;
        }
    }


    /**
     * alarm set after every 15mins make sure service is alive
     */
    void startAlarmService() {
        Timber.i(TAG, "inside startAlarmService");
        try {
            Calendar cal = Calendar.getInstance();
            AlarmManager alarms = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            intent.setAction("start location update");
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null
            // result means one with this request code and an equal intent (same action and
            // receiver) already exists.
            boolean alarmUp = (PendingIntent.getBroadcast(mContext, ClassConstants.ALARM_INTENT_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            Log.d(TAG, "inside alarm is " + (alarmUp ? "" : "not") + " working...");

            if (!alarmUp) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, ClassConstants.ALARM_INTENT_REQUEST_CODE,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // From API 23 the alarm is set with setAlarmClock, which fires once at now plus
                // ALARM_WAKEUP_INTERVAL; older versions get a repeating RTC_WAKEUP alarm with that
                // same interval.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis() + ClassConstants.ALARM_WAKEUP_INTERVAL, alarmIntent), alarmIntent);
                } else {
                    alarms.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + ClassConstants.ALARM_WAKEUP_INTERVAL, ClassConstants.ALARM_WAKEUP_INTERVAL, alarmIntent);
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Sends the extra waiting minutes only when the driver is more than 250 m (straight-line
     * distance in metres) from the last wait-time position, wait time has been recorded (last
     * update time above zero) and no request is already in flight. A null last position does
     * nothing.
     */
    private void stopWaitTimeIfMoving(Location location) {
        try {
            LatLng lastWaitTimeLatLng = bookingWaitTimeManager.getLastLatLng();
            if (lastWaitTimeLatLng != null) {
                final double distance = SphericalUtil.computeDistanceBetween(
                        lastWaitTimeLatLng,
                        new LatLng(location.getLatitude(), location.getLongitude()));
                Log.d(TAG, "Distance covered since last wait time location -> " + distance);
                if (distance > 250) {
                    // This guard allows only one waiting-time update at a time. It is set when an
                    // update is sent and cleared when the update answers or fails, so a later move
                    // beyond 250 m can send again.
                    if (!isWaitingAPICalled) {
                        final long lastUpdateTime = bookingWaitTimeManager.getLastUpdateTime();
                        if (lastUpdateTime > 0) {
                            isWaitingAPICalled = true;
                            // Example: a last update 5 min 40 s ago gives 340000 ms, so minutes is
                            // 5 and seconds is 40; since 40 is over 30, 6 minutes are sent. At
                            // exactly 30 seconds the value stays at 5.
                            long additionalWaitTime = System.currentTimeMillis() - lastUpdateTime;
                            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(additionalWaitTime);
                            int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(additionalWaitTime) % 60);
                            Log.d(TAG, "Additional wait time lapsed -> " + minutes + " minute(s) " + seconds + " seconds");
                            if (seconds > 30) {
                                minutes = minutes + 1; // rounding up
                            }
                            Log.d(TAG, "Additional [" + minutes + "] minute(s) left after stopping wait time...");
                            updateWaitingTime(applicationClass.getRideFlowDetails().getId(), String.valueOf(minutes));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Each call creates a new presenter, starts the request with the current token, then registers
     * the listener. Only the success-with-details and API-failure callbacks react; both clear the
     * waiting flag so a later move can send again.
     */
    void updateWaitingTime(String bookingId, String waitingTimeInMinutes) {
        try {
            bookingsAPIPresenter = new BookingsAPIPresenter(mContext, applicationClass);
            bookingsAPIPresenter.updateWaitingTime(accessToken, bookingId, waitingTimeInMinutes);
            bookingsAPIPresenter.setPresenterListener(new BookingsAPIPresenter.ViewInteract() {
                @Override
                public void onSuccessBookingsList(List<BookingsResponse> bookingsList) {

                }

                @Override
                public void onSuccessBookingExpenses(ArrayList<BookingExpenses> bookingExpensesArrayList) {

                }

                @Override
                public void onSuccessBookingDetails(BookingDetails details) {
                    // On success, the guard is cleared; with details, the wait-time state is
                    // reset and the ride-flow details are replaced with the server's copy.
                    isWaitingAPICalled = false;
                    if (details != null) {
                        try {
                            bookingWaitTimeManager.reset();
                            RideFlowDetails rideFlowDetails = new RideFlowDetails(details);
                            applicationClass.setRideFlowDetails(rideFlowDetails);
                        } catch (Exception e) {
                            Timber.i(e);
                        }
                    }
                }

                @Override
                public void onSuccessExpenseTypes(ArrayList<ExpenseTypes> expenseTypesList) {

                }

                @Override
                public void onBookingStatusSuccess(String success) {

                }

                @Override
                public void onBookingStatusFailure(String errorMsg) {

                }

                @Override
                public void onFailureAPICall(String errorMsg) {
                    // Clearing the flag on failure lets the next fix beyond 250 m retry with a
                    // recalculated number of minutes.
                    isWaitingAPICalled = false;
                }

                @Override
                public void onAddExpense(String message) {

                }

                @Override
                public void onEditStopFailure() {

                }

                @Override
                public void onAPISuccess() {

                }

                @Override
                public void onCompleteAsDirectedBooking(String message) {

                }

                @Override
                public void onSignatureUpload(String message) {

                }

                @Override
                public void onRatingPassenger(final boolean isSuccess) {

                }

                @Override
                public void onCanDriverStart(boolean isDriverTooEarly) {

                }

                @Override
                public void onCanDriverStartError() {

                }

                @Override
                public void onFlagDownBookingUpdate(String message) {
                }

                @Override
                public void onFlagDownBookingCreated(String message) {
                }

                @Override
                public void onAddStopSuccess() {
                }

                @Override
                public void onDriverAcknowledge(String message) {

                }

                @Override
                public void onAmendStopSuccess() {
                }

                @Override
                public void onFlagDownBookingFailure(String errorMsg) {

                }

                @Override
                public void onFlagDownBookingCompleted(FlagDownBookingComplete details) {

                }

                @Override
                public void onBookingOfferActionSuccess(String successMsg) {

                }

                @Override
                public void onBookingOfferActionFailure(String errorMsg, String action) {

                }
            });
        } catch (Exception e) {
            Timber.i(e);
        }
    }
}
