/*
 * Drives the job pool tab of a logged-in MainActivity under Robolectric and checks its Recent,
 * New, Bidded and Archived lists, paging, the day filter, swipe actions, the push badge and the
 * offline and failure layouts. Most tests log in through TestSupport and click the tab, then reach
 * the fragment through main.getActiveFragment() instead of building it alone. The helpers turn
 * user actions into clicks, touch events and reflective calls on the fragment's views. They then
 * poll with await, which runs the main looper 100 ms before every check so that queued work
 * completes. Rows are read back from the list adapter's current list, so the assertions see what
 * the adapter holds rather than what is drawn.
 */
package com.caltelin.driverapp.bookings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.bookings.activities.JobPoolDetailsActivity;
import com.caltelin.driverapp.bookings.adapters.JobPoolListAdapter;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The job pool tab of MainActivity against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class JobPoolTest {
    /**
     * Kept so a test can change what the back end answers, as the failure test does with the
     * access token.
     */
    private StubBackend backend;
    /**
     * Both are set by openJobPool, or directly in the offline test, and every helper reads them,
     * so one of those must run first.
     */
    private MainActivity main;
    private JobPoolFragment pool;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    @After
    public void tearDown() {
        idle();  // runs what the last clicks posted (ButterKnife re-enables clicks that way)
    }

    @Test
    public void recentFirstThenTabsLoad50AtATimeAndRefreshFromPage1() throws Exception {
        // The tab opens on Recent with these four rows in this fixed order.
        openJobPool();
        assertEquals(Arrays.asList("jp-r1", "jp-r2", "jp-r3", "jp-r4"), ids());

        // New loads page 1 with 50 rows; scrolling to the end asks for page 2, which adds 26 more
        // (50 + 26 = 76) behind the unchanged first page.
        tab(R.id.lbl_new, 50);
        List<String> firstPage = ids();
        scrollToEnd();
        await(() -> ids().size() == 76);
        assertEquals(firstPage, ids().subList(0, 50));

        // A refresh starts again from page 1, so the 26 paged rows drop and the list equals the
        // first page once more.
        refresh();
        await(() -> ids().size() == 50);
        assertEquals(firstPage, ids());

        // Bidded and Archived are checked in full, including the order Archived lists its rows in.
        tab(R.id.lbl_bidded, 2);
        assertEquals(Arrays.asList("jp-b1", "jp-b2"), ids());
        tab(R.id.lbl_archived, 4);
        assertEquals(Arrays.asList("jp-a3", "jp-a1", "jp-a2", "jp-a4"), ids());
    }

    @Test
    public void aTabOpenedAgainLoadsPage2AfterPage1() {
        // Clicking New twice must not upset paging: the scroll still adds exactly page 2's 26 rows
        // to the first 50.
        openJobPool();
        tab(R.id.lbl_new, 50);
        tab(R.id.lbl_new, 50);
        scrollToEnd();
        await(() -> ids().size() == 76);
    }

    @Test
    public void pickingADayListsOnlyThatDayOnNewBiddedAndArchived() {
        openJobPool();
        tab(R.id.lbl_new, 50);
        // The calendar icon shows a 14-day strip; position i stands for today plus i days, as the
        // checks on the first day and on position 2 show.
        pool.imgCalender.performClick();
        assertEquals(View.VISIBLE, pool.datesListRecyclerView.getVisibility());
        assertEquals(14, pool.datesListRecyclerView.getAdapter().getItemCount());
        // Opening the strip reloads with the first day selected; its answer comes before a pick.
        String today = LocalDate.now().toString();
        await(() -> !rows().isEmpty() && rows().stream().allMatch(job -> job.getBookedDateTime().startsWith(today)));
        String day2 = LocalDate.now().plusDays(2).toString();
        // Day two holds ten New jobs, and every one of them must be dated that day.
        pickDay(2);
        await(() -> !rows().isEmpty() && rows().get(0).getBookedDateTime().startsWith(day2));
        assertEquals(ids().toString(), 10, rows().size());
        for (JobPoolBidding job : rows()) assertTrue(job.getBookedDateTime().startsWith(day2));

        // The picked day stays selected across tabs, so Bidded shows only jp-b1.
        tab(R.id.lbl_bidded, 1);
        assertEquals(Arrays.asList("jp-b1"), ids());
        // Archived has nothing on day two, so the click is followed by a wait for the no-bookings
        // layout rather than a row count through tab().
        pool.lblArchived.performClick();
        await(() -> pool.noBookingsLayout.getVisibility() == View.VISIBLE);
        // Day three on Archived lists only jp-a1.
        pickDay(3);
        await(() -> ids().equals(Arrays.asList("jp-a1")));

        // With no active network, picking a day must show the offline layout at once, with no
        // wait, and leave no loader showing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pickDay(4);
        assertEquals(View.VISIBLE, pool.noInternetLayout.getVisibility());
        assertFalse(pool.isLoaderShowing);
    }

    @Test
    public void scrollingOnAtTheBottomWhileTheNextPageLoadsAsksForItOnce() {
        openJobPool();
        tab(R.id.lbl_new, 50);
        RecyclerView list = pool.jobsListRecyclerView;
        list.scrollBy(0, 100000);                         // the bottom: page 2 is asked for
        for (int i = 0; i < 3; i++) {                     // more scrolling there before it answers
            list.scrollBy(0, -1);
            list.scrollBy(0, 1);
        }
        await(() -> ids().size() == 76);
        // Settling first gives a late duplicate answer the chance to move pageNo before it is
        // read.
        TestSupport.settle();
        // pageNo is 2 after page 1, and each non-empty page moves it on by one. A second answer
        // for page 2 would merge by id without adding rows and still push pageNo to 4, so 3 proves
        // that page 2 was asked for once.
        assertEquals(3, pool.pageNo);
    }

    @Test
    public void newJobsPushUpdatesTheBadgeAndLeavesAnotherTabsList() {
        openJobPool();
        tab(R.id.lbl_bidded, 2);
        // A refresh_bidding broadcast must set the job pool badge to 50 while Bidded is open.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.caltelin.excel2go.driversapp.broadcast").putExtra("broadcast_intent", "refresh_bidding"));
        await(() -> "50".contentEquals(((TextView) main.findViewById(R.id.txt_job_pool_badge)).getText()));
        // The Bidded list is left as it was and stays visible; only the badge reacts.
        assertEquals(Arrays.asList("jp-b1", "jp-b2"), ids());
        assertEquals(View.VISIBLE, pool.jobsListRecyclerView.getVisibility());
    }

    @Test
    public void swipingNewOrRecentJobsBidsOrArchives() {
        openJobPool();
        swipe(1, ItemTouchHelper.RIGHT);                  // jp-r2, not an auction: confirm, then bid
        // Before the confirmation is answered the row is still listed, so the swipe alone does not
        // bid.
        assertEquals(4, ids().size());
        confirm();
        await(() -> ids().equals(Arrays.asList("jp-r1", "jp-r3", "jp-r4")) && !pool.isLoaderShowing);
        swipe(1, ItemTouchHelper.LEFT);                   // jp-r3: archived at once
        await(() -> ids().equals(Arrays.asList("jp-r1", "jp-r4")) && !pool.isLoaderShowing);
        swipe(0, ItemTouchHelper.RIGHT);                  // jp-r1, an auction: the bidding dialog
        confirm();
        // Idling lets the sheet's fragment transaction run before the sheet is looked up by its
        // tag.
        idle();
        BiddingBottomSheetDialog sheet = (BiddingBottomSheetDialog) main.getSupportFragmentManager().findFragmentByTag("BiddingBottomSheet");
        assertNotNull(sheet);
        ((TextView) sheet.requireView().findViewById(R.id.edit_bid_amount)).setText("41.50");
        // A bid of 41.50 is submitted; the sheet closing and jp-r1 leaving the list show that the
        // bid went through.
        sheet.requireView().findViewById(R.id.btn_submit_bid).performClick();
        await(() -> !sheet.isAdded() && ids().equals(Arrays.asList("jp-r4")));  // reloaded

        // Bidded now has four rows, among them jp-r1 at the typed 41.5 and jp-r2 bid at the job's
        // own amount.
        tab(R.id.lbl_bidded, 4);
        assertEquals(Double.valueOf(41.5), row("jp-r1").getBidAmount());
        assertEquals(row("jp-r2").getAmount(), row("jp-r2").getBidAmount());
        // Archived grows from four rows to five with jp-r3.
        tab(R.id.lbl_archived, 5);
        assertNotNull(row("jp-r3"));
    }

    @Test
    public void swipingArchivedJobBidsWhenOpenOrShowsBidExpired() {
        openJobPool();
        // Archived order is jp-a3, jp-a1, jp-a2, jp-a4, so position 1 is jp-a1, and once jp-a1 has
        // left, position 0 is jp-a3.
        tab(R.id.lbl_archived, 4);
        swipe(1, ItemTouchHelper.RIGHT);                  // jp-a1, still open to bids
        confirm();
        await(() -> ids().equals(Arrays.asList("jp-a3", "jp-a2", "jp-a4")) && !pool.isLoaderShowing);
        swipe(0, ItemTouchHelper.RIGHT);                  // jp-a3, bidding closed
        confirm();
        // A closed job still asks for confirmation, then shows the bid-expired message and is
        // removed from Archived as well.
        await(() -> shown(main.getString(R.string.message_bid_expired)) != null);
        await(() -> ids().equals(Arrays.asList("jp-a2", "jp-a4")));

        // Only jp-a1 joins Bidded (2 + 1 = 3), bid at its own amount.
        tab(R.id.lbl_bidded, 3);
        assertEquals(row("jp-a1").getAmount(), row("jp-a1").getBidAmount());
    }

    @Test
    public void rowsShowTheirPriceAndOpenTheirDetails() {
        openJobPool();
        await(() -> rowText(1, R.id.txt_job_price).equals("£6.92"));  // 3.50 + 1.9 mi x 1.80

        // Row 1 is jp-r2; tapping it must start JobPoolDetailsActivity with type recent, which is
        // then built from that same intent to check its pickup and fare.
        row(1).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(JobPoolDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("recent", details.getStringExtra("type"));
        JobPoolDetailsActivity screen = Robolectric.buildActivity(JobPoolDetailsActivity.class, details).setup().get();
        assertEquals("12 Baker Street, London W1U 3BW", ((TextView) screen.findViewById(R.id.txt_detail_pickup)).getText().toString());
        assertEquals("£6.92", ((TextView) screen.findViewById(R.id.txt_detail_fare)).getText().toString());
    }

    @Test
    public void noInternetShowsItsLayoutAndAFailedRequestTheEmptyLayout() {
        // Logs in without openJobPool, because that helper waits for rows that cannot arrive
        // offline.
        main = TestSupport.loginToMain().get();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved first so it can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.tab_job_pool).performClick();
        pool = (JobPoolFragment) main.getActiveFragment();
        assertEquals(View.VISIBLE, pool.noInternetLayout.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        backend.state.accessToken = "revoked";            // every request is now refused
        idle();                                           // ButterKnife takes one click per frame
        // Failed requests must show the no-bookings layout, hide the list and take away the
        // offline layout.
        pool.lblNew.performClick();
        await(() -> pool.noBookingsLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pool.noInternetLayout.getVisibility());
        assertEquals(View.GONE, pool.jobsListRecyclerView.getVisibility());
    }

    /** Rows are merged by id, and the page number moves on. */
    @Test
    public void mergeByIdAndPaging() {
        openJobPool();
        tab(R.id.lbl_new, 50);
        // One page has loaded, so the next page to ask for is 2.
        assertEquals(2, pool.pageNo);
        List<String> before = ids();
        // The repeat reuses the id of row 1 and carries a new pickup address.
        JobPoolBidding repeat = job("{\"Id\":\"" + before.get(1) + "\",\"PickupAddress\":\"Moved\"}");
        // Calling the success handler directly feeds one repeat and one new row: 50 + 1 new = 51,
        // and the repeat replaces row 1 in place instead of being added.
        pool.onSuccessNewBiddingsList(Arrays.asList(repeat, job("{\"Id\":\"extra\"}")));
        await(() -> ids().size() == 51);
        assertEquals(before, ids().subList(0, 50));
        assertEquals("Moved", rows().get(1).getPickupAddress());
        assertEquals("extra", ids().get(50));
        assertEquals(3, pool.pageNo);
        // An empty page leaves pageNo at 3 and turns off further loading.
        pool.onSuccessNewBiddingsList(new ArrayList<>());
        assertEquals(3, pool.pageNo);
        assertTrue(!pool.isLoadMoreRequired);
    }

    // ---- driving the screen ----

    private void openJobPool() {
        // Logs in, opens the job pool tab and waits for the four Recent rows that these tests
        // start from.
        main = TestSupport.loginToMain().get();
        main.findViewById(R.id.tab_job_pool).performClick();
        pool = (JobPoolFragment) main.getActiveFragment();
        await(() -> ids().size() == 4);
    }

    /**
     * Waits for both the expected row count and the loader to hide, so a list that already has
     * that count before the answer cannot end the wait early.
     */
    private void tab(int label, int rows) {
        pool.rootView.findViewById(label).performClick();
        await(() -> ids().size() == rows && !pool.isLoaderShowing);
    }

    private void pickDay(int index) {
        // Idling first lays out the date strip; findViewHolderForAdapterPosition returns null for
        // a position with no bound holder.
        idle();
        pool.datesListRecyclerView.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    private void scrollToEnd() {
        // Scrolling to the last row and idling is what makes the list ask for the next page.
        pool.jobsListRecyclerView.scrollToPosition(ids().size() - 1);
        idle();
    }

    private void refresh() throws Exception {
        // SwipeRefreshLayout offers no getter for its listener, so mListener is read by reflection
        // and called directly, as a pull to refresh would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pool.swipeRefreshLayout)).onRefresh();
    }

    /** A finger drag across 80% of the list's width on the row at position. */
    private void swipe(int position, int direction) {
        idle();
        RecyclerView list = pool.jobsListRecyclerView;
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        // The drag runs along the vertical middle of the row.
        float y = item.getTop() + item.getHeight() / 2f;
        // Right swipes start at 10% of the width and left swipes at 90%, moving 8% per step; on a
        // 1000 px list a right swipe goes from 100 to 900.
        float x = list.getWidth() * (direction == ItemTouchHelper.RIGHT ? 0.1f : 0.9f);
        float step = list.getWidth() * (direction == ItemTouchHelper.RIGHT ? 0.08f : -0.08f);
        // Moves are 16 ms apart and the lift comes at 400 ms, all timed from the current uptime.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + 10 * step, y, 0));
        // A second of looper time lets the swipe's animation end, so its handler runs before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Agrees to the bid confirmation that the swipe asked for. */
    private void confirm() {
        // The message is read from resources, so the match follows the app's own text.
        String question = main.getString(R.string.job_pool_bid_confirm_message);
        await(() -> shown(question) != null);
        ((AlertDialog) shown(question)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first dialog that is still showing and whose message view has exactly this text,
     * or null; dialogs without a message view are skipped.
     */
    private static Dialog shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(message)) return dialog;
        }
        return null;
    }

    private List<JobPoolBidding> rows() {
        // Before the list has an adapter there are no rows, so an empty list is returned instead
        // of failing.
        RecyclerView.Adapter<?> adapter = pool.jobsListRecyclerView.getAdapter();
        return adapter == null ? new ArrayList<>() : ((JobPoolListAdapter) adapter).getCurrentList();
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (JobPoolBidding job : rows()) ids.add(job.getId());
        return ids;
    }

    /**
     * Returns null when no row has that id.
     */
    private JobPoolBidding row(String id) {
        for (JobPoolBidding job : rows()) if (job.getId().equals(id)) return job;
        return null;
    }

    private View row(int position) {
        // Idles first so the row at this position has a bound view holder.
        idle();
        return pool.jobsListRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Builds a job from JSON so rows can be fed straight into the fragment.
     */
    private static JobPoolBidding job(String json) {
        return new Gson().fromJson(json, JobPoolBidding.class);
    }

    /**
     * Advances the main looper by 100 ms, running anything that is posted or falls due in that
     * time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls through TestSupport.waitFor and idles 100 ms before each check, so the condition sees
     * queued work done.
     */
    private static void await(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            idle();
            return condition.getAsBoolean();
        });
    }
}
