/*
 * Application subclass that sets up shared services when the process starts, holds session and
 * ride state for the rest of the app, and shows a draggable overlay widget while the app is in the
 * background. The lifecycle callbacks count started activities; when the count falls to zero for a
 * logged-in driver, the widget is added, and when it rises back to one, the widget is removed and
 * a local "refresh_mobile_state" broadcast is sent. Tapping the widget logo relaunches
 * MainActivity. Several flags (ride state, the FCM token) are static, so every instance shares
 * them.
 */
package com.caltelin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.caltelin.driverapp.auth.models.LoginResponse;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.network.RetrofitClient;
import com.caltelin.driverapp.common.utils.ReleaseTree;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.caltelin.driverapp.profile.models.DriverProfile;
import com.excel.cab9.driversapp.R;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.sumup.merchant.reader.api.SumUpState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Retrofit;
import timber.log.Timber;

public class ApplicationClass extends Application implements Application.ActivityLifecycleCallbacks, OnMapsSdkInitializedCallback {

    private static final String TAG = ApplicationClass.class.getSimpleName();
    /**
     * Static, so the key is shared process-wide; it stays an empty string until
     * setGoogleMapsApiKey is called.
     */
    private static String GoogleMapsApiKey = "";
    private boolean isFCMTokenUpdated = false;
    public Location location;
    LoginResponse loginResponseData;
    View collapsedView;
    View floatingView;
    WindowManager windowManager;
    WindowManager.LayoutParams params;
    /**
     * Number of activities currently between onActivityStarted and onActivityStopped; its
     * transitions 0→1 and 1→0 mark foreground and background.
     */
    private int activityReferences = 0;

