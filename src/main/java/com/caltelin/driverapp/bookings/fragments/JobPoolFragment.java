/*
 * Shows the driver's job pool as four tabs: recent, new, bidded and archived. All four share one
 * RecyclerView, and each tab has its own list adapter. Tab clicks, pull-to-refresh, scroll paging,
 * the date strip, resume and local broadcasts all lead to the per-tab fetch methods, which call
 * the bidding presenter. The presenter answers through the onSuccess and onFailure callbacks.
 * Those callbacks merge each page into the tab's adapter by booking id, attach that adapter,
 * advance pageNo and pick the list, empty or offline layout. The shared fields
 * selectedJobPoolCategory, pageNo, isLoadMoreRequired, isFilteredApplied and isLoaderShowing tie
 * these paths together. Swiping a row bids on it, archives it or re-bids it from the archive, and
 * each swipe removes the row locally before the request is sent.
 */
package com.caltelin.driverapp.bookings.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.caltelin.driverapp.bookings.activities.JobPoolDetailsActivity;
import com.caltelin.driverapp.bookings.adapters.DateAdapter;
import com.caltelin.driverapp.bookings.adapters.JobPoolListAdapter;
import com.caltelin.driverapp.bookings.contract.BiddingsAPIContract;
import com.caltelin.driverapp.bookings.models.ArchivedBookingsReqParams;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.bookings.models.OfferedBookingsReqParams;
import com.caltelin.driverapp.bookings.presenter.BiddingsAPIPresenter;
import com.caltelin.driverapp.bookings.utils.JobPoolCategory;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.fragments.BaseFragment;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.RecyclerViewGridSpacing;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * Serves as the presenter's view, as the refresh hook the bidding bottom sheet calls back through
 * updateJobList, as the adapters' row-tap and price-request listener, and as the date strip's
 * selection listener. The same instance is passed to each of these.
 */
public class JobPoolFragment extends BaseFragment implements BiddingsAPIPresenter.ViewInteract, BiddingBottomSheetDialog.updateJobsList, JobPoolListAdapter.OnJobPoolBidSelectedListener, DateAdapter.OnDateItemSelectedListener {


    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView; the bound view
     * fields below are usable only between those two calls.
     */
    private Unbinder unbinder;

