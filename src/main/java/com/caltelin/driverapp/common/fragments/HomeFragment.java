/*
 * Runs the driver's home map screen. It shows a car marker and a shift timer, and it switches
 * between online and offline location tracking according to the driver status. Location fixes
 * arrive as local broadcasts through LocationBroadcastReceiver. Online fixes go through
 * onNewLocation and updateMarker, offline fixes go through onLocationChanged, and both paths move
 * the one shared marker mCurrLocationMarker and the camera. Tapping the start text calls the
 * driver-state presenter. Its success refetches the mobile state, and that in turn starts the
 * chronometer and the online tracking service. The receiver is registered in onResume and removed
 * in onPause, and marker code needs googleMap, which exists only after onMapReady.
 */
package com.caltelin.driverapp.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.caltelin.driverapp.auth.models.LoginResponse;
import com.caltelin.driverapp.bookings.activities.FlagDownBookingActivity;
import com.caltelin.driverapp.bookings.activities.RideFlowActivity;
import com.caltelin.driverapp.bookings.contract.BookingsAPIContract;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingExpenses;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.ExpenseTypes;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.presenter.BookingsAPIPresenter;
import com.caltelin.driverapp.common.activities.ActionMenuActivity;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.activities.NoNetworkActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.contract.CommonAPIContract;
import com.caltelin.driverapp.common.models.CurrentBooking;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.locationparsing.GoogleAddressPredictions;
import com.caltelin.driverapp.common.models.placesId.GooglePlacesGeocoding;
import com.caltelin.driverapp.common.presenter.CommonPresenter;
import com.caltelin.driverapp.common.services.AlarmReceiver;
import com.caltelin.driverapp.common.services.ApplicationService;
import com.caltelin.driverapp.common.services.OfflineLocationTrackerService;
import com.caltelin.driverapp.common.utils.CircleTransform;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.LatLngInterpolator;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.caltelin.driverapp.driverstate.contract.DriverStateContract;
import com.caltelin.driverapp.driverstate.models.DriverPayment;
import com.caltelin.driverapp.driverstate.presenter.DriverStatePresenter;
import com.caltelin.driverapp.profile.contract.ProfileAPIContract;
import com.caltelin.driverapp.profile.models.DriverProfile;
import com.caltelin.driverapp.profile.models.DriverVehicle;
import com.caltelin.driverapp.profile.models.PaymentCardsResponse;
import com.caltelin.driverapp.profile.presenter.ProfileAPIPresenter;
import com.excel.cab9.driversapp.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Response;

import timber.log.Timber;

public class HomeFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, DriverStatePresenter.viewInteract, CommonPresenter.viewInteract, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, Chronometer.OnChronometerTickListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, BookingsAPIPresenter.ViewInteract, ProfileAPIPresenter.ViewInteract {

    private static final String TAG = "HomeFragment";
    /**
     * Type codes switched on in onReceiveLocation. LocationBroadcastReceiver only ever passes
     * LOCATION_CHANGED; DRIVER_STATE_CHANGED is handled there but is not produced by the receiver.
     */
    private static final int LOCATION_CHANGED = 1;
    private static final int REQUEST_BATTERY_IGNORE_CODE = 144;
    private static final int DRIVER_STATE_CHANGED = 2;
    /**
     * Request code for the system location settings screen opened by setGPSLocationRequest;
     * onActivityResult matches it to hide the no-GPS layout.
     */
    private static final int GPS_REQUEST_CODE = 49;
    /**
     * Request code for the fine-location runtime permission asked in checkLocationPermission;
     * onRequestPermissionsResult only handles this code.
     */
    private static final int LOCATION_REQUEST_PERMISSION = 99;

    @BindView(R.id.map)
    MapView mapView;
    @BindView(R.id.textView_start)
    TextView textViewStart;
    @BindView(butterknife.R.id.chronometer)
    public Chronometer chronometer;
    @BindView(R.id.text_no_location)
    TextView textViewNoLocation;

    @BindView(R.id.chat_img)
    ImageView chatImg;
    /**
     * Null until onMapReady stores it, and set back to null in onDestroy. Marker and camera
     * helpers either check it or run inside a try, so a fix that arrives before the map is ready
     * is only stored, not drawn.
     */
    GoogleMap googleMap;

    DriverStateContract driverStateContract;
    CommonAPIContract commonContract;

    @BindView(R.id.status_symbol_img)
    ImageView chronometerStatusImg;

    @BindView(R.id.chronometer_layout)
    LinearLayout chronometerLayout;

    /**
     * The single car marker shared by the online and offline paths. setUpMarker creates it on the
     * first fix after the map is ready. removeOnlineCarMarker removes it and nulls it, so the next
     * fix builds a fresh one with the current icon.
     */
    Marker mCurrLocationMarker;
    LocationBroadcastReceiver locationBroadcastReceiver;

    @BindView(R.id.btn_flagDown)
    Button btnFlagDown;

    @BindView(R.id.imageView_avatar)
    ImageView profileImg;

    @BindView(R.id.status_indicator_layout)
    LinearLayout statusIndicatorLayout;

    /**
     * Resource id of the marker icon, picked in onResume from the app_theme preference.
     * setUpMarker reads it only when it creates the marker, so an existing marker keeps the icon
     * it was built with.
     */
    int carMarker;
    LoginResponse loginResponseData;
    SharedPreferencesRepository sharedPreferencesRepository;
    /**
     * Copied once in onCreateView from the login response and passed to every presenter call this
     * screen makes.
     */
    String accessToken;

    BookingsAPIContract bookingsAPIContract;
    @BindView(R.id.no_gps_layout)
    RelativeLayout noGPSLayout;

    @BindView(R.id.content_layout)
    RelativeLayout contentLayout;

    @BindView(R.id.txt_no_internet_msg)
    TextView txtNoInternet;

    Typeface regularTypeFace, semiBoldTypeFace, mediumTypeface, boldTypeface, robotoMediumTypeface;

    /**
     * mPreviousLocation and mCurrentLocation form the online pair that updateMarker uses to
     * compute a heading. mOfflineLocation is the last offline fix, and loadCurrentLocation uses it
     * while the driver is Offline.
     */
    Location mPreviousLocation, mCurrentLocation, mOfflineLocation;
    /**
     * Guards startChronometer so repeated resumes or state callbacks do not reset a running timer.
     * Only stopChronometer clears it.
     */
    boolean isChronometerRunning;

    @BindView(R.id.no_internet_layout)
    RelativeLayout noInternetLayout;

    @BindView(R.id.map_view_layout)
    RelativeLayout rootLayout;

    private Unbinder unbinder;
    boolean isOfflineLocRequestSet = false;

    @BindView(R.id.notifications_off_layout)
    RelativeLayout notificationsOffLayout;

