/*
 * Drives the real Launcher activity under Robolectric against the in-process server that
 * ServerSupport runs, checking what a user sees on the home screen. launch builds and resumes the
 * activity and waits for the home ListView to get an adapter; shown settles pending work before
 * reading the fragment in the container, so every click is followed by shown or settle before
 * asserting. Rows are bound straight through the adapter, offset by the list's header, and
 * drawableOf reads the resource id Robolectric records for a drawable to tell the default image
 * from a downloaded bitmap. ServerSupport.sync loads the server's data into the DB, and stopServer
 * ends the server after all tests.
 */
package com.gardelor.buysellxch;

import static com.gardelor.buysellxch.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.gardelor.buysellxch.fragments.AdvertFragment;
import com.gardelor.buysellxch.fragments.CategoriesFragment;
import com.gardelor.buysellxch.fragments.MainScreenFragment;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.Cache;
import com.gardelor.buysellxch.models.MediaItem;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncImageDownloader;
import com.gardelor.buysellxch.views.DelayedAutoCompleteTextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.time.Duration;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSystemClock;

/** Start, home, star, quick search: the Launcher's home screen against the in-process server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The Robolectric application the Launcher runs in, used for its preferences, storage path and
     * DB.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private Launcher launcher;
    private ListView home;

    @AfterClass
    public static void stopServer() {
        ServerSupport.stopServer();
    }

    private void launch() throws Exception {
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Every launch must end on MainScreenFragment; showsHome also sets the home field that the
        // row helpers read.
        showsHome();
    }

    private void showsHome() throws Exception {
        assertTrue(shown() instanceof MainScreenFragment);
        home = (ListView) launcher.findViewById(R.id.mainlistview);
        // Waits because the adapter may not be set yet when the fragment first appears; the row
        // helpers need it.
        waitFor(() -> home.getAdapter() != null);
    }

    private Fragment shown() throws Exception {
        // Settling first lets a fragment switch started by a click or back press finish before the
        // container is read.
        ServerSupport.settle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String rowTitle(int position) {
        // Positions count ads only: with one header view, rowTitle(0) binds adapter position 1,
        // the newest ad.
        View row = home.getAdapter().getView(position + home.getHeaderViewsCount(), null, home);
        return ((TextView) row.findViewById(R.id.adDescription)).getText().toString();
    }

    private static boolean showsPhoto(ImageView view) {
        // A downloaded photo is a BitmapDrawable not created from default_featured, so the
        // placeholder is rejected even if it too is a bitmap.
        return view.getDrawable() instanceof BitmapDrawable && drawableOf(view) != R.drawable.default_featured;
    }

    private static int drawableOf(ImageView view) {
        // Reads the resource id that Robolectric's shadow records for the drawable.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startCopiesDbSyncsAndShowsServerAdsWithDrawer() throws Exception {
        // The app's DB already exists before the Launcher starts.
        assertTrue(Helper.checkIfDBExists(app));
        launch();
        ServerSupport.sync(app);
        // Eight synced ads plus the one header row.
        waitFor(() -> home.getAdapter().getCount() == 8 + 1);
        assertEquals("Fridge and washing machine repairs", rowTitle(0));
        assertEquals("Toyota corolla 2012", rowTitle(7));
        // the newest ad's photo: once the list's download of it ends, a row bound again shows it
        String photo = ((AdItem) home.getAdapter().getItem(1)).getMediaItems().get(0).getMediaUrl();
        // FALSE in Cache.imageDownloadStatus marks a finished download; a fresh binding is checked
        // because the row bound earlier may have been recycled.
        waitFor(() -> Boolean.FALSE.equals(Cache.imageDownloadStatus.get(photo)));
        View row = home.getAdapter().getView(1, null, home);
        ImageView again = (ImageView) row.findViewById(R.id.imgAdImage);
        waitFor(() -> showsPhoto(again));
        // the row bound to another ad shows the default image until that ad's photo comes, and a
        // download for an ad it showed before does not land on it
        waitFor(() -> !Cache.imageDownloadStatus.containsValue(true));
        // With no download in flight, rebinding to position 2 must show default_featured at once
        // rather than the previous ad's photo.
        home.getAdapter().getView(2, row, home);
        assertEquals(R.drawable.default_featured, drawableOf(again));
        home.getAdapter().getView(8, row, home);
        ServerSupport.settle();
        assertEquals(R.drawable.default_featured, drawableOf(again));
        // a view not measured yet (width 0) still gets the photo
        ImageView bare = new ImageView(launcher);
        bare.setTag(photo);
        new AsyncImageDownloader(bare).execute(photo);
        waitFor(() -> showsPhoto(bare));
        // a download that breaks off leaves no file to be taken for the photo
        try (ServerSocket cutter = new ServerSocket(0)) {
            // Port 0 lets the system choose a free port for this one-off server.
            String cut = "http://localhost:" + cutter.getLocalPort() + "/cut.png";
            new Thread(() -> {
                try (Socket s = cutter.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // The chunked response announces a chunk of hex 400, 1024 bytes, but sends
                    // only abc and then closes, so the download ends early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nabc".getBytes());
                } catch (Exception e) { }
            }).start();
            ImageView view = new ImageView(launcher);
            view.setTag(cut);
            new AsyncImageDownloader(view).execute(cut);
            waitFor(() -> Boolean.FALSE.equals(Cache.imageDownloadStatus.get(cut)));
            // The check looks for a file named by the MD5 of the URL in the storage path; none may
            // exist after the three-byte body.
            assertFalse(new File(Helper.getStoragePath(app), Helper.md5(cut)).exists());
        }
        assertNotNull(app.getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE).getString("DEVICEID", null));
        assertEquals(6, DB.getInstance(app).getCategoryItems("-1").size());
        // The drawer holds seven entries, Home first and Login/Register last at index 6.
        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals("Home", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.drawer_itemName)).getText());
        assertEquals("Login/Register", ((TextView) drawer.getAdapter().getView(6, null, drawer).findViewById(R.id.drawer_itemName)).getText());
    }

    /** Drags the list up a little and lets go, as a finger does at the end of the list. */
    private void dragAtEnd() throws Exception {
        // The last adapter position is selected so the list sits at its end before the drag.
        home.setSelection(home.getAdapter().getCount() - 1);
        ServerSupport.settle();
        long t = SystemClock.uptimeMillis();
        int x = home.getWidth() / 2, y = home.getHeight() / 2;
        // The times are event times counted from t; the clock itself is not advanced.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 * i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y - 100, 0));
    }

    @Test
    public void homePagesLatestAdsShowsMenuSliderAndOpensCategories() throws Exception {
        ServerSupport.sync(app);
        // Thirty-two ads with ids 100 to 131 in category 103, published one minute apart, bring
        // the total to 40 with the eight synced ones.
        TreeSet<AdItem> extra = new TreeSet<>();
        for (int i = 0; i < 32; i++) {
            AdItem ad = new AdItem();
            ad.setId(100 + i);
            ad.setCategoryid(103);
            ad.setTitle("Extra " + i);
            ad.setDisplayPrice("10");
            ad.setDatePublished(String.format("2024-03-01 10:%02d:00", i));
            extra.add(ad);
        }
        // Saved before launch, so the first page is built from the full set.
        DB.getInstance(app).saveAdItems(extra);
        launch();
        SliderLayout slider = (SliderLayout) launcher.findViewById(R.id.imageSlider);
        // The slide text is the ad title and its price joined by CR LF.
        String slide = slider.getCurrentSlider().getDescription();
        assertEquals("Three bedroom house with garden\r\n6500000.00", slide);
        slider.getCurrentSlider().getView().performClick();
        // Clicking the slide opens the advert page for ad 4.
        assertEquals("4", ((AdvertFragment) shown()).getArguments().getString(AdvertFragment.ARG_ADVERT_ID));
        launcher.onBackPressed();
        showsHome();

        // Pages load ten ads at a time, and after 40 the last drag adds nothing; every count below
        // includes the header, so the first page expects 10 + 1 = 11.
        int[] expected = {10, 20, 30, 40, 40};
        for (int page = 0; page < expected.length; page++) {
            final int size = expected[page] + 1;
            waitFor(() -> home.getAdapter().getCount() == size);
            // After the second page (20 ads), a sync must keep 20 rows with the newest first.
            if (page == 1) {
                // a sync reloads the rows loaded so far, from the newest
                ServerSupport.sync(app);
                ServerSupport.settle();
                waitFor(() -> home.getAdapter().getCount() == size);
                assertEquals("Fridge and washing machine repairs", rowTitle(0));
            }
            dragAtEnd();
        }
        // No ad may appear twice across pages, even after the reload.
        HashSet<Long> ids = new HashSet<>();
        for (int i = 1; i < home.getAdapter().getCount(); i++)
            assertTrue("each ad once", ids.add(home.getAdapter().getItemId(i)));

        int[] buttons = {R.id.btnsale, R.id.btnMotors, R.id.btnProperty, R.id.btnJobs, R.id.btnCommunity, R.id.btnServices, R.id.btnAllCategories};
        String[] titles = {"Sale > ", "Motor > ", "Property > ", "Jobs > ", "Community > ", "Services > ", "All > "};
        // The All button opens the root category "-1" and the others open categories 1 to 6, each
        // title ending in " > ".
        String[] catIds = {"1", "2", "3", "4", "5", "6", "-1"};
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            Fragment f = shown();
            assertTrue(f instanceof CategoriesFragment);
            assertEquals(catIds[i], f.getArguments().getString(CategoriesFragment.ARG_CATEGORY_ID));
            assertEquals(titles[i], f.getArguments().getString(CategoriesFragment.ARG_TITLE));
            launcher.onBackPressed();
            showsHome();
        }
    }

    @Test
    public void starFromHomeRowAndAdPageIsKeptInDb() throws Exception {
        ServerSupport.sync(app);
        launch();
        waitFor(() -> home.getAdapter().getCount() == 8 + 1);
        // Selecting position 1 lays out the first ad's row; getChildAt takes an index among
        // visible children, hence subtracting the first visible position.
        home.setSelection(1);
        ServerSupport.settle();
        View row = home.getChildAt(1 - home.getFirstVisiblePosition());
        ImageView star = (ImageView) row.findViewById(R.id.imgFavorite);
        star.performClick();
        assertEquals(R.drawable.start_active, drawableOf(star));
        // The first row is ad 8, and its star click is already written to the DB.
        assertTrue(DB.getInstance(app).getAdItem("8").isStarred());

        // The ad page shows the star state stored by the row click, and its own star click clears
        // it in the DB.
        home.performItemClick(row, 1, home.getItemIdAtPosition(1));
        assertTrue(shown() instanceof AdvertFragment);
        TextView title = (TextView) launcher.findViewById(R.id.txtAdTitle);
        waitFor(() -> "Fridge and washing machine repairs".equals(title.getText().toString()));
        ImageView pageStar = (ImageView) launcher.findViewById(R.id.imgStarred);
        assertEquals(R.drawable.start_active, drawableOf(pageStar));
        pageStar.performClick();
        assertEquals(R.drawable.start_inactive, drawableOf(pageStar));
        assertFalse(DB.getInstance(app).getAdItem("8").isStarred());
        assertEquals(0, DB.getInstance(app).getStarredAdItems(0, 10).size());
    }

    @Test
    public void quickSearchSuggestsServerAdsAndOpensThePickedOne() throws Exception {
        ServerSupport.sync(app);
        launch();
        DelayedAutoCompleteTextView box = (DelayedAutoCompleteTextView) launcher.findViewById(R.id.searchBox);
        box.requestFocus();
        box.setText("ho");
        // Advancing the Robolectric clock one second gets past the box's typing delay; "ho" still
        // yields no suggestions and no popup.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ServerSupport.settle();
        assertEquals("two letters search nothing", 0, box.getAdapter().getCount());
        assertFalse(box.isPopupShowing());

        box.setText("hou");
        // The loading indicator appears as soon as the third letter is typed, before the delay has
        // passed.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.pb_loading_indicator).getVisibility());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitFor(() -> box.getAdapter().getCount() > 0);
        // Only one server ad matches "hou".
        assertEquals(1, box.getAdapter().getCount());
        assertEquals(View.GONE, launcher.findViewById(R.id.pb_loading_indicator).getVisibility());
        // with the server gone, a search ends with no suggestions instead of waiting for ever
        ServerSupport.stopServer();
        box.setText("hous");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitFor(() -> launcher.findViewById(R.id.pb_loading_indicator).getVisibility() == View.GONE);
        ServerSupport.server();
        // The host never marks its window visible, so AutoCompleteTextView leaves the drop-down to us.
        box.showDropDown();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Three bedroom house with garden", ((TextView) row.findViewById(R.id.adtitle)).getText().toString());
        // the row bound again to an ad with no photo drops the thumbnail it showed
        ImageView thumb = (ImageView) row.findViewById(R.id.adImage);
        waitFor(() -> thumb.getDrawable() != null);
        AdItem house = (AdItem) list.getAdapter().getItem(0);
        // The photos are copied out first so the ad can be restored before it is opened.
        ArrayList<MediaItem> photos = new ArrayList<>(house.getMediaItems());
        house.getMediaItems().clear();
        list.getAdapter().getView(0, row, list);
        assertNull(thumb.getDrawable());
        // Restored before the click, so the opened ad keeps its media.
        house.getMediaItems().addAll(photos);
        list.performItemClick(row, 0, 0);
        Fragment page = shown();
        // The picked suggestion opens ad 4's page, its title arrives from the download, and the
        // search box is emptied.
        assertEquals("4", page.getArguments().getString(AdvertFragment.ARG_ADVERT_ID));
        TextView title = (TextView) launcher.findViewById(R.id.txtAdTitle);
        waitFor(() -> "Three bedroom house with garden".equals(title.getText().toString()));
        assertEquals("", box.getText().toString());
    }
}