    /**
     * Written only in onActivityStopped, so it tells the next onActivityStarted whether the last
     * stop was a configuration change such as a rotation.
     */
    private boolean isActivityChangingConfigurations = false;
    private boolean isMainActivityBroadcastRegistered = false;
    private static boolean isOnRide;
    private String driverId;
    private static boolean isFinishingRide;
    private static String fcmToken;
    Gson gson;
    SharedPreferencesRepository mPreferencesRepository;
    /**
     * Holds simple class names, so two started instances of the same class share one entry and the
     * first of them to stop removes it.
     */
    public Set<String> runningActivities = new HashSet<>();
    public boolean isMainActivityRunning = false;
    /**
     * Set when the widget logo relaunches the app, so the next foreground transition skips its
     * refresh broadcast once.
     */
    boolean isFloatingWidgetClicked = false;
    private String activeDeviceId;
    private DriverProfile driverProfile;
    private RideFlowDetails rideFlowDetails;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can be loaded by
        // anything the app initialises afterwards.
        MultiDex.install(this);
    }

    public static String getGoogleMapsApiKey() {
        return GoogleMapsApiKey;
    }

    public static void setGoogleMapsApiKey(String googleMapsApiKey) {
        GoogleMapsApiKey = googleMapsApiKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SumUpState.init(this);
        // The Retrofit getters below all go through RetrofitClient, so this has to run before any
        // of them is called.
        RetrofitClient.init(this);

        Timber.plant(new ReleaseTree());
        FirebaseApp.initializeApp(this);
        registerActivityLifecycleCallbacks(this);
        // Requests the latest renderer; the renderer actually chosen is passed back to
        // onMapsSdkInitialized on this object.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        // Both the preferences repository and Gson are set only here, so getLoginResponseData
        // cannot be used until onCreate has run.
        mPreferencesRepository = getSharedPrefsInstance();
        gson = new Gson();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes a copy, so any font-scale change made by adjustFontScale does not alter the
        // configuration object the framework delivered.
        UIStyleUtils.adjustFontScale(this, new Configuration(newConfig));
    }

    public String getAccessToken() {
        String token = null;
        // A missing login response gives null here, which callers must treat as "not logged in".
        if (getLoginResponseData() == null) return token;
        // The response is parsed twice on this path, once for the null check and once for the
        // token, because each call rereads preferences.
        token = getLoginResponseData().getAccessToken();
        return token;
    }

    public LoginResponse getLoginResponseData() {
        // Reread and reparsed on every call, so it always reflects the stored "login_response"
        // value; a missing value makes Gson return null.
        String loginResponseString = mPreferencesRepository.getStringValue("login_response");
        this.loginResponseData = gson.fromJson(loginResponseString, LoginResponse.class);
        return loginResponseData;
    }

    public boolean isIsFCMTokenUpdated() {
        return isFCMTokenUpdated;
    }

    public void setIsFCMTokenUpdated(boolean isFCMTokenUpdated) {
        this.isFCMTokenUpdated = isFCMTokenUpdated;
    }

    public boolean getIsOnRide() {
        return isOnRide;
    }

    public void setIsOnRide(boolean isOnRide) {
        // Writes the static field, so the value is seen by every reference to this class, whatever
        // the instance.
        ApplicationClass.isOnRide = isOnRide;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public boolean IsFinishingRide() {
        return isFinishingRide;
    }

    public void setIsFinishingRide(boolean isFinishingRide) {
        ApplicationClass.isFinishingRide = isFinishingRide;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcm_token) {
        // Static like isOnRide, so the token outlives any single instance reference.
        fcmToken = fcm_token;
    }

    public UIStyleUtils getUtilsClassInstance() {
        return UIStyleUtils.getInstance();
    }

    public String getActiveDeviceId() {
        return activeDeviceId;
    }

    public void setActiveDeviceId(String activeDeviceId) {
        this.activeDeviceId = activeDeviceId;
    }

    public SharedPreferencesRepository getSharedPrefsInstance() {
        return SharedPreferencesRepository.getInstance(getApplicationContext());
    }

    public <T> T getDriverRetrofitInstance(Class<T> clazz) {
        // Each call builds a new service proxy of the given interface type on top of the shared
        // Retrofit held by RetrofitClient; the four getters below work the same way against other
        // base clients.
        Retrofit retrofit = RetrofitClient.getRetrofitInstance().getDriverAPIRetrofit();
        return retrofit.create(clazz);
    }

    public <T> T getRetrofitInstance(Class<T> clazz) {
        Retrofit retrofit = RetrofitClient.getRetrofitInstance().getRetrofit();
        return retrofit.create(clazz);
    }
    public <T> T getGoogleInstance(Class<T> clazz) {
        Retrofit retrofit = RetrofitClient.getRetrofitInstance().getGooglePlacesRetrofit();
        return retrofit.create(clazz);
    }
    public <T> T getCab9Instance(Class<T> clazz) {
        Retrofit retrofit = RetrofitClient.getRetrofitInstance().getCab9Retrofit();
        return retrofit.create(clazz);
    }

    public <T> T getNodeServerInstance(Class<T> clazz) {
        Retrofit retrofit = RetrofitClient.getRetrofitInstance().getNodeServerInstance();
        return retrofit.create(clazz);
    }

    public MobileState getMobileState() {
        return mobileState;
    }

    public void setMobileState(MobileState mobileState) {
        this.mobileState = mobileState;
    }

    /**
     * Null until setMobileState is called.
     */
    private MobileState mobileState;

    public DriverProfile getDriverProfile() {
        return driverProfile;
    }

    public void setDriverProfile(DriverProfile driverProfile) {
        this.driverProfile = driverProfile;
    }

    public RideFlowDetails getRideFlowDetails() {
        return rideFlowDetails;
    }

    public void setRideFlowDetails(RideFlowDetails rideFlowDetails) {
        this.rideFlowDetails = rideFlowDetails;
    }

    public boolean isMainActivityBroadcastRegistered() {
        return isMainActivityBroadcastRegistered;
    }

    public void setMainActivityBroadcastRegistered(boolean mainActivityBroadcastRegistered) {
        isMainActivityBroadcastRegistered = mainActivityBroadcastRegistered;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Timber.d("created activity:" + activity.getClass().getSimpleName());
        // Matched by simple class name, so any activity class named MainActivity in any package
        // sets the flag.
        if ("MainActivity".equals(activity.getClass().getSimpleName())) {
            isMainActivityRunning = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        runningActivities.add(activity.getClass().getSimpleName());

        try {

            ++activityReferences;
            // Foreground only when this is the first started activity and the previous stop was
            // not a configuration change; after a rotation the old instance stops and the new one
            // starts, taking the count 1→0→1 without firing either branch.
            if (activityReferences == 1 && !isActivityChangingConfigurations) {
                Timber.i(TAG, "onActivityStarted");
                // app came to the foreground

                if (!isFloatingWidgetClicked) {
                    Intent updateWidgetState = new Intent("com.caltelin.excel2go.driversapp.broadcast");
                    updateWidgetState.putExtra("broadcast_intent", "refresh_mobile_state");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateWidgetState);
                }
                isFloatingWidgetClicked = false;
                // Also called when no widget exists; removeFloatingWidget tolerates a null or
                // detached view.
                removeFloatingWidget();

            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Removed before the try, so the name goes even if the counting below throws.
        runningActivities.remove(activity.getClass().getSimpleName());
        try {
            // Read before decrementing so the check below can ignore a stop caused by a
            // configuration change.
            isActivityChangingConfigurations = activity.isChangingConfigurations();
            --activityReferences;
            // Example: A started (1), B started (2), A stopped (1) gives no widget; only when B
            // stops as well (0) is the widget shown.
            if (activityReferences == 0 && !isActivityChangingConfigurations) {
                Timber.i(TAG, "onActivityStopped");
                // app in background

                if (mPreferencesRepository.getBooleanValue("is_logged_in")) {
                    setupFloatingWidget();
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Timber.d("destroyed activity:" + activity.getClass().getSimpleName());

        if ("MainActivity".equals(activity.getClass().getSimpleName())) {
            isMainActivityRunning = false;
        }
        // Runs for every destroyed activity, so destroying any activity removes a widget that is
        // showing.
        removeFloatingWidget();
    }

    public void setupFloatingWidget() {
        try {
            // app in background
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the view becomes the root of its own window.
            floatingView = inflater.inflate(R.layout.floating_widget_layout, null);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            collapsedView = floatingView.findViewById(R.id.Layout_Collapsed);

            int LAYOUT_FLAG;
            // Android 8.0 and later require the overlay window type for app-drawn windows above
            // other apps; older versions use the phone window type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // FLAG_NOT_FOCUSABLE keeps key input going to whatever app is underneath the widget.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, so the
            // widget starts at the left edge 250 px down.
            params.y = 250;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6.0 the overlay permission must be granted; without it the view is
                // not added, but the listeners below are still wired up.
                if (Settings.canDrawOverlays(this)) {
                    windowManager.addView(floatingView, params);
                }
            } else {
                windowManager.addView(floatingView, params);
            }

            collapsedView.setVisibility(View.VISIBLE);
            //initialise click for close icon
            View closeIcon = floatingView.findViewById(R.id.widget_close_icon);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFloatingWidget();
                }
            });
            //add onclick listener on c9 logo
            View c9Logo = floatingView.findViewById(R.id.img_logo);

            //add on click listener for c9 view
            c9Logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        UIStyleUtils.showBannerToast(getApplicationContext(), "Please wait whilst we load the app.");
                        // The relaunch happens only when no foreground process carries this
                        // package name; if the app is already visible, the tap only shows the
                        // toast.
                        if (!isAppOnForeground()) {

                            isFloatingWidgetClicked = true;
                            //means app is minimised, launch app
                            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                            // NEW_TASK is required when starting an activity from a non-activity
                            // context; CLEAR_TASK together with it makes MainActivity the single
                            // activity of a fresh task.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                    0, notificationIntent, 0);
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                Timber.i(e);
                            }
                        }
                    } catch (Exception e) {
                        Timber.i(e);
                    }
                }
            });

            // handle drag and move of the widget
            c9Logo.setOnTouchListener(new View.OnTouchListener() {

                // Touch state kept per listener between ACTION_DOWN and later move events.
                float initialTouchX, initialTouchY;
                int initialX, initialY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            // The window position and the raw screen touch point are saved at the
                            // start of a gesture so moves can be applied as offsets.
                            initialX = params.x;
                            initialY = params.y;

                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            break;

                        case MotionEvent.ACTION_MOVE:

                            // Example: window at (0, 250), finger down at raw (100, 400), moved to
                            // (130, 380) puts the window at (30, 230).
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            // Skips the update when the view was never added or has already been
                            // removed, since updateViewLayout needs an attached view.
                            if (floatingView != null && floatingView.isAttachedToWindow()) {
                                windowManager.updateViewLayout(floatingView, params);
                            }
                            break;

                        case MotionEvent.ACTION_UP:

                            break;
                    }
                    // Returning false leaves the events to the view's own touch handling,
                    // including the click listener set above.
                    return false;
                }
            });
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    public void removeFloatingWidget() {
        // remove the view
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // Detaches only a view that is actually attached; all references are then dropped,
                // so a later setupFloatingWidget starts from scratch.
                if (floatingView != null && floatingView.isAttachedToWindow()) {
                    windowManager.removeView(floatingView);
                }
                floatingView = null;
                collapsedView = null;
                windowManager = null;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    private boolean isAppOnForeground() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // A null process list is treated as "not in foreground".
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Needs both foreground importance and a process name equal to the package name;
                // other processes of the app are not counted.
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
     * Logs which Maps renderer was chosen once the Maps SDK is initialised.
     *
     * @param renderer : the renderer in use
     */

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Only logs; the renderer choice has no other effect in this class.
        switch (renderer) {
            case LATEST:
                Log.d(TAG, "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d(TAG, "The legacy version of the renderer is used.");
                break;
        }
    }

}