    @BindView(R.id.txt_status)
    TextView txtSocketStatus;

    @BindView(R.id.txt_last_shift_status)
    TextView txtLastShiftStatusReceived;

    @BindView(R.id.text_notifications_off)
    TextView textNotificationsOff;

    @BindView(R.id.text_notifications_off_description)
    TextView textNotificationsOffDescription;

    @BindView(R.id.textView_profileImg)
    TextView textProfileImage;

    @BindView(R.id.txt_location_data)
    TextView txtLocationData;

    /**
     * Shift start converted by startChronometer; its epoch milliseconds become the chronometer
     * base.
     */
    Date shiftStartDate;

    /**
     * Carries the frames of animateMarkerToCurrentLocation. onDestroyView removes every pending
     * callback on it before it nulls the interpolator those frames read.
     */
    Handler animationHandler = new Handler();
    Interpolator interpolator = new AccelerateDecelerateInterpolator();

    double prevBearing;
    /**
     * Set to true only when a camera move starts from a user gesture. It is cleared on resume, on
     * camera idle and on a cancelled move.
     */
    boolean isMapUserGestured;
    /**
     * Set to true in onPause and back to false in onResume.
     */
    boolean isFragmentPaused;
    ProfileAPIContract profileAPIContract;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isChronometerRunning = false;
        // Adds the keep-screen-on flag to the host activity's window, so the whole activity, not
        // just this map, keeps the display awake.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Binding must happen before any @BindView field is touched below; the typeface setup
        // right after depends on it.
        unbinder = ButterKnife.bind(this, view);
        interpolator = new AccelerateDecelerateInterpolator();
        Timber.i(TAG, "inside onCreateView");
        // All setup runs in one try. An exception at any step, for example a missing login
        // response, skips every later step and leaves the later fields null, but the inflated view
        // is still returned.
        try {
            mediumTypeface = UIStyleUtils.setMediumFontType(getActivity());
            robotoMediumTypeface = UIStyleUtils.setRobotoMediumFontType(getActivity());
            semiBoldTypeFace = UIStyleUtils.setSemiBoldFontType(getActivity());
            regularTypeFace = UIStyleUtils.setRegularFontType(getActivity());
            boldTypeface = UIStyleUtils.setBoldFontType(getActivity());

            sharedPreferencesRepository = getApplicationInstance().getSharedPrefsInstance();

            textViewStart.setTypeface(robotoMediumTypeface);
            textViewNoLocation.setTypeface(regularTypeFace);
            chronometer.setTypeface(robotoMediumTypeface);
            btnFlagDown.setTypeface(semiBoldTypeFace);
            txtNoInternet.setTypeface(regularTypeFace);
            textNotificationsOff.setTypeface(boldTypeface);
            textNotificationsOffDescription.setTypeface(regularTypeFace);
            Button btnNotificationSettings = view.findViewById(R.id.btnNotifySettings);
            btnNotificationSettings.setTypeface(mediumTypeface);
            txtLastShiftStatusReceived.setTypeface(mediumTypeface);
            txtLocationData.setTypeface(mediumTypeface);
            txtSocketStatus.setTypeface(mediumTypeface);

            // Called with false, so it never runs initUI here. The profile loads later through
            // verifyGPSStatus in onResume once location services are on.
            checkLocationPermission(false);
            // MapView needs every host lifecycle call forwarded to it. onCreate is forwarded here,
            // and onStart, onResume, onPause, onStop, onSaveInstanceState, onLowMemory and
            // onDestroyView forward the rest. getMapAsync later delivers the map to onMapReady.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
            // Each presenter gets this fragment as its callback target, so API results come back
            // through the view-interface methods further down.
            driverStateContract = new DriverStatePresenter(getActivity(), this, getApplicationInstance());
            commonContract = new CommonPresenter(getActivity(), this, getApplicationInstance());
            bookingsAPIContract = new BookingsAPIPresenter(getActivity(), this, getApplicationInstance());
            profileAPIContract = new ProfileAPIPresenter(getActivity(), this, getApplicationInstance());

            // Created here but only registered in onResume, so broadcasts sent before the first
            // resume are not received.
            locationBroadcastReceiver = new LocationBroadcastReceiver();
            loginResponseData = getApplicationInstance().getLoginResponseData();
            accessToken = loginResponseData.getAccessToken();
            chronometer.setOnChronometerTickListener(this);

            boolean isNetworkConnected = FunctionUtils.isInternetConnected(getActivity());
            // Without a connection the content is hidden and NoNetworkActivity is opened on top.
            // Setup still continues so the map and presenters exist when the user returns.
            if (isNetworkConnected) {
                contentLayout.setVisibility(View.VISIBLE);
                txtNoInternet.setVisibility(View.GONE);
            } else {
                contentLayout.setVisibility(View.GONE);
                txtNoInternet.setVisibility(View.VISIBLE);
                Intent intent = new Intent(getActivity(), NoNetworkActivity.class);
                startActivity(intent);
            }

            // Any status other than Offline starts the online tracker without the profile reload
            // (false). A null mobile state is treated the same as Offline and starts the offline
            // tracker.
            if (getApplicationInstance().getMobileState() != null) {
                String driverStatus = getApplicationInstance().getMobileState().getDriverStatus();
                if (!driverStatus.equals("Offline")) {
                    startLocationTrackingService(false);

                } else {
                    setUpOfflineLocationService();
                }
            } else {
                setUpOfflineLocationService();
            }


        } catch (Exception e) {
            Timber.i(e);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards onStart to the MapView, as its lifecycle contract requires.
        mapView.onStart();

    }

    /**
     * Runs on every resume. When location services are on, the content is shown and initUI loads
     * the avatar; when they are off, only the no-GPS layout is visible. Exceptions are logged and
     * the layouts stay as they were.
     */
    void verifyGPSStatus() {
        try {
            if (FunctionUtils.isLocationEnabled(getActivity())) {
                contentLayout.setVisibility(View.VISIBLE);
                noInternetLayout.setVisibility(View.GONE);
                noGPSLayout.setVisibility(View.GONE);
                initUI();

            } else {
                contentLayout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.GONE);
                noGPSLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        Timber.i(TAG, "inside onResume");
        // Resets the gesture flag because no gesture can still be in progress after the fragment
        // comes back.
        isMapUserGestured = false;
        isFragmentPaused = false;
        // Registers before the status branch below so that fixes from a tracker started during
        // this resume are received.
        registerLocationReceiverBroadCast();

        verifyGPSStatus();
        try {
            // Picks the marker icon. dark and light force an icon, and auto follows the system
            // dark mode. Any other stored value leaves carMarker as it was from earlier.
            if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals("dark")) {
                carMarker = R.mipmap.ic_car_marker_dark;
            } else if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals("light")) {
                carMarker = R.mipmap.ic_car_marker;
            } else if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals("auto")) {
                if (FunctionUtils.getInstance().isDarkModeOn(getActivity())) {
                    carMarker = R.mipmap.ic_car_marker_dark;
                } else {
                    carMarker = R.mipmap.ic_car_marker;

                }
            }

