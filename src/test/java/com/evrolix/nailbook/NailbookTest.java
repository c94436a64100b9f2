/*
 * Drives the app in Robolectric against ImageApi on its fixed port, started once for the class.
 * Tests that stop the server start it again. Helpers find each tab's grid by the tag
 * FragmentPagerAdapter gives its fragments, read filter labels and spinner state from the grid's
 * parents, and fake taps with raw touch events. idle and waitFor sleep briefly and then advance
 * the paused main looper in 100 ms steps, so GetItems' background reads can finish and post back.
 * Expected counts follow ImageApi's catalogue: 250 images and 130 videos in pages of 100.
 */
package com.evrolix.nailbook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import imageapi.ImageApi;

/**
 * Runs the app as a user does: the launcher in Robolectric against the image API stand-in.
 * `start` also prints what the launcher screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class NailbookTest {

    /**
     * Shared by all tests; a test that stops it must start it again in a finally block, or later
     * tests have no server.
     */
    private static HttpServer api;
    private MainActivity activity;
    private NailbookApp app;
    /**
     * Kept from openImagePager so a test can pause and resume the pager activity.
     */
    private ActivityController<ImagePager> pagerController;

    @BeforeClass
    public static void startApi() throws IOException {
        api = ImageApi.start(ImageApi.PORT);
    }

    @AfterClass
    public static void stopApi() {
        api.stop(0);
    }

    @Test
    public void start() {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        System.out.println("Tabs: " + tabs.getTabAt(0).getText() + " | " + tabs.getTabAt(1).getText());
        System.out.println("Filters: Color " + text(0, R.id.selected_color) + ", Category "
                + text(0, R.id.selected_category) + ", Sort " + text(0, R.id.selected_sort));
        // Launching loads page 0 of both types: the first 100 of 250 images and the first 100 of
        // 130 videos.
        assertEquals(100, app.getImageListSize());
        assertEquals(100, app.getVideoListSize());
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView grid = grid(tab);
            final ImageView thumb = grid.getChildAt(0).findViewById(R.id.grid_item_image);
            // The thumbnail holds the placeholder until Picasso finishes, so the test waits before
            // reading what was drawn.
            waitFor(() -> drawn(thumb));
            assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            System.out.println(tabs.getTabAt(tab).getText() + ": " + grid.getAdapter().getItemCount() + " items, "
                    + grid.getChildCount() + " thumbnails on screen in 2 columns, first drawn from "
                    + (tab == 0 ? app.getmImageList() : app.getmVideoList()).get(0).getThumbnail());
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsShowThreeColumns() {
        launch();
        // Under the sw600dp qualifier the grid is expected to use 3 columns rather than the 2
        // checked in start.
        assertEquals(3, ((GridLayoutManager) grid(0).getLayoutManager()).getSpanCount());
    }

    @Test
    public void filtersReloadMatchingItemsAndRandomNeverPages() {
        launch();
        // An image n is Red and Glitter only when n % 7 == 0 and n % 5 == 0, that is a multiple of
        // 35 below 250: 0, 35, 70, 105, 140, 175, 210, 245, eight items.
        pick(R.id.select_color, 1);
        pick(R.id.select_category, 1);
        assertEquals("Red", text(0, R.id.selected_color));
        assertEquals("Glitter", text(0, R.id.selected_category));
        assertEquals(8, grid(0).getAdapter().getItemCount());
        for (GridItem item : app.getmImageList()) {
            assertTrue(item.getThumbnail(), item.getThumbnail().contains("-Red-Glitter"));
        }
        pick(R.id.select_color, 0);
        pick(R.id.select_category, 0);
        pick(R.id.select_sort, 2);
        assertEquals("Random", text(0, R.id.selected_sort));
        // With Random the list stays at its first 100 both after scrolling the grid to its end
        // and, below, after the pager reaches position 96.
        scrollToEnd(0);
        idle(20);
        assertEquals(100, app.getImageListSize());

        // Scrolls back so item 5 has a laid-out view; findViewByPosition gives null for items off
        // screen, and tapItem would fail on it.
        grid(0).scrollToPosition(0);
        idle(2);
        ViewPager pager = openImagePager(5).findViewById(R.id.imagepager);
        pager.setCurrentItem(96);
        idle(20);
        assertEquals(100, app.getImageListSize());
    }

    @Test
    public void scrollingPagesUntilAShortPageAndPullToRefreshReloadsPageZero() throws ReflectiveOperationException {
        launch();
        scrollToEnd(0);
        // Page 1 brings 100 more (200) and page 2 only the last 50 (250); that short page ends
        // paging, so the third scroll adds nothing.
        waitFor(() -> app.getImageListSize() == 200 && !refreshing(0));
        scrollToEnd(0);
        waitFor(() -> app.getImageListSize() == 250 && !refreshing(0));
        scrollToEnd(0);
        idle(20);
        assertEquals(250, app.getImageListSize());

        // The listener a finished pull calls (Robolectric draws no spinner animation to its end).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(grid(0).getParent())).onRefresh();
        waitFor(() -> app.getImageListSize() == 100 && !refreshing(0));
    }

    @Test
    public void loadErrorsOfferTryAgain() throws IOException {
        // With the server stopped, both tabs' GetItems fail to connect at launch and return 0.
        api.stop(0);
        try {
            launch();
            assertEquals("Please connect to network!", snackbarText());
            assertEquals(0, app.getImageListSize() + app.getVideoListSize());
        } finally {
            // Restarted in finally so a failed assertion can't leave later tests without a server.
            api = ImageApi.start(ImageApi.PORT);
        }
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> app.getImageListSize() == 100 && !refreshing(0));

        // The Videos tab failed while hidden: showing it refetches.
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor(() -> app.getVideoListSize() == 100 && !refreshing(1));

        api.stop(0);
        try {
            // With the server down, paging on the Videos tab fails: the 100 videos stay and the
            // same snackbar appears. Retrying then fetches page 1, the last 30 videos, for 130.
            scrollToEnd(1);
            waitFor(() -> !refreshing(1) && "Please connect to network!".equals(snackbarText()));
            assertEquals(100, app.getVideoListSize());
        } finally {
            api = ImageApi.start(ImageApi.PORT);
        }
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> app.getVideoListSize() == 130 && !refreshing(1));
    }

    @Test
    public void tapOpensPagerUnlessOfflineOrLoadingAndResultResyncsPaging() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network means offline, so tapping item 3 must only show a toast and start
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapItem(0, 3);
        assertEquals("Please connect to network!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);

        // Mid-load: the next page is asked for and held back while the user taps.
        List<Runnable> held = new ArrayList<>();
        // Collecting the AsyncTask's runnable keeps the page-1 fetch pending, so the grid stays
        // refreshing while an item is tapped. Running it later, after the serial executor is back,
        // lets it finish.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        scrollToEnd(0);
        assertTrue(refreshing(0));
        RecyclerView grid = grid(0);
        // Taps whichever item is first on screen after the scroll, since low positions may no
        // longer have views.
        tapItem(0, grid.getChildAdapterPosition(grid.getChildAt(0)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        held.get(0).run();
        waitFor(() -> app.getImageListSize() == 200 && !refreshing(0));

        grid.scrollToPosition(0);
        idle(5);
        ImagePager pager = openImagePager(3);
        Intent intent = pager.getIntent();
        assertEquals(3, intent.getIntExtra("selected", -1));
        // prevpage 1 matches the two pages held (200 images); Newest and All are what launch
        // leaves selected.
        assertEquals(1, intent.getIntExtra("prevpage", -1));
        assertEquals("Newest", intent.getStringExtra("sortby"));
        assertEquals("All", intent.getStringExtra("color"));
        assertEquals(3, pager.mImageViewPager.getCurrentItem());
        // Position 196 is near the end of 200, and the pager is expected to fetch page 2: the
        // remaining 50 images give 250 and page count 2.
        pager.mImageViewPager.setCurrentItem(196);
        waitFor(() -> app.getImageListSize() == 250 && app.getPreviousImagePage() == 2);

        // Back on the grid, paging goes on from the pager's page count: no page is asked twice.
        shadowOf(activity).receiveResult(intent, 0, null);
        // With 250 images and page count 2, 250/100 equals 2, so scrolling to the end must ask for
        // nothing more.
        scrollToEnd(0);
        idle(20);
        assertEquals(250, app.getImageListSize());
    }

    @Test
    public void imagePagerPagesRedrawsOnBroadcastAndClosesFromToolbar() {
        launch();
        ImagePager pager = openImagePager(0);
        final ImageView image = (ImageView) currentPage(pager);
        waitFor(() -> drawn(image));
        // The pager is expected to show its banner ad view and log exactly one screen view under
        // the Tracker tag.
        assertEquals(View.VISIBLE, pager.findViewById(R.id.adViewImage).getVisibility());
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.endsWith("screen=Image Pager"));

        pager.mImageViewPager.setCurrentItem(96);
        waitFor(() -> app.getImageListSize() == 200 && app.getPreviousImagePage() == 1);
        // The pager's own adapter must count the 200 items, not just the app-wide list.
        assertEquals(200, pager.mImagePagerAdapter.getCount());

        // The user leaves the pager briefly and comes back: the broadcast still redraws it.
        pagerController.pause().resume();
        // Adds a 201st item straight to the app list, then sends REFRESH_IMAGE_PAGER; reaching
        // index 200 shows that the pager's receiver still works after pause and resume.
        app.addtoImageList(new GridItem("http://localhost:8642/png/1-Pink-French.png", "http://localhost:8642/png/1-Pink-French-thumb.png"));
        pager.sendBroadcast(new Intent("REFRESH_IMAGE_PAGER"));
        idle(2);
        pager.mImageViewPager.setCurrentItem(200);
        assertEquals(200, pager.mImageViewPager.getCurrentItem());

        Toolbar toolbar = pager.findViewById(R.id.toolbar);
        // The navigation button is the toolbar's ImageButton child; clicking it is expected to
        // finish the pager.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(pager.isFinishing());
    }

    @Test
    public void interstitialShowsAtMostOnceEvery150Seconds() {
        launch();
        ImagePager pager = openImagePager(0);
        // Changes 1 through 9 show no ad; the tenth shows one and stores its time as lastad in the
        // app's preferences.
        for (int i = 1; i <= 9; i++) {
            pager.mImageViewPager.setCurrentItem(i);
        }
        assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
        pager.mImageViewPager.setCurrentItem(10);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        long lastad = app.getSharedPreferences("com.evrolix.nailbook", Context.MODE_PRIVATE).getLong("lastad", 0);
        assertTrue(lastad > System.currentTimeMillis() - 10_000);

        // The next tenth change falls within 150 s: none; the first change after the gap shows one.
        for (int i = 11; i <= 20; i++) {
            pager.mImageViewPager.setCurrentItem(i);
        }
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // Backdating lastad by 151 000 ms, one second beyond 150 s, passes the gap without
        // waiting.
        app.getSharedPreferences("com.evrolix.nailbook", Context.MODE_PRIVATE).edit().putLong("lastad", lastad - 151_000).commit();
        pager.mImageViewPager.setCurrentItem(21);
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());

        // Back within 150 s of that ad: none.
        pager.onBackPressed();
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());

        // Backdated again, so leaving a freshly opened pager with back shows the third ad.
        app.getSharedPreferences("com.evrolix.nailbook", Context.MODE_PRIVATE).edit().putLong("lastad", lastad - 151_000).commit();
        openImagePager(0).onBackPressed();
        assertEquals(3, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void videoPagerOpensVideosAndPages() {
        launch();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle(5);
        // Taps video 2; the grid starts VideoPager for a result, and the pager is built from that
        // recorded intent.
        tapItem(1, 2);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPager.class.getName(), intent.getComponent().getClassName());
        VideoPager pager = Robolectric.buildActivity(VideoPager.class, intent).setup().get();
        idle(5);
        ViewPager videos = pager.findViewById(R.id.imagepager);
        assertEquals(2, videos.getCurrentItem());

        // The visible page's view is ImageFragment's ImageView, so the click fires its type-2
        // ACTION_VIEW intent.
        currentPage(pager).performClick();
        Intent view = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getmVideoList().get(2).getContent(), view.getDataString());

        // 96 is above 100 - 6 = 94, and 100/100 = 1 differs from page 0, so page 1 is fetched: the
        // last 30 videos give 130 and page count 1.
        videos.setCurrentItem(96);
        waitFor(() -> app.getVideoListSize() == 130 && app.getPreviousVideoPage() == 1);
        assertEquals(130, videos.getAdapter().getCount());
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (NailbookApp) activity.getApplication();
        idle(5);
        // Both tabs load at launch; waiting for both spinners to stop keeps tests from reading
        // half-filled lists.
        waitFor(() -> !refreshing(0) && !refreshing(1));
    }

    private RecyclerView grid(int tab) {
        // FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<position>, which
        // finds a tab's fragment whether or not it is shown.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    private boolean refreshing(int tab) {
        // The grid's direct parent is the tab's SwipeRefreshLayout.
        return ((SwipeRefreshLayout) grid(tab).getParent()).isRefreshing();
    }

    private String text(int tab, int id) {
        // The filter labels hang off the grid's grandparent view.
        return ((TextView) ((View) grid(tab).getParent().getParent()).findViewById(id)).getText().toString();
    }

    private String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }

    /** Taps a filter on the Images tab, picks an entry in its dialog and waits for the reload. */
    private void pick(int filter, int entry) {
        ((View) grid(0).getParent().getParent()).findViewById(filter).performClick();
        idle(2);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick runs the dialog's item listener as a real tap would; the row must
        // already be laid out, hence the idle before it.
        list.performItemClick(list.getChildAt(entry), entry, entry);
        idle(2);
        waitFor(() -> !refreshing(0));
    }

    private void scrollToEnd(int tab) {
        RecyclerView grid = grid(tab);
        // Smooth scrolling takes many looper turns, hence 40 idles (4 s of looper time) before the
        // end is reached and paging can start.
        grid.smoothScrollToPosition(grid.getAdapter().getItemCount() - 1);
        idle(40);
    }

    private void tapItem(int tab, int position) {
        RecyclerView grid = grid(tab);
        View item = grid.getLayoutManager().findViewByPosition(position);
        // The tap goes to the item's centre, in the grid's own coordinates, which is what the
        // grid's dispatchTouchEvent expects.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms later at one point is a single tap for GestureDetector, which
        // RecyclerItemClickListener turns into onItemClick.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ImagePager openImagePager(int position) {
        tapItem(0, position);
        // Robolectric only records a started activity, so the pager is built and set up here from
        // the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        pagerController = Robolectric.buildActivity(ImagePager.class, intent).setup();
        idle(5);
        return pagerController.get();
    }

    private static View currentPage(FragmentActivity pager) {
        for (Fragment page : pager.getSupportFragmentManager().getFragments()) {
            // FragmentPagerAdapter sets the user-visible hint only on the current page's fragment.
            if (page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        return null;
    }

    /** Picasso has drawn the image it was asked for, not the placeholder. */
    private static boolean drawn(ImageView view) {
        // Picasso sets a PicassoDrawable once the bitmap arrives; the placeholder is a plain
        // drawable.
        return view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    private static void idle(int times) {
        for (int i = 0; i < times; i++) {
            // The real sleep gives GetItems' background thread time for its HTTP read. The paused
            // looper then runs 100 ms of posted work, including the item handoff and
            // onPostExecute.
            sleep();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void waitFor(BooleanSupplier done) {
        // Gives up after 300 idles, 30 s of looper time and at least 6 s of real sleep, then fails
        // on the assertion.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than letting it carry on.
            throw new AssertionError(e);
        }
    }
}