    @BindView(R.id.jobs_list_recyclerView) RecyclerView jobsListRecyclerView;
    @BindView(R.id.job_pool_list_swipe_layout) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.dates_list_recyclerView) RecyclerView datesListRecyclerView;
    @BindView(R.id.lbl_job_pool) TextView lblJobPool;
    @BindView(R.id.lbl_new) TextView lblNew;
    @BindView(R.id.lbl_bidded) TextView lblBidded;
    @BindView(R.id.no_internet_layout) RelativeLayout noInternetLayout;
    @BindView(R.id.no_bookings_layout) RelativeLayout noBookingsLayout;
    @BindView(R.id.btnSettings) Button btnSettings;
    @BindView(R.id.img_filter) ImageView imgFilter;
    @BindView(R.id.img_calender) ImageView imgCalender;
    @BindView(R.id.img_no_network) ImageView imgNoNetwork;
    @BindView(R.id.img_roadBlock) ImageView imgRoadBlock;
    @BindView(R.id.lbl_recent) TextView lblRecent;
    @BindView(R.id.lbl_archived) TextView lblArchived;
    @BindView(R.id.job_pool_types_card_view) CardView jobPoolTypesCardView;
    @BindView(R.id.lbl_no_internet) TextView lblNoInternet;
    @BindView(R.id.txt_no_internet) TextView txtNoInternet;
    @BindView(R.id.txt_no_bookings) TextView txtNoBookings;
    @BindView(R.id.txt_no_bookings_allocated) TextView txtNoBookingsAllocated;



    /**
     * One adapter per category, so each tab keeps its own rows, and switching tab means attaching
     * a different adapter to jobsListRecyclerView. The category given at construction is what the
     * success callbacks compare against getJobPoolCategory to decide whether to reattach.
     */
    JobPoolListAdapter newJobsAdapter,archivedJobsAdapter,submittedJobsAdapter,recentJobsAdapter;
    DateAdapter dateAdapter;
    View rootView;

    /**
     * Loaded once in init; the semi-bold face is also used by drawTextOnCanvas for the swipe
     * labels.
     */
    Typeface boldTypeFace,regTypeFace,mediumTypeFace,semiBoldTypeFace;

    /**
     * Bounds of the default window, set only by setDateRangeForGetAllJobPools. For today's date D
     * in yyyy-MM-dd, previousDate is D plus START_TIME and nextWeekDate is the day seven days
     * later plus END_TIME. Each unfiltered new, bidded and archived request sends them.
     */
    String nextWeekDate;
    String previousDate;
    /**
     * Fourteen yyyy-MM-dd strings starting with today, filled by setUpFilterDates and given to
     * DateAdapter as the selectable filter days.
     */
    String[] calendarDays;
    Canvas canvas;
    BiddingsAPIContract biddingsAPIContract;
    /**
     * The archived booking waiting for the availability check. It is written by
     * setToBidFromArchived and read in onSuccessBookingAvailableToBid, so only one such check is
     * tracked at a time and a second swipe replaces the first booking.
     */
    JobPoolBidding archivedJobToBid;
    /**
     * Read once in init and passed to every presenter call and to the bidding bottom sheet.
     */
    String accessToken;
    /**
     * isInitialAPICallRequired makes setUpFragment load until the first list result arrives.
     * isLoadMoreRequired lets the scroll listener ask for the next page. isFilteredApplied means
     * the date strip is open, so fetches use its selected day. isLoaderShowing mirrors the
     * progress view so that repeated show and hide calls do not stack.
     */
    boolean isInitialAPICallRequired = false,isLoadMoreRequired = false,isFilteredApplied=false,isLoaderShowing = false;
    /**
     * Only ever set to true, in onPause. After the first pause, every resume of the active
     * fragment reloads the current tab from page 1.
     */
    boolean isResumingFromOtherScreens = false;
    /**
     * Set by the refresh broadcast and cleared by updateBadgeCount after one write, so only the
     * first list result after a broadcast updates the badge.
     */
    boolean isBadgeDisplayRequired = false;
    BiddingBottomSheetDialog.updateJobsList updateInterface;


    /**
     * Starts at RECENT, which fits init hiding the calendar icon and setUpFragment fetching recent
     * jobs first. Refresh, paging, filtering, swipe flags and callbacks all branch on this field,
     * so it must be set before any fetch.
     */
    JobPoolCategory selectedJobPoolCategory = JobPoolCategory.RECENT;

    /**
     * The 1-based page the next request asks for. The success callbacks advance it only after a
     * non-empty page. Refresh, tab change, pause, date choice and updateJobList reset it to
     * DEFAULT_PAGE_NO.
     */
    int pageNo = 1;
    private static final int DEFAULT_PAGE_NO = 1;
    /**
     * Records asked for per request, sent both as setRecords and as the size argument of the
     * presenter calls.
     */
    private static final int MAX_PAGE_SIZE = 50;
    /**
     * Appended to a yyyy-MM-dd day to span that whole day. D plus START_TIME to D plus END_TIME
     * covers 00:00 to 23:59, and the Z suffix marks UTC in ISO 8601, while the day itself comes
     * from the device's local calendar.
     */
    private static final String END_TIME = "T23:59:00Z";
    private static final String START_TIME = "T00:00:00Z";
    private static final String TAG = "JobPoolFragment";

    public JobPoolFragment() {
    }

    /**
     * Takes no arguments; all state is built in onCreateView and init.
     */
    public static JobPoolFragment newInstance() {
        JobPoolFragment fragment = new JobPoolFragment();
        return fragment;
    }

    /**
     * Public entry for the host to call. Online, it fetches only while the first load is still
     * pending; offline, it always switches to the no-internet layout.
     */
    public void setUpFragment() {

        if (FunctionUtils.isInternetConnected(getActivity())) {
            Timber.i(TAG,"inside setUpFragment");

            // The flag is set in onCreateView and cleared by the first successful list result
            // shown. Until then, each call loads recent jobs.
            if(isInitialAPICallRequired) {
                fetchRecentJobs();
            }
        } else { //shows no internet UI
            showNoInternetUI();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_job_pool, container, false);
        // Binding must come before init, which reads and styles the bound views straight away.
        unbinder = ButterKnife.bind(this, rootView);

        // Arms setUpFragment for each newly created view; a success callback clears it again.
        isInitialAPICallRequired = true;

        init();
        Timber.i(TAG,"onCreateView");
        return rootView;
    }

    /**
     * Builds the four adapters, the fonts, the date strip and default window, the presenter, the
     * broadcast receiver, swipe handling, pull-to-refresh and scroll paging. The whole body sits
     * in one try, so an exception part-way is only logged and the later steps are skipped.
     */
    void init()
    {
        try {
            newJobsAdapter = new JobPoolListAdapter(requireContext(),JobPoolCategory.NEW,this);
            archivedJobsAdapter = new JobPoolListAdapter(requireContext(),JobPoolCategory.ARCHIVED,this);
            submittedJobsAdapter = new JobPoolListAdapter(requireContext(),JobPoolCategory.BIDDED,this);
            recentJobsAdapter =  new JobPoolListAdapter(requireContext(),JobPoolCategory.RECENT,this);



            // Only the layout manager is set here. No adapter is attached until a success callback
            // attaches the one for its tab.
            jobsListRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

            boldTypeFace = UIStyleUtils.setBoldFontType(requireContext());
            semiBoldTypeFace = UIStyleUtils.setSemiBoldFontType(requireContext());
            mediumTypeFace = UIStyleUtils.setMediumFontType(requireContext());
            regTypeFace = UIStyleUtils.setRegularFontType(requireContext());

            lblJobPool.setTypeface(boldTypeFace);
            lblArchived.setTypeface(mediumTypeFace);
            lblBidded.setTypeface(mediumTypeFace);
            lblNew.setTypeface(semiBoldTypeFace);
            lblRecent.setTypeface(semiBoldTypeFace);

            txtNoBookings.setTypeface(boldTypeFace);
            txtNoBookingsAllocated.setTypeface(regTypeFace);
            lblNoInternet.setTypeface(boldTypeFace);
            txtNoInternet.setTypeface(regTypeFace);
            btnSettings.setTypeface(mediumTypeFace);

            // The initial tab is RECENT, whose fetch takes no dates, so the date filter icon
            // starts hidden.
            toggleDateFilterIcon(false);
            updateInterface = this;
            // Must run before any fetch, because it fills previousDate, nextWeekDate and
            // dateAdapter, which the fetch methods read.
            setUpFilterDates();

            accessToken = getApplicationInstance().getAccessToken();
            // The presenter answers through this fragment's ViewInteract methods, so each request
            // here leads to exactly one of the onSuccess or onFailure callbacks below.
            biddingsAPIContract = new BiddingsAPIPresenter(getActivity(),this,getApplicationInstance());

            // Registered with the local broadcast manager for a fixed action and unregistered in
            // onDestroyView, so broadcasts reach the fragment only while its view exists.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(notificationReceiver,new IntentFilter("com.caltelin.excel2go.driversapp.broadcast"));
            ManageCardSwipeAction();
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // Pull-to-refresh turns paging off and restarts from page 1.
                    // refreshJobPoolList empties the current tab's adapter first, so page 1
                    // replaces the rows rather than merging into them.
                    isLoadMoreRequired= false;
                    resetPageNoValue();
                    swipeRefreshLayout.setRefreshing(true);
                    refreshJobPoolList();
                }
            });


            jobsListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // canScrollVertically(1) is false once the list cannot move further down, that
                    // is, the last row is reached. This runs on every scroll event at the bottom,
                    // so paging is turned off after the next page is asked for (loadMore still
                    // reads it as on); the page's response turns it back on.
                    if (!jobsListRecyclerView.canScrollVertically(1) && isLoadMoreRequired) {
                        loadMore();
                        isLoadMoreRequired = false;
                    }
                }
            });

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // Two intent shapes are handled. A "broadcast_intent" extra equal to
                    // "refresh_bidding" marks the badge for update and, on the new tab, reloads it
                    // from page 1 into emptied lists; other tabs keep their rows. Without that
                    // extra, an "action" of "unallocated" removes the booking named by "bookingId"
                    // from whichever list holds it.
                    String broadcastIntentFilter = intent.getStringExtra("broadcast_intent");
                    if (broadcastIntentFilter != null) {
                        Timber.i(TAG, "inside onReceive");
                        if (broadcastIntentFilter.equals("refresh_bidding")) {
                            if (selectedJobPoolCategory == JobPoolCategory.NEW) {
                                resetPageNoValue();
                                isLoadMoreRequired = false;
                                clearList();
                            }
                            // Raised before the request so that the callback answering it writes
                            // the badge once.
                            isBadgeDisplayRequired = true;
                            // This always calls the all-job-pool endpoint for page 1 over the
                            // default window, whatever tab is selected and whether or not a date
                            // filter is on.
                            biddingsAPIContract.getAllJobPoolBookings(accessToken,DEFAULT_PAGE_NO, MAX_PAGE_SIZE, previousDate, nextWeekDate);
                        }
                    } else {
                        String action = intent.getStringExtra("action");
                        if (action != null && action.equals("unallocated")) {
                            String tripId = intent.getStringExtra("bookingId");
                            // The id may be null when the extra is missing; Objects.equals then
                            // matches only rows whose id is also null.
                            removeUnallocatedJobFromList(tripId);
                        }
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Timber.i(TAG, "onResume");

        // Assumes the host is MainActivity. A resume reloads only when this fragment is the one
        // shown.
        if(((MainActivity)getActivity()).getActiveFragment() == this)
        {
            // Coming back from another screen, such as the details activity opened by a row tap,
            // reloads the current tab from page 1. If the date strip was open, the filter is
            // dropped first so the reload uses the default window.
            if(isResumingFromOtherScreens) {
                resetPageNoValue();
                if (datesListRecyclerView.getVisibility() == View.VISIBLE) {
                    isFilteredApplied = false;
                    resetDatesRecyclerView();
                    datesListRecyclerView.setVisibility(View.GONE);
                    imgCalender.setColorFilter(ContextCompat.getColor(getActivity(), R.color.calender_icon_color), PorterDuff.Mode.SRC_IN);
                }
                refreshJobPoolList();

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.i(TAG, "inside onPause");
        // Resetting here means no scroll-triggered loadMore can run while the fragment is away,
        // and the next resume starts from page 1.
        resetPageNoValue();
        isResumingFromOtherScreens = true;
        isLoadMoreRequired = false;

    }

    /**
     * Empties only the current tab's adapter and asks for page pageNo. Callers reset pageNo first,
     * so the answer becomes a fresh page 1 while the other tabs keep their rows.
     */
    private void refreshJobPoolList()
    {
        try {

            if(selectedJobPoolCategory == JobPoolCategory.NEW) {
                newJobsAdapter.reset();
                Timber.i(TAG, "inside refreshJobPoolList new");
                getNewJobBids();
            }
            else if(selectedJobPoolCategory == JobPoolCategory.BIDDED){

                submittedJobsAdapter.reset();
                fetchSubmittedJobs();
            }
            else if(selectedJobPoolCategory == JobPoolCategory.ARCHIVED){

                archivedJobsAdapter.reset();
                fetchArchivedJobs();
            }
            else if(selectedJobPoolCategory == JobPoolCategory.RECENT)
            {
                recentJobsAdapter.reset();
                Timber.i(TAG, "inside refreshJobPoolList");
                fetchRecentJobs();
            }

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Dispatches like refreshJobPoolList but keeps the rows, so the answer merges in. After a
     * 50-row page 1, pageNo is 2; this asks for page 2, the merged list holds up to 100 rows and
     * pageNo becomes 3.
     */
    void loadMore()
    {

        if(selectedJobPoolCategory == JobPoolCategory.NEW) {
            Timber.i(TAG, "inside loadMore new jobs");
            getNewJobBids();
        }
        else if(selectedJobPoolCategory == JobPoolCategory.BIDDED){

            fetchSubmittedJobs();
        }
        else if(selectedJobPoolCategory == JobPoolCategory.ARCHIVED){
            fetchArchivedJobs();
        }
        else if(selectedJobPoolCategory == JobPoolCategory.RECENT){
            Timber.i(TAG, "inside loadMore");
            fetchRecentJobs();
        }
    }

    public void resetPageNoValue()
    {
        // DEFAULT_PAGE_NO is 1, so the next fetch asks for the first page.
        pageNo = DEFAULT_PAGE_NO;
    }

    /**
     * Calculates for the next 14 days from today
     */
    void setUpFilterDates()
    {
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();

            // Each day is formatted before the calendar moves on, so index 0 is today and index 13
            // is thirteen days ahead.
            calendarDays = new String[14];

            for(int i=0;i<calendarDays.length;i++)
            {
                calendarDays[i] = sdf.format(cal.getTime());
                cal.add(Calendar.DATE,1);
            }

            // Both the strip days and the default window are computed only here, once per view
            // creation from init.
            setDateRangeForGetAllJobPools();
            setUpDatesRecyclerView();

        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * Sets the default window from the start of today to the end of the day seven days ahead,
     * which is eight calendar days. Strip days at indexes 8 to 13 therefore fall outside the
     * unfiltered window and are reached only through the filter.
     */
    void setDateRangeForGetAllJobPools()
    {

        try {


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();

            String currentDate = sdf.format(cal.getTime());
            Timber.i("currentDate: "+currentDate);
            previousDate = currentDate + START_TIME;
            Timber.i("previousDate: "+previousDate);
            cal.add(Calendar.DATE,7);

            nextWeekDate = sdf.format(cal.getTime()) + END_TIME;
            Timber.i("nextWeekDate: "+nextWeekDate);

        } catch (Exception e) {
            Timber.i(e);
        }
    }



    void setUpDatesRecyclerView()
    {

        // The adapter reports taps back through OnDateItemSelected and exposes the chosen day
        // through getSelectedItem, which the fetch methods read while isFilteredApplied is set.
        dateAdapter = new DateAdapter(requireContext(),calendarDays,this);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        datesListRecyclerView.setLayoutManager(horizontalLayoutManager);
        RecyclerViewGridSpacing itemDecoration = new RecyclerViewGridSpacing(requireActivity(),R.dimen.size_8);
        // Added on each call; setUpDatesRecyclerView runs once per view, from init, so the strip
        // gets a single spacing decoration.
        datesListRecyclerView.addItemDecoration(itemDecoration);
        datesListRecyclerView.setAdapter(dateAdapter);
    }

    /**
     * Scrolls the strip back to its first day when it has items, then clears the adapter's
     * selection. This relies on the layout manager set in setUpDatesRecyclerView.
     */
    void resetDatesRecyclerView()
    {
        if(dateAdapter.getItemCount()>0)
        {
            datesListRecyclerView.getLayoutManager().scrollToPosition(0);
        }
        dateAdapter.reset();
    }

    /**
     * GONE takes the icon out of the layout instead of just hiding it, so the header re-lays out
     * when tabs toggle it.
     */
    void toggleDateFilterIcon(boolean isVisible)
    {
        if(isVisible)
        {
            imgCalender.setVisibility(View.VISIBLE);
        }
        else
        {
            imgCalender.setVisibility(View.GONE);
        }
    }

    /**
     * A strip tap asks for the tapped day only, from D plus START_TIME to D plus END_TIME. Page 1
     * and paging off make fetchFilteredJobs clear the lists before requesting.
     */
    @Override
    public void OnDateItemSelected(String selectedDate) {
        showProgressDialog();
        resetPageNoValue();
        isLoadMoreRequired = false;



        fetchFilteredJobs(selectedDate + START_TIME, selectedDate + END_TIME);

    }

    /**
     * Each tab click restyles the labels (the chosen tab gets 15sp and a background, the others
     * 14sp and none), sets the category, resets page and paging, clears the lists, and then
     * fetches or shows the offline layout.
     */
    @OnClick(R.id.lbl_new)
    void onViewNewJobBids()
    {

        try {

            lblNew.setBackground(getResources().getDrawable(R.drawable.job_pool_selected_type_bg));

            lblNew.setTextSize(15);
            lblNew.setTextColor(getResources().getColor(R.color.selected_job_pool_title_type));
            lblBidded.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblArchived.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblRecent.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblBidded.setTextSize(14);
            lblArchived.setTextSize(14);
            lblRecent.setTextSize(14);

            lblBidded.setBackground(null);
            lblArchived.setBackground(null);
            lblRecent.setBackground(null);

            // Set before the fetch, since getNewJobBids, the scroll listener and the callbacks all
            // branch on it.
            selectedJobPoolCategory = JobPoolCategory.NEW;


            toggleDateFilterIcon(true);
            resetPageNoValue();
            isLoadMoreRequired = false;
            // Empties every tab's adapter, not only this one's, so each tab switch downloads its
            // rows again.
            clearList();


            if (FunctionUtils.isInternetConnected(requireContext())) {
                Timber.i(TAG,"inside onclick new tab");
                showProgressDialog();
                getNewJobBids();
            }
            else {
                // The lists were already cleared, so the offline layout takes the place of an
                // empty list.
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }

    }

    /**
     * Same sequence as the new tab, with the bidded background and the submitted-bids fetch.
     */
    @OnClick(R.id.lbl_bidded)
    void onViewSubmittedJobBids()
    {

        try {
            lblBidded.setBackground(getResources().getDrawable(R.drawable.job_pool_bidded_type_bg));

            lblBidded.setTextSize(15);
            lblBidded.setTextColor(getResources().getColor(R.color.selected_job_pool_title_type));
            lblNew.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblArchived.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblRecent.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblNew.setTextSize(14);
            lblArchived.setTextSize(14);
            lblRecent.setTextSize(14);

            lblNew.setBackground(null);
            lblArchived.setBackground(null);
            lblRecent.setBackground(null);

            selectedJobPoolCategory = JobPoolCategory.BIDDED;


            toggleDateFilterIcon(true);
            resetPageNoValue();
            isLoadMoreRequired = false;
            clearList();


            if (FunctionUtils.isInternetConnected(getActivity())) {
                showProgressDialog();
                fetchSubmittedJobs();
            }
            else {
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }

    }

    /**
     * Same sequence as the new tab, with the archived background and the archived fetch.
     */
    @OnClick(R.id.lbl_archived)
    void onViewArchivedJobBids()
    {
        try {

            lblArchived.setBackground(getResources().getDrawable(R.drawable.job_pool_archived_type_bg));

            lblArchived.setTextSize(15);
            lblArchived.setTextColor(getResources().getColor(R.color.selected_job_pool_title_type));
            lblNew.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblBidded.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblRecent.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblNew.setTextSize(14);
            lblBidded.setTextSize(14);
            lblRecent.setTextSize(14);

            lblNew.setBackground(null);
            lblBidded.setBackground(null);
            lblRecent.setBackground(null);

            selectedJobPoolCategory = JobPoolCategory.ARCHIVED;


            toggleDateFilterIcon(true);
            resetPageNoValue();
            isLoadMoreRequired = false;
            clearList();


            if (FunctionUtils.isInternetConnected(getActivity())) {
                showProgressDialog();
                fetchArchivedJobs();
            }
            else {
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Unlike the other tabs, this one hides the calendar icon and closes any open date filter,
     * because fetchRecentJobs sends only the token and no dates.
     */
    @OnClick(R.id.lbl_recent)
    void onViewRecentJobBids()
    {
        try {

            lblRecent.setBackground(getResources().getDrawable(R.drawable.job_pool_archived_type_bg));

            lblRecent.setTextSize(15);
            lblRecent.setTextColor(getResources().getColor(R.color.selected_job_pool_title_type));
            lblBidded.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblArchived.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblNew.setTextColor(getResources().getColor(R.color.unselected_job_pool_title_type));
            lblBidded.setTextSize(14);
            lblArchived.setTextSize(14);
            lblNew.setTextSize(14);

            lblNew.setBackground(null);
            lblBidded.setBackground(null);
            lblArchived.setBackground(null);

            selectedJobPoolCategory = JobPoolCategory.RECENT;


            toggleDateFilterIcon(false);
            resetPageNoValue();
            isLoadMoreRequired = false;
            clearList();

            if(datesListRecyclerView.getVisibility() == View.VISIBLE)
            {
                resetDatesRecyclerView();
                isFilteredApplied = false;
                datesListRecyclerView.setVisibility(View.GONE);
                imgCalender.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.calender_icon_color), PorterDuff.Mode.SRC_IN);
            }

            if (FunctionUtils.isInternetConnected(requireContext())) {
                showProgressDialog();
                Timber.i(TAG,"from onViewRecentJobBids");
                fetchRecentJobs();
            }
            else {
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Toggles the date strip. Closing it drops the filter, resets the selection and tints the icon
     * grey. Opening it sets the filter flag and tints the icon with the primary color. Either way,
     * the current tab then reloads from page 1.
     */
    @OnClick(R.id.img_calender)
    void onCalendarClicked()
    {
        try {
            if(datesListRecyclerView.getVisibility() == View.VISIBLE)
            {
                isLoadMoreRequired = false;
                resetDatesRecyclerView();
                isFilteredApplied = false;
                datesListRecyclerView.setVisibility(View.GONE);
                imgCalender.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.calender_icon_color), PorterDuff.Mode.SRC_IN);

            }
            else
            {
                // Paging is switched off only when the tab already has rows. With an empty tab the
                // flag keeps its last value until the reload's callback sets it.
                if(selectedJobPoolCategory == JobPoolCategory.NEW)
                {
                    if (newJobsAdapter.getItemCount()> 0)
                    {
                        Timber.i("isLoadMoreReq: "+newJobsAdapter.getItemCount());
                         isLoadMoreRequired = false;
                    }
                }
                else if(selectedJobPoolCategory == JobPoolCategory.BIDDED)
                {
                    if (submittedJobsAdapter.getItemCount()> 0)
                    {
                        isLoadMoreRequired = false;
                    }
                }
                else if(selectedJobPoolCategory == JobPoolCategory.ARCHIVED)
                {
                    if (archivedJobsAdapter.getItemCount()> 0)
                    {
                        isLoadMoreRequired = false;
                    }
                }
                isFilteredApplied = true;

                datesListRecyclerView.setVisibility(View.VISIBLE);
                imgCalender.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

            }
            resetPageNoValue();
            refreshJobPoolList();
        } catch (Exception e) {
            Timber.i(e);
        }
    }



    @OnClick(R.id.btnSettings)
    void onSettingsClicked()
    {
        try {
            // Opens the system wireless settings from the offline layout, so the driver can
            // reconnect and come back, which triggers the resume reload.
            Intent wifiIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivityForResult(wifiIntent, 101);

        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * Resets all four adapters, whatever tab is shown. Tab clicks, the first filtered page and the
     * new-tab refresh broadcast rely on this.
     */
    public void clearList() {

        Log.w(TAG, "Clearing list...");
        newJobsAdapter.reset();
        archivedJobsAdapter.reset();
        submittedJobsAdapter.reset();
        recentJobsAdapter.reset();

    }


    /**
     * Clears the lists only for a first page, so paging keeps the rows. The new tab uses the
     * dedicated filtered endpoint with the given bounds. Bidded and archived call their normal
     * fetch, which rebuilds the same day bounds from dateAdapter while isFilteredApplied is set.
     * The recent tab sends nothing from here.
     */
    public void fetchFilteredJobs(String startDate,String endDate) {

        try {
            if (FunctionUtils.isInternetConnected(getActivity())) {

                if (!isLoadMoreRequired) {
                    clearList();
                }

                if (selectedJobPoolCategory == JobPoolCategory.NEW) {
                    biddingsAPIContract.getFilteredJobPoolBookings(accessToken, startDate, endDate, pageNo, MAX_PAGE_SIZE);

                } else if(selectedJobPoolCategory == JobPoolCategory.BIDDED){

                    fetchSubmittedJobs();
                }
                else if(selectedJobPoolCategory == JobPoolCategory.ARCHIVED){

                    fetchArchivedJobs();
                }
            } else {
                // Offline, the loader that the caller may have shown is hidden before the offline
                // layout appears.
                hideProgressDialog();
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * With the date strip open, the request covers only the strip's selected day; otherwise it
     * covers the default window at page pageNo.
     */
    public void getNewJobBids() {

        showProgressDialog();

        if(isFilteredApplied) {
            fetchFilteredJobs(dateAdapter.getSelectedItem() + START_TIME, dateAdapter.getSelectedItem() + END_TIME);
        }
        else
        {
            biddingsAPIContract.getAllJobPoolBookings(accessToken,pageNo, MAX_PAGE_SIZE, previousDate, nextWeekDate);
        }
    }

    /**
     * Builds the archived request body with page, size and a window, either the selected strip day
     * or the default window. The presenter call also receives pageNo, MAX_PAGE_SIZE and the
     * default bounds as separate arguments.
     */
    void fetchArchivedJobs()
    {
        showProgressDialog();
        ArchivedBookingsReqParams archivedBookingsReqParams = new ArchivedBookingsReqParams();
        archivedBookingsReqParams.setPageNumber(pageNo);
        archivedBookingsReqParams.setRecords(MAX_PAGE_SIZE);
        if(isFilteredApplied)
        {
            String startDate = dateAdapter.getSelectedItem() + START_TIME;
            String endDate = dateAdapter.getSelectedItem() + END_TIME;

            archivedBookingsReqParams.setStartDate(startDate);
            archivedBookingsReqParams.setEndDate(endDate);
        }
        else
        {
            archivedBookingsReqParams.setStartDate(previousDate);
            archivedBookingsReqParams.setEndDate(nextWeekDate);
        }
        biddingsAPIContract.getArchivedBookings(accessToken,archivedBookingsReqParams, pageNo, MAX_PAGE_SIZE, previousDate, nextWeekDate);
    }

    /**
     * Same shape as fetchArchivedJobs, using the offered-bookings body and endpoint for the bidded
     * tab.
     */
    void fetchSubmittedJobs()
    {
        showProgressDialog();
        OfferedBookingsReqParams offeredBookingsReqParams = new OfferedBookingsReqParams();
        offeredBookingsReqParams.setPageNumber(pageNo);
        offeredBookingsReqParams.setRecords(MAX_PAGE_SIZE);
        if(isFilteredApplied)
        {
            String startDate = dateAdapter.getSelectedItem() + START_TIME;
            String endDate = dateAdapter.getSelectedItem() + END_TIME;

            offeredBookingsReqParams.setStartDate(startDate);
            offeredBookingsReqParams.setEndDate(endDate);
        }
        else
        {
            offeredBookingsReqParams.setStartDate(previousDate);
            offeredBookingsReqParams.setEndDate(nextWeekDate);
        }

        biddingsAPIContract.getOfferedBookings(accessToken,offeredBookingsReqParams, pageNo, MAX_PAGE_SIZE, previousDate, nextWeekDate);
    }

    /**
     * Sends only the token, with no page or dates. Later pageNo values do not change this request,
     * and repeated calls merge by booking id without duplicating rows.
     */
    public void fetchRecentJobs()
    {
        showProgressDialog();
        Timber.i(TAG,"getRecentJobs");
        biddingsAPIContract.getRecentJobs(accessToken);
    }


    /**
     * @param index        The index of the item within your list dataset that was swiped off.
     * @param swipeAction  action to be taken on swipe direction
     */
    private void onListItemSwiped(int index,String swipeAction) {

        try {


            // Works on whichever adapter is attached, that is, the shown tab. An index of
            // RecyclerView.NO_POSITION (-1) makes get throw, and the exception is only logged.
            JobPoolListAdapter jobPoolListAdapter = ((JobPoolListAdapter) jobsListRecyclerView.getAdapter());

            if (jobPoolListAdapter != null && jobPoolListAdapter.getItemCount() > 0) {


                // The row is removed from a copy, and the shortened list goes back through
                // submitList, so the adapter's current list is never changed in place.
                List<JobPoolBidding> jobPoolBiddingList = new ArrayList<>(jobPoolListAdapter.getCurrentList());
                //Getting the job model instance from the selected item
                JobPoolBidding selectedItem = jobPoolBiddingList.get(index);
                //swiped item is removed from list
                jobPoolBiddingList.remove(index);


                // A confirmed right swipe on the new or recent tab. The row leaves the list before
                // the bid is made, so it is gone even while the auction sheet is still open.
                if (swipeAction.equals("bidding")) {
                    if (jobPoolListAdapter.getJobPoolCategory() == JobPoolCategory.NEW) {
                        newJobsAdapter.submitList(jobPoolBiddingList);

                    }
                    else if(jobPoolListAdapter.getJobPoolCategory() == JobPoolCategory.RECENT){
                        recentJobsAdapter.submitList(jobPoolBiddingList);
                    }

                    callToBid(selectedItem,index);
                } else if (swipeAction.equals("archived")) {
                    if (jobPoolListAdapter.getJobPoolCategory() == JobPoolCategory.NEW) {
                        newJobsAdapter.submitList(jobPoolBiddingList);

                    }
                    else if(jobPoolListAdapter.getJobPoolCategory() == JobPoolCategory.RECENT){
                        recentJobsAdapter.submitList(jobPoolBiddingList);
                    }

                    callToArchive(selectedItem, index);
                } else {
                    if(jobPoolListAdapter.getJobPoolCategory() == JobPoolCategory.NEW){
                        newJobsAdapter.submitList(jobPoolBiddingList);

                    }
                    else if(jobPoolListAdapter.getJobPoolCategory() == JobPoolCategory.ARCHIVED){
                        archivedJobsAdapter.submitList(jobPoolBiddingList);

                    }

                    archivedJobsAdapter.submitList(jobPoolBiddingList);

                    setToBidFromArchived(selectedItem,index);

                }

            }

        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Auction bookings open the bidding bottom sheet with the booking, the token and
     * finishCurrentActivity false, plus this fragment as its updateJobsList so it can reload the
     * list. Other bookings get a direct bid at the booking's own amount, answered by
     * onSuccessBidOffer or onFailureBidOffer.
     */
    public void callToBid(JobPoolBidding selectedItem,int index) {
        try {
            if (FunctionUtils.isInternetConnected(getActivity())) {

                if (selectedItem.getIsAuctionBooking()) {
                    BiddingBottomSheetDialog biddingBottomSheetDialog;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", selectedItem);
                    bundle.putString("token", accessToken);
                    bundle.putBoolean("finishCurrentActivity",false);
                    biddingBottomSheetDialog = new BiddingBottomSheetDialog(JobPoolFragment.this);
                    biddingBottomSheetDialog.setArguments(bundle);
                    biddingBottomSheetDialog.show(getActivity().getSupportFragmentManager(), "BiddingBottomSheet");
                } else {
                    showProgressDialog();
                    biddingsAPIContract.setBidOfferOnBooking(accessToken, selectedItem.getAmount(), selectedItem.getId());
                }
            } else {
                // Reached after the swiped row was already removed locally, so offline the row
                // stays out of the list until the next reload.
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }

    }

    public void callToArchive(JobPoolBidding selectedItem,int index) {

        try {

            if (FunctionUtils.isInternetConnected(getActivity())) {
                showProgressDialog();

                // The result arrives at onSuccessBookingArchived or onFailureBookingArchive, which
                // only hide the loader or show the error.
                biddingsAPIContract.setBookingAsArchive(accessToken, selectedItem.getId());
            } else {
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public void setToBidFromArchived(JobPoolBidding selectedItem,int index) {

        try {
            // Stored before the request so the availability callback knows which booking to bid
            // on.
            archivedJobToBid = selectedItem;
            if (FunctionUtils.isInternetConnected(getActivity())) {
                showProgressDialog();
                biddingsAPIContract.checkBookingAvailableToBid(accessToken, selectedItem.getId());
            } else {
                showNoInternetUI();
            }
        } catch (Exception e) {
            Timber.i(e);
        }

    }

    /**
     * Draws white 42px text in the semi-bold face, centred horizontally on xPos with its baseline
     * at yPos. The swipe background uses it for the Accept and Archive labels.
     */
    void drawTextOnCanvas(Canvas canvas, String text, Float xPos, Float yPos) {
        this.canvas = canvas;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(42);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(semiBoldTypeFace);

        canvas.drawText(text, xPos, yPos, paint);
    }


    /**
     * Opens the details screen with the tapped booking and the constant of the currently selected
     * tab; the category argument is not read. Leaving for that screen triggers onPause, so the
     * resume afterwards reloads the tab.
     */
    @Override
    public void onJobPoolBidSelected(JobPoolBidding jobPoolBidding, JobPoolCategory jobPoolCategory) {

        Intent intent = new Intent(requireContext(), JobPoolDetailsActivity.class);
        intent.putExtra("job_detail", jobPoolBidding);
        intent.putExtra("type",selectedJobPoolCategory.constant);
        requireContext().startActivity(intent);
    }

    /**
     * Handles new-job pages, whether they were asked for by the new tab or by the refresh
     * broadcast.
     */
    @Override
    public void onSuccessNewBiddingsList(List<JobPoolBidding> newJobsList) {


        if (isActivityActive()) {
            // Under another tab (a refresh broadcast), the result only updates the badge.
            if (selectedJobPoolCategory != JobPoolCategory.NEW) {
                updateBadgeCount(newJobsList.size());
                return;
            }
            hideProgressDialog();
            // Any non-empty page turns paging on, even one shorter than MAX_PAGE_SIZE. A 30-row
            // page still advances pageNo, and the next bottom scroll then gets 0 rows, which turns
            // paging off and leaves pageNo as it is.
            if (newJobsList.size()>0) {
                isLoadMoreRequired = true;
            }
            else
            {
                isLoadMoreRequired = false;

            }

            // The first shown result ends the initial-load mode that setUpFragment checks.
            isInitialAPICallRequired = false;

            stopRefreshLoader();

            /*
            * Merge the current list with the new page, keyed by booking id
            * */
            try {
                // Reattaches only when another tab's adapter is showing, so paging within the same
                // tab keeps the scroll position.
                JobPoolListAdapter jobPoolListAdapter = ((JobPoolListAdapter) jobsListRecyclerView.getAdapter());
                if (jobPoolListAdapter == null || jobPoolListAdapter.getJobPoolCategory() != JobPoolCategory.NEW) {
                    jobsListRecyclerView.setAdapter(newJobsAdapter);
                }

                // Existing rows go in first, in order, then the page's rows. A repeated id keeps
                // its first position but takes the page's version, so current [A,B] plus page
                // [B',C] gives [A,B',C].
                List<JobPoolBidding> currentJobsList = newJobsAdapter.getCurrentList();

                LinkedHashMap<String, JobPoolBidding> allNewJobs = new LinkedHashMap<String, JobPoolBidding>();
                if (!currentJobsList.isEmpty()) {
                    Map<String, JobPoolBidding> currentJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : currentJobsList) {
                        currentJobs.put(job.getId(), job);
                    }
                    allNewJobs.putAll(currentJobs);
                }

                if (!newJobsList.isEmpty()) {
                    Map<String, JobPoolBidding> newPageJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : newJobsList) {
                        newPageJobs.put(job.getId(), job);
                    }
                    allNewJobs.putAll(newPageJobs);
                }

                Timber.i(TAG,"allNewJobs:"+allNewJobs.size());

                newJobsAdapter.submitList(new ArrayList<>(allNewJobs.values()));
                // Writes the badge only when a refresh broadcast asked for it; the count is the
                // merged row total, not just this page's size.
                updateBadgeCount(newJobsAdapter.getItemCount());
                if (newJobsAdapter.getItemCount() == 0) {
                    showEmptyListUI(getString(R.string.no_new_biddings), getString(R.string.no_bidding_jobs_allocated));
                } else {
                    showListUI();
                }

                // pageNo advances only after a non-empty page, so an empty answer asks for the
                // same page again next time.
                if (newJobsList.size() > 0) {
                    pageNo = pageNo + 1;
                }
                Timber.i(TAG,"Number of new job bid found -> " + newJobsList.size());
                Timber.i(TAG,"Number of item in new job list -> " + allNewJobs.size());
                Timber.i(TAG,"Number of item in recyclerview -> " + jobsListRecyclerView.getAdapter().getItemCount());


            } catch (Exception e) {
                Timber.i(e);
            }
        }
    }

    /**
     * Handles bidded-tab pages. It has no check of the selected tab, so whenever it runs it
     * attaches the bidded adapter and switches the layout.
     */
    @Override
    public void onSuccessBiddingsList(List<JobPoolBidding> listOfSubmittedBids) {

        if (isActivityActive()) {
            hideProgressDialog();
            isInitialAPICallRequired = false;
            if (listOfSubmittedBids.size()>0) {
                isLoadMoreRequired = true;
            }
            else
            {
                isLoadMoreRequired = false;

            }

            stopRefreshLoader();

            /*
             * Merge the current list with the new page, keyed by booking id
             * */
            try {
                // Reattaches only when another tab's adapter is showing, then merges by booking id
                // exactly as the new-jobs callback does.
                final JobPoolListAdapter displayedAdapter = ((JobPoolListAdapter) jobsListRecyclerView.getAdapter());
                if (displayedAdapter == null || displayedAdapter.getJobPoolCategory() != JobPoolCategory.BIDDED) {
                    jobsListRecyclerView.setAdapter(submittedJobsAdapter);
                }

                List<JobPoolBidding> currentJobsList = submittedJobsAdapter.getCurrentList();

                LinkedHashMap<String, JobPoolBidding> allBiddedJobs = new LinkedHashMap<String, JobPoolBidding>();
                if (!currentJobsList.isEmpty()) {
                    Map<String, JobPoolBidding> currentJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : currentJobsList) {
                        currentJobs.put(job.getId(), job);
                    }
                    allBiddedJobs.putAll(currentJobs);
                }

                if (!listOfSubmittedBids.isEmpty()) {
                    Map<String, JobPoolBidding> newPageJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : listOfSubmittedBids) {
                        newPageJobs.put(job.getId(), job);
                    }
                    allBiddedJobs.putAll(newPageJobs);
                }

                submittedJobsAdapter.submitList(new ArrayList<>(allBiddedJobs.values()));
                updateBadgeCount(submittedJobsAdapter.getItemCount());
                if (submittedJobsAdapter.getItemCount() == 0) {
                    showEmptyListUI(getString(R.string.no_bidded), getString(R.string.no_bidded_jobs_allocated));
                } else {
                    showListUI();
                }

                if (listOfSubmittedBids.size() > 0) {
                    // Advances only after a non-empty page; a 50-row page 1 leaves pageNo at 2 for
                    // the next scroll-triggered request.
                    pageNo = pageNo + 1;
                }
                Timber.i(TAG,"Number of submitted job bid found -> " + listOfSubmittedBids.size());
                Timber.i(TAG,"Number of item in submitted job list -> " + submittedJobsAdapter.getItemCount());

            } catch (Exception e) {
                Timber.i(e);
            }
        }
    }

    /**
     * Handles archived-tab pages, with the same paging rule, reattachment and merge by booking id
     * as the bidded callback.
     */
    @Override
    public void onSuccessArchivedList(List<JobPoolBidding> listOfArchivedJobs) {

        if (isActivityActive()) {
            hideProgressDialog();
            isInitialAPICallRequired = false;
            if (listOfArchivedJobs.size()>0) {
                isLoadMoreRequired = true;
            }
            else
            {
                isLoadMoreRequired = false;

            }

            stopRefreshLoader();

            /*
             * Merge the current list with the new page, keyed by booking id
             * */
            try {
                final JobPoolListAdapter displayedAdapter = ((JobPoolListAdapter) jobsListRecyclerView.getAdapter());
                if (displayedAdapter == null || displayedAdapter.getJobPoolCategory() != JobPoolCategory.ARCHIVED) {
                    jobsListRecyclerView.setAdapter(archivedJobsAdapter);
                }

                List<JobPoolBidding> currentJobsList = archivedJobsAdapter.getCurrentList();

                LinkedHashMap<String, JobPoolBidding> allArchivedJobs = new LinkedHashMap<String, JobPoolBidding>();
                if (!currentJobsList.isEmpty()) {
                    Map<String, JobPoolBidding> currentJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : currentJobsList) {
                        currentJobs.put(job.getId(), job);
                    }
                    allArchivedJobs.putAll(currentJobs);
                }

                if (!listOfArchivedJobs.isEmpty()) {
                    Map<String, JobPoolBidding> newPageJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : listOfArchivedJobs) {
                        newPageJobs.put(job.getId(), job);
                    }
                    allArchivedJobs.putAll(newPageJobs);
                }

                archivedJobsAdapter.submitList(new ArrayList<>(allArchivedJobs.values()));
                updateBadgeCount(archivedJobsAdapter.getItemCount());
                if (archivedJobsAdapter.getItemCount() == 0) {
                    showEmptyListUI(getString(R.string.no_archived), getString(R.string.no_archived_jobs_allocated));
                } else {
                    showListUI();
                }

                if (listOfArchivedJobs.size() > 0) {
                    // Same advance rule as the other tabs: an empty answer leaves pageNo
                    // unchanged.
                    pageNo = pageNo + 1;
                }
                Timber.i(TAG,"Number of archived job bid found -> " + listOfArchivedJobs.size());
                Timber.i(TAG,"Number of item in archived job list -> " + archivedJobsAdapter.getItemCount());

            } catch (Exception e) {
                Timber.i(e);
            }
        }

    }

    /**
     * Handles recent-tab results. Paging is always turned off here, so scrolling to the bottom
     * does not ask for more recent rows after this result.
     */
    @Override
    public void onSuccessRecentBiddingList(List<JobPoolBidding> recentBiddingList) {

        if (isActivityActive()) {
            hideProgressDialog();
            isLoadMoreRequired = false;
            isInitialAPICallRequired = false;




            stopRefreshLoader();

            /*
             * Merge the current list with the new page, keyed by booking id
             * */
            try {
                final JobPoolListAdapter displayedAdapter = ((JobPoolListAdapter) jobsListRecyclerView.getAdapter());
                if (displayedAdapter == null || displayedAdapter.getJobPoolCategory() != JobPoolCategory.RECENT) {
                    // Attaches the recent adapter only when another tab's adapter is showing; the
                    // merge keeps one row per booking id.
                    jobsListRecyclerView.setAdapter(recentJobsAdapter);
                }

                List<JobPoolBidding> currentJobsList = recentJobsAdapter.getCurrentList();

                LinkedHashMap<String, JobPoolBidding> allRecentJobs = new LinkedHashMap<String, JobPoolBidding>();
                if (!currentJobsList.isEmpty()) {
                    Map<String, JobPoolBidding> currentJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : currentJobsList) {
                        currentJobs.put(job.getId(), job);
                    }
                    allRecentJobs.putAll(currentJobs);
                }

                if (!recentBiddingList.isEmpty()) {
                    Map<String, JobPoolBidding> newPageJobs = new LinkedHashMap<String, JobPoolBidding>();
                    for (JobPoolBidding job : recentBiddingList) {
                        newPageJobs.put(job.getId(), job);
                    }
                    allRecentJobs.putAll(newPageJobs);
                }

                Timber.i(TAG,"recentJobsList:"+allRecentJobs.size());

                recentJobsAdapter.submitList(new ArrayList<>(allRecentJobs.values()));
                updateBadgeCount(recentJobsAdapter.getItemCount());
                if (recentJobsAdapter.getItemCount() == 0) {
                    showEmptyListUI(getString(R.string.no_recent), getString(R.string.no_recent_jobs_allocated));
                } else {
                    showListUI();
                }

                if (recentBiddingList.size() > 0) {
                    // Advances even though fetchRecentJobs sends no page number, so the value
                    // matters only if the tab is switched without a reset.
                    pageNo = pageNo + 1;
                }
                Timber.i(TAG,"Number of recent job bid found -> " + recentBiddingList.size());
                Timber.i(TAG,"Number of item in recyclerview -> " + jobsListRecyclerView.getAdapter().getItemCount());


            } catch (Exception e) {
                Timber.i(e);
            }
        }
    }


    /**
     * The list, empty and offline layouts share one area, so each of these three helpers shows one
     * and hides the other two.
     */
    private void showEmptyListUI(String emptyMsg,String descMsg)
    {
        noBookingsLayout.setVisibility(View.VISIBLE);
        jobsListRecyclerView.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
        txtNoBookingsAllocated.setText(descMsg);
        txtNoBookings.setText(emptyMsg);

    }

    private void showListUI()
    {
        jobsListRecyclerView.setVisibility(View.VISIBLE);
        noBookingsLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    private void showNoInternetUI()
    {
        noInternetLayout.setVisibility(View.VISIBLE);
        jobsListRecyclerView.setVisibility(View.GONE);
        noBookingsLayout.setVisibility(View.GONE);
    }
    /**
     * Whatever the tab, the final state is the no-bookings layout with the recent-tab texts,
     * because showEmptyListUI runs last and hides the offline layout again. The message argument
     * is not shown.
     */
    @Override
    public void onFailureAPICall(String msg) {

        try {
            if (isActivityActive()) {
                stopRefreshLoader();
                hideProgressDialog();

                if(jobsListRecyclerView!=null)
                    jobsListRecyclerView.setVisibility(View.GONE);

                noBookingsLayout.setVisibility(View.VISIBLE);
                noInternetLayout.setVisibility(View.VISIBLE);
                showEmptyListUI(getString(R.string.no_recent), getString(R.string.no_recent_jobs_allocated));
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onSuccessBidOffer() {
        // Only hides the loader; the swiped row was already removed when the swipe was confirmed.
        hideProgressDialog();
    }

    @Override
    public void onFailureBidOffer(String errorMsg) {

        if (isActivityActive()) {
            hideProgressDialog();
            // An empty message means there is nothing to show, so the failure only hides the
            // loader.
            if (!errorMsg.isEmpty()) {
                UIStyleUtils.showBannerToast(getActivity(), errorMsg);
            }
        }
    }

    @Override
    public void onSuccessBookingArchived() {
        hideProgressDialog();
    }

    @Override
    public void onFailureBookingArchive(String errorMsg) {


        if (isActivityActive()) {
            hideProgressDialog();

            if (!errorMsg.isEmpty()) {
                UIStyleUtils.showBannerToast(getActivity(), errorMsg);
            }
        }
    }

    /**
     * The flag argument is not read; reaching this callback is taken to mean the booking can still
     * be bid on. For a direct bid the loader stays up until the bid-offer callback hides it.
     */
    @Override
    public void onSuccessBookingAvailableToBid(boolean isSuccess) {

        if (isActivityActive()) {
            if (archivedJobToBid.getIsAuctionBooking()) {
                hideProgressDialog();
                BiddingBottomSheetDialog biddingBottomSheetDialog;

                Bundle bundle = new Bundle();
                bundle.putSerializable("data", archivedJobToBid);
                bundle.putString("token", accessToken);
                bundle.putBoolean("finishCurrentActivity",false);
                biddingBottomSheetDialog = new BiddingBottomSheetDialog(JobPoolFragment.this);
                biddingBottomSheetDialog.setArguments(bundle);
                biddingBottomSheetDialog.show(getActivity().getSupportFragmentManager(), "BiddingBottomSheet");
            } else {
                biddingsAPIContract.setBidOfferOnBooking(accessToken, archivedJobToBid.getAmount(), archivedJobToBid.getId());
            }
        }
    }

    /**
     * Shows the bid-expired alert with only an OK button; the message argument is not shown.
     */
    @Override
    public void onFailureBookingAvailableToBid(String msg) {
        if (isActivityActive()) {
            hideProgressDialog();

            UIStyleUtils.showAlertDialog(getActivity(),
                    getResources().getString(R.string.title_bid_expired),
                    getResources().getString(R.string.message_bid_expired),
                    getResources().getString(R.string.title_ok), "", false);
        }
    }


    /**
     * Views are unbound and the receiver unregistered before super, while the fragment is still
     * attached, so requireContext succeeds here.
     */
    @Override
    public void onDestroyView() {

        Timber.i(TAG,"onDestroyView");

        // Unbind the view elements
        unbinder.unbind();

        // Deregister for notifications
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(notificationReceiver);

        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i(TAG,"onDestroy");

    }


    void stopRefreshLoader()
    {
        // Skips the reset when the fragment is detached, matching the isActivityActive guards in
        // the callbacks.
        if(getActivity()!=null && swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called back by the bidding bottom sheet; reloads the current tab from page 1 so the bid's
     * effect shows up.
     */
    @Override
    public void updateJobList() {
        resetPageNoValue();
        refreshJobPoolList();
    }

    /**
     * Writes both the badge in MainActivity under "job pool" and the count stored in shared
     * preferences.
     */
    void updateBadgeCount(int count)
    {
        try {
            // The badge and the stored count are written only once per refresh broadcast, because
            // the flag is cleared after the first write. Paging and tab changes leave the badge
            // alone. The count is the row count of whichever adapter produced the result, or the
            // new-jobs result's size when another tab is shown.
            if(isBadgeDisplayRequired) {
                ((MainActivity) getActivity()).setBookingBadgeCount("job pool", count);
                getApplicationInstance().getSharedPrefsInstance().setJobPoolBookingCount(count);
                isBadgeDisplayRequired = false;
            }

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Looks for the booking in new, bidded, archived and recent, in that order, and removes only
     * the first match before returning. Each removal goes through updateBadgeCount and switches
     * the shared list or empty layout, even when that tab is not the one shown.
     */
    void removeUnallocatedJobFromList(String bookingId)
    {
        try{

            if(newJobsAdapter.getItemCount()!=0)
            {
                List<JobPoolBidding> newList =  new ArrayList<JobPoolBidding>(newJobsAdapter.getCurrentList());
                // Removing at idx and returning right away keeps the loop from running past the
                // shortened list.
                for (int idx=0;idx<newList.size();idx++){
                    if(Objects.equals(newList.get(idx).getId(),bookingId))
                    {
                        Log.d(TAG,"Removing bid from new job pool...");
                        newList.remove(idx);
                        newJobsAdapter.submitList(newList);
                        updateBadgeCount(newJobsAdapter.getItemCount());
                        if (newJobsAdapter.getItemCount() == 0) {
                            showEmptyListUI(getString(R.string.no_new_biddings), getString(R.string.no_bidding_jobs_allocated));
                        } else {
                            showListUI();
                        }
                        return;
                    }
                }
            }

            if(submittedJobsAdapter.getItemCount()!=0)
            {
                List<JobPoolBidding> submittedList =  new ArrayList<>(submittedJobsAdapter.getCurrentList());
                for (int idx=0;idx<submittedList.size();idx++){
                    if(Objects.equals(submittedList.get(idx).getId(),bookingId))
                    {
                        Log.d(TAG,"Removing bid from submitted job pool...");
                        submittedList.remove(idx);
                        submittedJobsAdapter.submitList(submittedList);
                        updateBadgeCount(submittedJobsAdapter.getItemCount());
                        if (submittedJobsAdapter.getItemCount() == 0) {
                            showEmptyListUI(getString(R.string.no_bidded), getString(R.string.no_bidded_jobs_allocated));
                        } else {
                            showListUI();
                        }
                        return;
                    }

                }
            }

            if(archivedJobsAdapter.getItemCount()!=0)
            {
                List<JobPoolBidding> archivedList =  new ArrayList<>(archivedJobsAdapter.getCurrentList());
                for (int idx=0;idx<archivedList.size();idx++){
                    if(Objects.equals(archivedList.get(idx).getId(),bookingId))
                    {
                        Log.d(TAG,"Removing bid from archived job pool...");
                        archivedList.remove(idx);
                        archivedJobsAdapter.submitList(archivedList);
                        updateBadgeCount(archivedJobsAdapter.getItemCount());
                        if (archivedJobsAdapter.getItemCount() == 0) {
                            showEmptyListUI(getString(R.string.no_archived), getString(R.string.no_archived_jobs_allocated));
                        } else {
                            showListUI();
                        }
                        return;
                    }
                }
            }

            if(recentJobsAdapter.getItemCount()!=0)
            {
                List<JobPoolBidding> recentList =  new ArrayList<>(recentJobsAdapter.getCurrentList());
                for (int idx=0;idx<recentList.size();idx++){
                    if(Objects.equals(recentList.get(idx).getId(),bookingId))
                    {
                        Log.d(TAG,"Removing bid from recent job pool...");
                        recentList.remove(idx);
                        recentJobsAdapter.submitList(recentList);
                        updateBadgeCount(recentJobsAdapter.getItemCount());
                        if (recentJobsAdapter.getItemCount() == 0) {
                            showEmptyListUI(getString(R.string.no_recent), getString(R.string.no_recent_jobs_allocated));
                        } else {
                            showListUI();
                        }
                        return;
                    }
                }
            }

        }catch (Exception e) {
            Timber.i(e);
        }
    }


    void ManageCardSwipeAction()
    {

        try {

            // The constructor's directions are only defaults; getMovementFlags below replaces them
            // for each tab.
            ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

                // Asked again for each touch, so a tab change changes the allowed swipes at once.
                // New and recent allow both directions, archived allows only right, and bidded
                // passes 0, which turns swiping off.
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                    /**
                     * Swipe function for only recent or new tab to accept and archive
                     */
                    if(selectedJobPoolCategory == JobPoolCategory.NEW || selectedJobPoolCategory == JobPoolCategory.RECENT)
                    {
                        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                    }

                    /**
                     * Swipe function for only Archived tab to do "set to bidding"
                     */
                    else if(selectedJobPoolCategory == JobPoolCategory.ARCHIVED)
                    {
                        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT);

                    }
                    /**
                     * Swipe function for submitted tab to disable swipe action
                     */
                    else
                        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                }

                @Override
                public boolean onMove(final RecyclerView recyclerView,
                                      final RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {

                    //Dragging not supported
                    return false;
                }

                @Override
                public void clearView(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);
                }

                // Right swipes go through a confirmation dialog, while a left swipe on new or
                // recent archives at once. Until the dialog is answered the swiped card stays off
                // screen; cancelling redraws it.
                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
                    try {


                        if (selectedJobPoolCategory == JobPoolCategory.NEW || selectedJobPoolCategory == JobPoolCategory.RECENT) {
                            if (direction == ItemTouchHelper.RIGHT) {
                                confirmJobPoolBidding(viewHolder, "bidding");
                            }

                            if (direction == ItemTouchHelper.LEFT) {
                                onListItemSwiped(viewHolder.getAdapterPosition(), "archived");
                            }
                        } else if (selectedJobPoolCategory == JobPoolCategory.ARCHIVED) {
                            if (direction == ItemTouchHelper.RIGHT) {
                                confirmJobPoolBidding(viewHolder, "bidding from archived");
                            }
                        }
                    } catch (Exception e) {
                        Timber.i(e);
                    }

                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                    // The default draw moves the card by dX, and the colored background, icon and
                    // label are then painted over the uncovered strip.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    drawRecyclerViewBackGround(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

                }

            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(jobsListRecyclerView);

        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * onAgreed reads getAdapterPosition when the driver confirms, not when the swipe happened.
     * onCanceled redraws the adapter so the swiped card returns. onDenied adds nothing.
     */
    void confirmJobPoolBidding(final RecyclerView.ViewHolder viewHolder, final String type)
    {
        try {

            UIStyleUtils.DialogActionCallBacks dialogActionCallBacks = new UIStyleUtils.DialogActionCallBacks() {
                @Override
                public void onAgreed() {
                    super.onAgreed();
                    onListItemSwiped(viewHolder.getAdapterPosition(), type);
                }

                @Override
                public void onCanceled() {
                    super.onCanceled();
                    // Only "bidding" comes from the new or recent tab, and the other tabs send it
                    // to the recent adapter. Every other type comes from the archived tab.
                    if (type.equals("bidding")) {
                        if (selectedJobPoolCategory == JobPoolCategory.NEW) {

                            newJobsAdapter.notifyDataSetChanged();
                        } else {
                            recentJobsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        archivedJobsAdapter.notifyDataSetChanged();
                    }

                }

                @Override
                public void onDenied() {
                    super.onDenied();
                }
            };
            UIStyleUtils.showActionAlertDialog(getActivity(),
                    "",
                    getString(R.string.job_pool_bid_confirm_message),
                    getString(R.string.title_confirm),
                    getString(R.string.title_cancel),
                    dialogActionCallBacks);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Chooses what to paint from the sign of dX. For a 200px row with 48px icons, the margin is
     * (200-48)/2 = 76 and the top offset is (200+48)/3 = 82, so on a right swipe the accept icon
     * sits at left+76, top+82, and its label baseline is at top+82+48+40 = top+170.
     */
    private void drawRecyclerViewBackGround(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        try {

            final ColorDrawable background_right = new ColorDrawable(getResources().getColor(R.color.archive_blue_background));
            background_right.setBounds(0, viewHolder.itemView.getTop(), (int) (viewHolder.itemView.getLeft() + dX), viewHolder.itemView.getBottom());
            background_right.draw(c);
            final ColorDrawable background_left = new ColorDrawable(getResources().getColor(R.color.on_break_status_color));
            background_left.setBounds(0, viewHolder.itemView.getTop(), (int) (viewHolder.itemView.getLeft() + dX), viewHolder.itemView.getBottom());
            background_left.draw(c);


            Drawable archive_icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_archive);
            Drawable accept = ContextCompat.getDrawable(getActivity(), R.drawable.ic_wallet);
            View itemView = viewHolder.itemView;
            int icon_end_margin = (itemView.getHeight() - archive_icon.getIntrinsicHeight()) / 2;
            int top_archive_icon = ((itemView.getHeight() + archive_icon.getIntrinsicHeight()) / 3);


            int left_accept_icon_margin = (itemView.getHeight() - accept.getIntrinsicHeight()) / 2;
            int top_accept_icon = ((itemView.getHeight() + archive_icon.getIntrinsicHeight()) / 3);

            //if the user is dragging from left to right
            if (dX > 0) {

                int left_icon = itemView.getLeft() + left_accept_icon_margin;
                accept.setBounds(left_icon,
                        itemView.getTop() + top_accept_icon,
                        left_icon + accept.getIntrinsicWidth(),
                        itemView.getTop() + top_accept_icon + accept.getIntrinsicHeight());

                // The blue fill reaches 30px past the finger offset, so it stays just ahead of the
                // card's left edge as it slides right.
                background_right.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 30,
                        itemView.getBottom());
                background_right.draw(c);

                accept.draw(c);
                drawTextOnCanvas(c, "Accept", (float) left_icon + 30, (float) itemView.getTop() + top_accept_icon + accept.getIntrinsicHeight() + 40);

            }
            //if the user is dragging from right to left
            else if (dX < 0) {

                // Right-aligns the archive icon with the same margin on its right side, mirroring
                // the accept icon's placement.
                int right_icon = itemView.getRight() - icon_end_margin - archive_icon.getIntrinsicWidth();
                archive_icon.setBounds(right_icon,
                        itemView.getTop() + top_archive_icon,
                        itemView.getRight() - icon_end_margin,
                        itemView.getTop() + top_archive_icon + archive_icon.getIntrinsicHeight());


                // The left-swipe fill starts 30px before the card's moving right edge and runs to
                // the row's right side.
                background_left.setBounds(itemView.getRight() + (int) dX - 30,
                        itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background_left.draw(c);

                archive_icon.draw(c);
                drawTextOnCanvas(c, "Archive", (float) itemView.getRight() - icon_end_margin - 30, (float) itemView.getTop() + top_archive_icon + archive_icon.getIntrinsicHeight() + 40);
            }
            //when the card view has no horizontal offset
            else {
                // With no horizontal offset, the bounds are zeroed and nothing more is drawn in
                // this branch.
                archive_icon.setBounds(0, 0, 0, 0);
                accept.setBounds(0, 0, 0, 0);
                background_left.setBounds(0, 0, 0, 0);
                background_right.setBounds(0, 0, 0, 0);

            }

        } catch (Exception e) {
            Timber.i(e);
        }
    }


    /**
     * The flag prevents stacking, so nested calls such as OnDateItemSelected followed by
     * getNewJobBids show one loader, and hideProgressDialog acts only after a show.
     */
    private void showProgressDialog(){
        if(!isLoaderShowing) {
            isLoaderShowing = true;
            UIStyleUtils.getInstance().showProgressingView(getActivity());
        }
    }

    private void hideProgressDialog(){

        if(isLoaderShowing) {
            isLoaderShowing = false;
            UIStyleUtils.getInstance().hideProgressingView(getActivity());
        }
    }


    boolean isActivityActive()
    {
        // False once the fragment is detached; the presenter callbacks use it to skip UI work for
        // answers that arrive late.
        return getActivity() != null;
    }

    @Override
    public void calculateBiddingPrice(JobPoolBidding bidding, int position, JobPoolCategory jobPoolCategory) {

        // The position and category are passed through the presenter so that onSuccessBiddingPrice
        // can find the row later.
        biddingsAPIContract.getBiddingBookingPrice(accessToken, bidding.getId(), position, jobPoolCategory);
    }

    /**
     * A null price is ignored. Bidded and any other category fall to the last branch. The position
     * is the row index at request time, and it is used only when the target adapter has rows.
     */
    @Override
    public void onSuccessBiddingPrice(@Nullable Double calculatedPrice,Integer position, JobPoolCategory jobPoolCategory) {
        try {
            if (isActivityActive()) {
                if (calculatedPrice != null) {
                    if(jobPoolCategory == JobPoolCategory.NEW)
                    {
                        if(newJobsAdapter.getItemCount() > 0) {
                            newJobsAdapter.updateBiddingPriceValue(calculatedPrice, position);
                        }
                    }
                    else if(jobPoolCategory == JobPoolCategory.ARCHIVED){
                        if(archivedJobsAdapter.getItemCount() > 0) {
                            archivedJobsAdapter.updateBiddingPriceValue(calculatedPrice, position);
                        }

                    }
                    else if(jobPoolCategory == JobPoolCategory.RECENT){
                        if(recentJobsAdapter.getItemCount() > 0) {
                            recentJobsAdapter.updateBiddingPriceValue(calculatedPrice, position);
                        }

                    }
                    else {
                        if(submittedJobsAdapter.getItemCount() > 0) {
                            submittedJobsAdapter.updateBiddingPriceValue(calculatedPrice, position);
                        }

                    }

                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Left empty, so a failed price request keeps the row's current price.
     */
    @Override
    public void onFailureBiddingPrice(String msg, Integer position, JobPoolCategory jobPoolCategory) {
    }
}