            // Rebuilds the screen from the cached mobile state. Because startChronometer does
            // nothing while isChronometerRunning is true, resuming with a running shift keeps the
            // existing base.
            if (getApplicationInstance().getMobileState() != null) {
                MobileState mobileState = getApplicationInstance().getMobileState();
                String driverStatus = mobileState.getDriverStatus();
                if (driverStatus.equals("Available")) {
                    textViewStart.setVisibility(View.GONE);

                    startChronometer(mobileState.getCurrentShift().getShiftStart());
                    if (mobileState.getTenantFlagDownConfig()) {
                        btnFlagDown.setVisibility(View.VISIBLE);
                    }

                    updateUIOnDriverStatusChange("Available");
                } else if (driverStatus.equals("OnJob") || driverStatus.equals("Clearing")) {

                    textViewStart.setVisibility(View.GONE);
                    startChronometer(mobileState.getCurrentShift().getShiftStart());

                    updateUIOnDriverStatusChange(driverStatus);
                } else if (driverStatus.equals("OnBreak")) {
                    textViewStart.setVisibility(View.GONE);
                    startChronometer(mobileState.getCurrentShift().getShiftStart());
                    if (mobileState.getTenantFlagDownConfig()) {
                        btnFlagDown.setVisibility(View.VISIBLE);
                    }

                    updateUIOnDriverStatusChange("OnBreak");
                } else if (driverStatus.equals("Offline")) {
                    updateUIOnDriverStatusChange("Offline");
                    if (FunctionUtils.getInstance().isMyServiceRunning(ApplicationService.class, getActivity())) {
                        stopLocationService();
                        setUpOfflineLocationService();
                    } else {
                        setUpOfflineLocationService();
                    }
                }
            }
        } catch (Exception exception) {
            Timber.i(exception);
        }

    }

    /**
     * Uses the cached profile when one exists. Otherwise it asks the profile presenter, and the
     * avatar is drawn later in onSuccessDriverProfile or replaced by the initial in
     * onFailureDriverProfile.
     */
    void initUI() {
        try {
            DriverProfile driverProfile = getApplicationInstance().getDriverProfile();
            if (driverProfile != null) {
                loadProfileImage(driverProfile);
            } else {
                profileAPIContract.getDriverProfile(accessToken);
            }

        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    /**
     * The menu and chat icons both open the same action menu, with a slide transition applied to
     * the host activity.
     */
    @OnClick({R.id.menu_img, R.id.chat_img})
    void openActionMenuActivity() {
        Intent intent = new Intent(getActivity(), ActionMenuActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @OnClick(R.id.textView_start)
    void changeDriverStatusOnline() {
        UIStyleUtils.getInstance().showProgressingView(getActivity());
        driverStateContract.makeDriverStatusOnline(accessToken);
    }

    @OnClick(R.id.btn_back_to_app)
    void backFromNotification() {
        // Only dismisses the notifications-off screen. Notifications are checked again the next
        // time checkLocationPermission runs.
        contentLayout.setVisibility(View.VISIBLE);
        notificationsOffLayout.setVisibility(View.GONE);
    }

    @OnClick(R.id.btn_flagDown)
    void onFlagDown() {
        Intent flagDownIntent = new Intent(getActivity(), FlagDownBookingActivity.class);
        startActivity(flagDownIntent);
    }

    @OnClick(R.id.chronometer_layout)
    void onChronometerLayout() {
        ((MainActivity) getActivity()).openBottomSheet();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Setting the view of google map
            Timber.i(TAG, "inside onMapReady");
            this.googleMap = googleMap;
            googleMap.setOnMapLoadedCallback(this);
            this.googleMap.setBuildingsEnabled(false);
            this.googleMap.setTrafficEnabled(false);
            this.googleMap.setIndoorEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
            this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
            this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
            this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
            this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Users cannot zoom out past level 7.0, whatever the camera updates request.
            this.googleMap.setMinZoomPreference(7.0f);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.setOnCameraIdleListener(this);
            this.googleMap.setOnCameraMoveStartedListener(this);
            this.googleMap.setOnCameraMoveListener(this);
            this.googleMap.setOnCameraMoveCanceledListener(this);


            try {
                // The night style applies when the preference is dark or when the system is in
                // dark mode, so a light preference still gets the night map on a dark system.
                if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals("dark") || FunctionUtils.getInstance().isDarkModeOn(getActivity())) {
                    if (this.googleMap != null)
                        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_night));
                }
                // A marker tap re-centres the camera on the last fix. Returning true consumes the
                // tap, so the map's default marker-click behaviour does not run.
                this.googleMap.setOnMarkerClickListener(marker -> {
                    loadCurrentLocation();
                    return true;
                });

            } catch (Resources.NotFoundException exception) {
                Timber.i(exception);
            }


        } catch (Exception exception) {
            // Any other setup failure is logged and replaced by the app's error screen.
            Timber.e(exception);
            FunctionUtils.getInstance().showErrorScreen(getActivity(), false);

        }

    }


    @OnClick(R.id.text_no_location)
    void setGPSLocationRequest() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, GPS_REQUEST_CODE);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Without fine location it only requests the permission, and the flow continues in
     * onRequestPermissionsResult. With the permission, disabled notifications take over the
     * screen. Otherwise the content is restored, overlay permission may be asked for, and initUI
     * runs only when reloadHomeData is true.
     */
    public void checkLocationPermission(boolean reloadHomeData) {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_PERMISSION);

            } else {
                if (!FunctionUtils.getInstance().isNotificationChannelEnabled(getActivity())) {
                    contentLayout.setVisibility(View.GONE);
                    notificationsOffLayout.setVisibility(View.VISIBLE);
                } else {
                    if (contentLayout.getVisibility() == View.GONE) {
                        contentLayout.setVisibility(View.VISIBLE);
                        noGPSLayout.setVisibility(View.GONE);
                    }
                    // Overlay permission is asked for only on API 23 and later, only when it is
                    // not yet granted, and only if the stored denial flag is false. This keeps a
                    // driver who refused from being asked on every check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
                        if (!getApplicationInstance().getSharedPrefsInstance().isOverlayPermissionDenied()) {
                            RuntimePermissionForOverlay();
                        }
                    }

                    if (reloadHomeData)
                        initUI();
                }
            }

        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    private void askIgnoreOptimization() {
        // The request is started from the activity, not the fragment, so its result goes to
        // MainActivity under REQUEST_IGNORE_BATTERY_OPTIMIZATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().startActivityForResult(
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getActivity().getPackageName())), MainActivity.REQUEST_IGNORE_BATTERY_OPTIMIZATION
            );
        }
    }

    public void RuntimePermissionForOverlay() {
        // Started through the activity as well, so the overlay result is delivered to MainActivity
        // under REQUEST_OVERLAY_PERMISSION.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:com.caltelin.excel2go.driversapp"));
        getActivity().startActivityForResult(intent, MainActivity.REQUEST_OVERLAY_PERMISSION);
    }

    @OnClick(R.id.btnNotifySettings)
    void goToNotificationSettingPage() {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 (Lollipop) to 25 (Nougat 7.1)
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", getActivity().getPackageName());
                intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            }
            startActivity(intent);
        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_PERMISSION:
                try {
                    // An empty grantResults array means the request was interrupted, and it is
                    // treated the same as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (noGPSLayout.getVisibility() == View.VISIBLE) {
                            noGPSLayout.setVisibility(View.GONE);
                            contentLayout.setVisibility(View.VISIBLE);
                        }
                        // Once the permission is granted, asks to exempt the app from battery
                        // optimization. This happens only on API 23 and later, and only if the
                        // package is not already exempt.
                        int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                        if (permission == PackageManager.PERMISSION_GRANTED) {
                            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm != null) {
                                if (!pm.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                                    askIgnoreOptimization();
                                }
                            }
                        }


                    } else {
                        // A denial swaps the content for the no-GPS layout;
                        // handleNoLocationPermission does not use the message text.
                        handleNoLocationPermission("Location permission is required to continue using the app");
                    }

                } catch (Exception e) {
                    Timber.i(e);
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return hides the no-GPS layout here. Other results leave the layouts
        // for verifyGPSStatus to settle on the next resume.
        if (requestCode == GPS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            noGPSLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Acts only while the no-GPS layout is showing. It hides that layout and reloads the profile,
     * but leaves contentLayout's visibility as it is.
     */
    public void reloadUI() {
        if (noGPSLayout.getVisibility() == View.VISIBLE) {
            noGPSLayout.setVisibility(View.GONE);
            initUI();
        }
    }


    /**
     * Starts the offline tracker as an ordinary service with the start_service action. Its fixes
     * come back as new_offline_location broadcasts.
     */
    void setUpOfflineLocationService() {
        Intent startIntent = new Intent(getActivity(), OfflineLocationTrackerService.class);
        startIntent.setAction("start_service");
        getActivity().startService(startIntent);
    }


    void loadProfileImage(DriverProfile data) {
        try {
            // A null or empty image URL shows the first letter of the login name instead of a
            // picture.
            if (data.getImageUrl() == null || data.getImageUrl().equals("")) {
                // charAt(0) throws on an empty name. The catch below logs it and leaves the avatar
                // views unchanged.
                String initial = String.valueOf(loginResponseData.getName().charAt(0));
                textProfileImage.setVisibility(View.VISIBLE);
                textProfileImage.setText(initial);
            } else {
                textProfileImage.setVisibility(View.GONE);
                profileImg.setVisibility(View.VISIBLE);
                // resize(300, 0) scales to a width of 300 pixels, and the zero height lets Picasso
                // keep the aspect ratio.
                Picasso.with(getActivity())
                        .load(data.getImageUrl())
                        .resize(300, 0)
                        .transform(new CircleTransform())
                        .into(profileImg);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    @Override
    public void onSuccessDriverProfile(DriverProfile response) {
        loadProfileImage(response);
    }

    @Override
    public void onFailureDriverProfile(String message) {
        // Falls back to the initial the same way loadProfileImage does when the profile has no
        // image URL.
        try {
            String initial = String.valueOf(loginResponseData.getName().charAt(0));
            textProfileImage.setVisibility(View.VISIBLE);
            textProfileImage.setText(initial);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Handles fixes from the online tracking service. The first fix only seeds mCurrentLocation.
     * Later fixes move the old current fix into mPreviousLocation so updateMarker can derive a
     * heading. Any fix places the marker while the map is ready and has none.
     */
    public void onNewLocation(Location location) {
        try {
            // If the initial location of the Device is null
            if (mCurrentLocation == null) {
                // Set the initial location with whatever location we received
                mCurrentLocation = location;

                prevBearing = location.getBearing();
            } else {
                // Keeps the previous fix so updateMarker can compute a heading between the two
                // points instead of trusting the device bearing.
                mPreviousLocation = mCurrentLocation;
                mCurrentLocation = location;
            }

            // Create a LatLng Object for use with map camera
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            // The first fix after the map is ready creates the marker.
            if (googleMap != null && mCurrLocationMarker == null)
                setUpMarker(latLng, location);

            // mCurrentLocation is the fix just received, so the marker follows each online fix
            // unless the speed check in updateMarker filters it out.
            updateMarker(mCurrentLocation);

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Derives a heading and animates the marker and camera toward the fix. For example, a previous
     * fix due south of the new one gives computeHeading 0 degrees, due west gives 90. Without a
     * previous fix, the device bearing of the fix is used.
     */
    void updateMarker(Location location) {
        if (location != null) {
            try {
                // Create a new LatLng Object from current location
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                double heading = 0;
                if (mPreviousLocation != null) {
                    LatLng prevLatLng = new LatLng(mPreviousLocation.getLatitude(), mPreviousLocation.getLongitude());
                    heading = SphericalUtil.computeHeading(prevLatLng, latLng);
                } else {
                    heading = location.getBearing();
                }

                Timber.i(TAG, "accuracy:" + location.getAccuracy());
                Timber.i(TAG, "speed:" + location.getSpeed());
                // getSpeed is in metres per second, so only fixes faster than 5 m/s (18 km/h) move
                // anything. Slower fixes are stored by onNewLocation but leave the marker and
                // camera where they were.
                if (googleMap != null && location.getSpeed() > 5f) {

                    // Relies on the marker that onNewLocation created once the map was ready.
                    mCurrLocationMarker.setRotation((float) heading);
                    animateMarkerToCurrentLocation(mCurrLocationMarker, latLng, new LatLngInterpolator.Spherical());

                    // The camera bearing is set to the same heading, so the map rotates to keep
                    // the direction of travel at the top.
                    animateCamera(heading, latLng);


                }
            } catch (NumberFormatException e) {
                Timber.i(e);
            } catch (Exception ex) {
                Timber.i(ex);
            }


        }

    }

    /**
     * Handles fixes from the offline tracker. Unlike the online path there is no speed threshold
     * and no computed heading: each fix uses its own bearing and moves the marker and camera.
     */
    public void onLocationChanged(Location location) {
        Timber.i(TAG, "offline location Data Lat: " + location.getLatitude() + ", Lon: " + location.getLongitude() +
                ", speed: " + location.getSpeed() + ", accuracy: " + location.getAccuracy());
        // Stored before the map check, so loadCurrentLocation has a fix to centre on even if it
        // arrived before onMapReady.
        mOfflineLocation = location;
        try {
            if (googleMap != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                // The first offline fix after the map is ready creates the marker and jumps the
                // camera; later fixes move the marker that already exists.
                if (mCurrLocationMarker == null) {
                    setUpMarker(latLng, location);
                } else {
                    updateLocationMarkerToNewPosition(location.getBearing(), latLng);
                    animateMarkerToCurrentLocation(mCurrLocationMarker, latLng, new LatLngInterpolator.Spherical());
                    animateCamera(location.getBearing(), latLng);
                }
            }
        } catch (Exception ex) {
            Timber.i(ex);
        }
    }

    /**
     * Rotation is in degrees clockwise. The centre anchor makes the car turn about its middle, and
     * the flat setting lets it turn with the map instead of always facing the viewer.
     */
    void updateLocationMarkerToNewPosition(float bearing, LatLng latLng) {
        try {
            mCurrLocationMarker.setRotation(bearing);
            mCurrLocationMarker.setAnchor(0.5f, 0.5f);
            mCurrLocationMarker.setPosition(latLng);
            mCurrLocationMarker.setFlat(true);
        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    void setUpMarker(LatLng latLng, Location location) {
        try {
            // Builds the marker from the theme icon at the fix's position and bearing, with the
            // same centre anchor and flat setting that updateLocationMarkerToNewPosition applies
            // later.
            MarkerOptions markerOptions = new MarkerOptions().icon(bitmapDescriptorFromVector(carMarker)).position(latLng).anchor(0.5f, 0.5f)
                    .rotation(location.getBearing()).flat(true);
            mCurrLocationMarker = googleMap.addMarker(markerOptions);
            // Jumps without animation on first placement, so the map does not sweep across from
            // its default position.
            moveCamera(location.getBearing(), latLng);
        } catch (Exception exception) {
            Timber.i(exception);
        }
    }


    /**
     * Animates to a fixed zoom of ClassConstants.MAP_ZOOM_LEVEL, so a zoom the user chose is
     * undone by the next animated fix.
     */
    void animateCamera(double heading, LatLng latLng) {
        try {
            CameraPosition.Builder newCameraPosition = new CameraPosition.Builder();
            newCameraPosition.zoom(ClassConstants.MAP_ZOOM_LEVEL);
            newCameraPosition.bearing((float) heading);
            newCameraPosition.target(latLng);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(newCameraPosition.build());
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    /**
     * Same target, zoom and bearing as animateCamera, but applied instantly. Used for first
     * placement and for recentring.
     */
    void moveCamera(double heading, LatLng latLng) {
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(ClassConstants.MAP_ZOOM_LEVEL).bearing((float) heading).target(latLng).build());
            googleMap.moveCamera(cameraUpdate);
        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    @OnClick(R.id.img_my_location)
    void loadCurrentLocation() {
        try {
            if (getApplicationInstance().getMobileState().getDriverStatus().equals("Offline")) {
                LatLng latLng = new LatLng(mOfflineLocation.getLatitude(), mOfflineLocation.getLongitude());
                updateLocationMarkerToNewPosition(mOfflineLocation.getBearing(), latLng);
                moveCamera(mOfflineLocation.getBearing(), latLng);
            } else {
                if (mCurrentLocation != null) {
                    LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    updateLocationMarkerToNewPosition(mCurrentLocation.getBearing(), latLng);
                    moveCamera(mCurrentLocation.getBearing(), latLng);
                }
            }
        } catch (Exception exception) {
            Timber.i(exception);
        }

    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, because the marker API
     * takes a BitmapDescriptor, not a Drawable.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(getActivity(), vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            mapView.onPause();
            Timber.i(TAG, "inside onPause");
            isFragmentPaused = true;
            // Unregistered on every pause, so fixes broadcast while the screen is hidden are
            // dropped rather than queued; onResume registers again.
            unRegisterLocationReceiverBroadCast();
        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        try {
            Timber.i(TAG, "onDestroyView");
            // The tick listener is removed first so no tick renders into a view that is about to
            // be unbound.
            chronometer.setOnChronometerTickListener(null);
            stopChronometer();
            locationBroadcastReceiver = null;
            isOfflineLocRequestSet = false;

            // MapView is destroyed here with the view hierarchy and nulled, which is why
            // onSaveInstanceState and onLowMemory check it for null.
            if (mapView != null) {
                mapView.removeAllViews();
                mapView.onDestroy();
                mapView = null;
            }
            unbinder.unbind();
            // Drops queued marker-animation frames. Without this, a frame could run after the next
            // line nulls the interpolator it reads.
            animationHandler.removeCallbacksAndMessages(null);
            interpolator = null;
        } catch (Exception e) {
            Timber.i(e);
        }
        // super.onDestroyView runs last so the view is still attached during the teardown above.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i(TAG, "inside onDestroy");
        try {
            // Clears the marker and map contents, then nulls googleMap and the presenters; a null
            // map here is caught and logged.
            removeOnlineCarMarker();
            googleMap.clear();
            googleMap = null;
            removePresenterReferences();

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    void removePresenterReferences() {
        // Drops the presenter references once the fragment is destroyed. navigateToRideFlowPage
        // rebuilds the bookings presenter if it finds it null.
        commonContract = null;
        bookingsAPIContract = null;
        driverStateContract = null;
        profileAPIContract = null;
    }


    /**
     * Changes nothing when the tenant has flag-down disabled; otherwise it shows or hides the
     * button as asked.
     */
    public void setFlagDownUI(boolean isShow) {
        if (getApplicationInstance().getMobileState().getTenantFlagDownConfig()) {
            if (isShow) {
                btnFlagDown.setVisibility(View.VISIBLE);
            } else {
                btnFlagDown.setVisibility(View.GONE);
            }
        }
    }

    public void handleNoLocationPermission(String message) {
        // Swaps the content for the no-GPS layout. The message argument is not shown.
        contentLayout.setVisibility(View.GONE);
        noGPSLayout.setVisibility(View.VISIBLE);
    }


    void stopOfflineLocationService() {
        try {
            // Acts only if the offline tracker is running. stopService identifies the service by
            // its class, so the stop_service action is not delivered to it as a command.
            if (FunctionUtils.getInstance().isMyServiceRunning(OfflineLocationTrackerService.class, getActivity())) {
                Intent intent = new Intent(getActivity(), OfflineLocationTrackerService.class);
                intent.setAction("stop_service");
                Timber.i(TAG, "stop LocationService service");
                getActivity().stopService(intent);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public void startLocationTrackingService(boolean isShowToast) {
        try {
            // Stops the offline tracker first, so the offline and online trackers are not both
            // started from here.
            stopOfflineLocationService();
            // When the flag is true it also reloads the profile through initUI; no toast is shown
            // in this method.
            if (isShowToast) {
                initUI();
            }

            Intent startIntent = new Intent(getActivity(), ApplicationService.class);
            startIntent.setAction("start_service");
            // From API 26, starting a service from the background requires startForegroundService,
            // so the online tracker is started that way there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getActivity(), startIntent);
            } else {
                getActivity().startService(startIntent);
            }

        } catch (Exception ex) {
            Timber.i(ex);
        }
    }


    public void startChronometer(String shiftDate) {
        // Converts the shift start timestamp into epoch milliseconds and uses them as the
        // chronometer base. It runs only while attached and while no timer is running, and a parse
        // failure is logged with the timer left stopped.
        try {
            if (isActivityActive() && !isChronometerRunning) {
                Date shiftDateDate;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // ISO_DATE_TIME accepts an offset such as Z or +01:00. The value is moved into
                    // the device zone and turned into a Date.
                    OffsetDateTime givenDateTime = OffsetDateTime.parse(shiftDate, DateTimeFormatter.ISO_DATE_TIME);
                    ZonedDateTime zonedDateTime = givenDateTime.atZoneSameInstant(ZoneId.systemDefault());
                    LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();
                    ZonedDateTime localZonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
                    Instant instant = localZonedDateTime.toInstant();
                    shiftDateDate = Date.from(instant);
                } else {
                    // Below API 26 the string must end in a literal Z and is read as UTC, with the
                    // fraction cut to milliseconds. Any other suffix makes parse throw, which is
                    // logged and leaves the timer stopped.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    shiftDateDate = formatter.parse(shiftDate.replaceFirst("\\.(\\d{3})\\d*Z$", ".$1Z"));
                }
                // Formats the Date in the device zone and parses it back with the same pattern and
                // zone, matching the conversion onChronometerTick applies to the current time.
                SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
                localDateFormat.setTimeZone(TimeZone.getDefault());
                String formattedDate = localDateFormat.format(shiftDateDate);
                Timber.i("local date:" + formattedDate);
                shiftStartDate = localDateFormat.parse(formattedDate);
                long timeInUnixTime = shiftStartDate.getTime();
                // The base is wall-clock time; onChronometerTick renders the elapsed time itself
                chronometer.setBase(timeInUnixTime);
                chronometer.start();
                chronometerLayout.setVisibility(View.VISIBLE);
                chronometer.setVisibility(View.VISIBLE);
                // The green border marks a running shift; stopLocationService replaces it with the
                // red one.
                chronometerLayout.setBackground(getResources().getDrawable(R.drawable.shift_timer_green_border));
                isChronometerRunning = true;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }


    public void stopLocationService() {
        // Tears down online tracking: sends stop_service to ApplicationService, cancels the
        // location alarm, marks the status DISCONNECTED, clears the online fix and the marker, and
        // starts the offline tracker.
        try {
            Intent intent = new Intent(getActivity(), ApplicationService.class);
            intent.setAction("stop_service");
            Timber.i(TAG, "stop foreground service");
            // The stop request goes through startForegroundService so the service receives the
            // stop_service action as a start command.
            ContextCompat.startForegroundService(getActivity(), intent);
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(getActivity(), AlarmReceiver.class);
            alarmIntent.setAction("start location update");
            // A PendingIntent with the same request code, receiver and action matches the one an
            // alarm would have been set with. Cancelling it through AlarmManager removes that
            // alarm, and cancelling the PendingIntent itself invalidates it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), ClassConstants.ALARM_INTENT_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pendingIntent != null && alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }

            txtSocketStatus.setText("DISCONNECTED");
            txtSocketStatus.setTextColor(getResources().getColor(R.color.offline_status_color));
            chronometerLayout.setBackground(getResources().getDrawable(R.drawable.shift_timer_red_border));
            // Clearing the current fix makes the next online fix reseed in onNewLocation without a
            // stale previous point, and removing the marker lets the next fix rebuild it.
            mCurrentLocation = null;
            removeOnlineCarMarker();
            isOfflineLocRequestSet = false;
            setUpOfflineLocationService();
        } catch (Exception ex) {
            Timber.i(ex);
        }
    }

    /**
     * Maps a status to the status icon, the start text and the flag-down button. Offline also
     * stops the timer if it is visible. Unknown statuses change nothing.
     */
    public void updateUIOnDriverStatusChange(String status) {
        try {
            if (status.equals("Available")) {
                chronometerStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_online));
                textViewStart.setVisibility(View.GONE);

                // Available is the only status that can show the flag-down button here, and only
                // when the tenant configuration allows it.
                if (getApplicationInstance().getMobileState().getTenantFlagDownConfig()) {
                    btnFlagDown.setVisibility(View.VISIBLE);
                } else {
                    btnFlagDown.setVisibility(View.GONE);
                }
            } else if (status.equals("OnBreak")) {
                chronometerStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_onbreak));
                textViewStart.setVisibility(View.GONE);

                if (btnFlagDown.getVisibility() == View.VISIBLE) {
                    btnFlagDown.setVisibility(View.GONE);
                }
            } else if (status.equals("Offline")) {

                textViewStart.setVisibility(View.VISIBLE);

                if (btnFlagDown.getVisibility() == View.VISIBLE) {
                    btnFlagDown.setVisibility(View.GONE);
                }

                // The timer is only stopped when its layout is visible, so a timer that is already
                // hidden keeps isChronometerRunning as it was.
                if (chronometerLayout.getVisibility() == View.VISIBLE) {
                    stopChronometer();
                }

            } else if (status.equals("OnJob") || status.equals("Clearing")) {

                chronometerStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_online));
                textViewStart.setVisibility(View.GONE);
                btnFlagDown.setVisibility(View.GONE);

            }
        } catch (Exception exception) {
            Timber.i(exception);
        }

    }


    /**
     * Clearing isChronometerRunning is what lets the next startChronometer call set a new base.
     */
    public void stopChronometer() {
        try {
            chronometer.stop();
            chronometerLayout.setVisibility(View.GONE);
            chronometer.setVisibility(View.GONE);
            isChronometerRunning = false;
        } catch (Exception ex) {
            Timber.i(ex);
        }
    }


    /**
     * Removes the one marker, which offline fixes also use. Nulling it makes the next fix from
     * either path create it again.
     */
    void removeOnlineCarMarker() {
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
            mCurrLocationMarker = null;
        }
    }


    /**
     * Opens the ride flow directly when the cached ride-flow details belong to this booking,
     * comparing ids without regard to case. Otherwise both remaining branches fetch the booking,
     * and onSuccessBookingDetails opens the ride flow.
     */
    public void navigateToRideFlowPage(CurrentBooking currentBooking) {
        try {
            if (getApplicationInstance().getRideFlowDetails() != null && getApplicationInstance().getRideFlowDetails().getId().equalsIgnoreCase(currentBooking.getId())) {
                RideFlowDetails flowDetails = getApplicationInstance().getRideFlowDetails();
                Intent intent = new Intent(getActivity(), RideFlowActivity.class);
                intent.putExtra("bookings", flowDetails);
                // CLEAR_TOP reuses an existing RideFlowActivity in the task and finishes any
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);


            } else if (getApplicationInstance().getRideFlowDetails() != null) {
                Timber.i(TAG, "inside other booking");
                UIStyleUtils.getInstance().showProgressingView(getActivity());
                // The presenter may have been nulled by onDestroy, so it is rebuilt before the
                // fetch.
                if (bookingsAPIContract == null) {
                    bookingsAPIContract = new BookingsAPIPresenter(getActivity(), this, getApplicationInstance());
                }
                bookingsAPIContract.fetchBookingDetails(accessToken, currentBooking.getId());
            } else {
                UIStyleUtils.getInstance().showProgressingView(getActivity());
                if (bookingsAPIContract == null) {
                    bookingsAPIContract = new BookingsAPIPresenter(getActivity(), this, getApplicationInstance());
                }
                bookingsAPIContract.fetchBookingDetails(accessToken, currentBooking.getId());
            }

        } catch (Exception e) {
            Timber.w(e);
            UIStyleUtils.getInstance().hideProgressingView(getActivity());
            UIStyleUtils.showBannerToast(getActivity(), getString(R.string.common_error_message));

        }
    }


    @Override
    public void onSuccessDriverStateAPIResponse(String data) {
        try {
            if (isActivityActive()) {
                Timber.i(TAG, "onSuccessDriverStateAPIResponse");
                commonContract.getInitialState(accessToken);
                textViewStart.setVisibility(View.GONE);
                chronometerStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_online));
                if (data.equals("Offline")) {
                    stopLocationService();
                }
            }
        } catch (Exception exception) {
            Timber.i(exception);
        }
    }

    @Override
    public void onFailureDriverStateAPIResponse(String status) {
        if (isActivityActive()) {
            UIStyleUtils.getInstance().hideProgressingView(getActivity());
            UIStyleUtils.showBannerToast(getActivity(), "Error updating driver status to " + status);
        }
    }

    public void SetProfileData(Response<MobileState> mobileStateResponse) {

    }

    @Override
    public void onSuccessInitialState(Response<MobileState> mobileStateResponse) {
        Timber.d("homefragment onSuccessInitialState");
        if (isActivityActive()) {
            try {
                UIStyleUtils.getInstance().hideProgressingView(getActivity());
                // A null body or a missing shift throws here, and the catch restores the start
                // text and hides flag-down.
                String shiftStart = mobileStateResponse.body().getCurrentShift().getShiftStart();
                Timber.d(TAG, "shiftStart:" + shiftStart);
                startChronometer(shiftStart);

                // The condition holds exactly when the status is Offline, because an Offline
                // status can never also equal OnJob or Clearing.
                if (mobileStateResponse.body().getDriverStatus().equals("Offline") && !mobileStateResponse.body().getDriverStatus().equals("OnJob") && !mobileStateResponse.body().getDriverStatus().equals("Clearing")) {
                    btnFlagDown.setVisibility(View.GONE);
                } else {
                    if (mobileStateResponse.body().getTenantFlagDownConfig()) {
                        btnFlagDown.setVisibility(View.VISIBLE);
                    }

                    startLocationTrackingService(true);
                    // The shift-end dialog is shown after login until the stored flag is true.
                    boolean isDialogShown = getApplicationInstance().getSharedPrefsInstance().getBooleanValue("shift_end_dialog_shown_after_login");
                    if (!isDialogShown) {
                        ((MainActivity) getActivity()).displayShiftEndTimeDialogOnLogin();
                    }
                }


            } catch (Exception e) {
                UIStyleUtils.showBannerToast(getActivity(), getString(R.string.common_error_message));
                textViewStart.setVisibility(View.VISIBLE);
                btnFlagDown.setVisibility(View.GONE);
                Timber.e(e);
            }
        }

    }

    @Override
    public void onFailureInitialState() {
        if (isActivityActive()) {
            UIStyleUtils.getInstance().hideProgressingView(getActivity());
            UIStyleUtils.showBannerToast(getActivity(), getString(R.string.common_error_message));
            textViewStart.setVisibility(View.VISIBLE);
            btnFlagDown.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPDFLoaded(String data) {

    }

    @Override
    public void onPDFFailure(String ex) {

    }

    @Override
    public void onGooglePredictionsFailure(String data) {

    }

    @Override
    public void onCameraIdle() {
        isMapUserGestured = false;
    }

    @Override
    public void onCameraMoveCanceled() {
        isMapUserGestured = false;
    }


    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            isMapUserGestured = true;
        }
    }

    @Override
    public void onSuccessGetVehicles(List<DriverVehicle> driverVehicles) {

    }

    @Override
    public void onFailureDriverVehicles(String data) {

    }

    @Override
    public void onSuccessUpdateVehicles(String data) {

    }


    @Override
    public void onSuccessBookingsList(List<BookingsResponse> bookings) {

    }

    @Override
    public void onSuccessGooglePredictions(@NonNull GoogleAddressPredictions googleAddressPredictions) {

    }

    @Override
    public void onSuccessGoogleGeoCoding(GooglePlacesGeocoding placesGeocoding) {

    }

    @Override
    public void onCanDriverStart(boolean canStart) {

    }

    @Override
    public void onCanDriverStartError() {

    }

    @Override
    public void onSuccessBookingDetails(BookingDetails bookingDetails) {
        UIStyleUtils.getInstance().hideProgressingView(getActivity());

        if (bookingDetails != null) {
            try {
                RideFlowDetails flowDetails = new RideFlowDetails(bookingDetails);
                getApplicationInstance().setRideFlowDetails(flowDetails);
                Intent intent = new Intent(getActivity(), RideFlowActivity.class);
                intent.putExtra("bookings", flowDetails);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (Exception e) {
                Timber.i(e);
            }

        }
    }

    @Override
    public void onDriverAcknowledge(String data) {

    }

    @Override
    public void onBookingStatusSuccess(String data) {

    }

    @Override
    public void onBookingStatusFailure(String data) {

    }

    @Override
    public void onSuccessExpenseTypes(ArrayList<ExpenseTypes> expenseTypes) {

    }

    @Override
    public void onSuccessBookingExpenses(ArrayList<BookingExpenses> expenses) {

    }

    @Override
    public void onAddExpense(String id) {

    }

    @Override
    public void onCompleteAsDirectedBooking(String response) {

    }

    @Override
    public void onFailureAPICall(String data) {
        UIStyleUtils.getInstance().hideProgressingView(getActivity());
        UIStyleUtils.showBannerToast(getActivity(), data);
    }

    @Override
    public void onSuccessGetPaymentCard(List<PaymentCardsResponse> response) {

    }

    @Override
    public void onSuccessPaymentCardAdd(PaymentCardsResponse response) {

    }

    @Override
    public void onFailurePaymentCard(String data) {

    }

    @Override
    public void onSuccessCardAction(String response) {

    }

    @Override
    public void onRatingPassenger(boolean success) {

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }


    @Override
    public void onChronometerTick(Chronometer chronometer) {
        try {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
            localDateFormat.setTimeZone(TimeZone.getDefault());
            String formattedDate = localDateFormat.format(Calendar.getInstance().getTime());
            // The current time goes through the same format-and-parse step as the base in
            // startChronometer, so both values are computed the same way.
            long timeInUnixTime = localDateFormat.parse(formattedDate).getTime();
            long time = timeInUnixTime - chronometer.getBase();
            int h = (int) (time / 3600000);
            int m = (int) (time / 60000 % 60);
            int s = (int) (time / 1000 % 60);

            String hh = h < 10 ? "0" + h : h + "";
            String mm = m < 10 ? "0" + m : m + "";
            String ss = s < 10 ? "0" + s : s + "";
            chronometer.setText(hh + ":" + mm + ":" + ss);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Dispatches a decoded broadcast. Online fixes move the marker and show the timer layout. A
     * driver-state change stops the timer and online tracking and alerts the driver with the new
     * status.
     */
    void onReceiveLocation(int type, Location location, Bundle driverStateData) {
        try {
            switch (type) {
                case LOCATION_CHANGED:
                    Timber.i(TAG, "location Lat: " + location.getLatitude() + ", Lon: " + location.getLongitude() +
                            ", speed: " + location.getSpeed() + ", accuracy: " + location.getAccuracy());
                    onNewLocation(location);
                    // Each online fix makes the timer layout visible again, even if it was hidden.
                    chronometerLayout.setVisibility(View.VISIBLE);

                    break;
                case DRIVER_STATE_CHANGED:
                    // Skipped when the fragment is detached, because the dialog and string lookups
                    // need an activity.
                    if (this.getActivity() != null) {
                        String status = driverStateData.getString("status");
                        // The status UI is updated before the timer is stopped.
                        // stopLocationService then marks the socket status DISCONNECTED and hands
                        // tracking to the offline service.
                        updateUIOnDriverStatusChange(status);
                        stopChronometer();
                        stopLocationService();

                        UIStyleUtils.showAlertDialog(getActivity(), getString(R.string.title_shift_close), "Your shift status has been changed to " + status, getString(R.string.title_ok), "", false);

                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public void registerLocationReceiverBroadCast() {
        Timber.i(TAG, "registerLocationReceiverBroadCast");
        // Listens for local broadcasts with the receive_location action, which are delivered on
        // the main thread, so the handlers can touch views directly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationBroadcastReceiver, new IntentFilter("receive_location"));
    }

    public void unRegisterLocationReceiverBroadCast() {
        Timber.i(TAG, "unRegisterLocationReceiverBroadCast");
        // Paired with the registration in onResume so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationBroadcastReceiver);
    }


    /**
     * Decodes tracker broadcasts. The intent extra selects new_location for online fixes or
     * new_offline_location for offline ones; the fix travels under location and any state data
     * under bundle.
     */
    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Timber.i(TAG, "inside LocationBroadcastReceiver");
                if (intent != null) {
                    String intentType = intent.getStringExtra("intent");
                    if (intentType != null && intentType.equals("new_location")) {

                        Location location = (Location) intent.getExtras().get("location");
                        Bundle driverStateData = intent.getBundleExtra("bundle");
                        onReceiveLocation(LOCATION_CHANGED, location, driverStateData);
                    } else if (intentType.equals("new_offline_location")) {
                        Location location = (Location) intent.getExtras().get("location");
                        onLocationChanged(location);
                    }
                }

            } catch (Exception e) {
                Timber.i(e);
            }
        }
    }

    /**
     * Slides the marker from its current position to the target over 2000 ms by reposting itself
     * every 16 ms. Each frame maps elapsed time to t = elapsed / 2000. For example, 1000 ms gives
     * t = 0.5, the interpolator gives v = 0.5, and the marker sits at the midpoint.
     */
    void animateMarkerToCurrentLocation(Marker marker, LatLng updatedLocation, LatLngInterpolator latLngInterpolator) {
        try {
            // The start point is read once, when the call is made, so every frame interpolates
            // between the same two points.
            final LatLng startPosition = marker.getPosition();
            final LatLng finalPosition = updatedLocation;
            final long start = SystemClock.uptimeMillis();
            animationHandler.post(new Runnable() {
                long elapsed;
                float t;
                float v;

                @Override
                public void run() {

                    try {
                        elapsed = SystemClock.uptimeMillis() - start;
                        t = elapsed / 2000f;
                        v = interpolator.getInterpolation(t);

                        marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                        // Repeat till progress is complete.
                        if (t < 1) {
                            // Post again 16ms later.
                            animationHandler.postDelayed(this, 16);
                        }

                    } catch (Exception e) {
                        Timber.i(e);
                    }

                }
            });
        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * True while the fragment is attached. Presenter callbacks check it so they do not use a
     * missing activity after detachment.
     */
    boolean isActivityActive() {
        return getActivity() != null;
    }

    @Override
    public void onFlagDownBookingCreated(String data) {

    }

    @Override
    public void onFlagDownBookingUpdate(String result) {

    }

    @Override
    public void onFlagDownBookingCompleted(FlagDownBookingComplete bookingComplete) {

    }

    @Override
    public void onFlagDownBookingFailure(String message) {

    }

    @Override
    public void onSignatureUpload(String data) {

    }

    @Override
    public void onGetDriverPaymentSuccess(List<DriverPayment> driverPayments) {

    }

    @Override
    public void onDriverPaymentsFailure(String data) {

    }

    @Override
    public void onAmendStopSuccess() {

    }

    @Override
    public void onAddStopSuccess() {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onEditStopFailure() {

    }

    @Override
    public void onBookingOfferActionSuccess(String type) {

    }

    @Override
    public void onBookingOfferActionFailure(String data, String type) {

    }

    @Override
    public void onAPISuccess() {

    }

    @Override
    public void onUpdateDriverData(String data) {

    }
}
