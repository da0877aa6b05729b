/*
 * Browses the category tree and each category's ad list, with paging, refresh, sort and filter, as
 * well as Favourites and My adverts, against the in-process server. Every test starts from a fresh
 * sync and a new Launcher. drawer taps a drawer row, list waits for the container's list to get
 * its adapter, and texts reads each row's title through that adapter. Ads from another device are
 * put on the server with call, plain HTTP with a deviceid header, so the app sees them only when
 * it loads a page. A touch drag that leaves the list at its end is what asks for the next page.
 */
package com.gardelor.buysellxch;

import static com.gardelor.buysellxch.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.gardelor.buysellxch.fragments.AdvertFragment;
import com.gardelor.buysellxch.fragments.AdvertListFragment;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.server.DB;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Category tree and chooser, a category's ads, Favourites, My adverts. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    private Application app;
    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        // Syncs before the Launcher is built, so the DB holds the server's categories and ads.
        ServerSupport.sync(app);
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    }

    @AfterClass
    public static void stopServer() {
        ServerSupport.stopServer();
    }

    @Test
    public void treeViewAllAndChooser() throws Exception {
        // Drawer row 1 opens the category tree.
        drawer(1);
        // The top-level categories, in the order the list shows them.
        assertEquals(Arrays.asList("Community", "Jobs", "Motor", "Property", "Sale", "Services"), texts(list(launcher)));
        click(list(launcher), "Motor");
        ListView motor = list(launcher);
        assertEquals("All > Motor > ", launcher.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("View all ads in Motor", "Cars", "Motorcycles"), texts(motor));
        // Row 0 of Motor's list is the view-all row; clicking its view lists the ads of every
        // Motor subcategory.
        motor.getAdapter().getView(0, null, motor).performClick();
        ListView ads = list(launcher);
        // Both ads under Motor are listed, in this order.
        waitFor(() -> texts(ads).equals(Arrays.asList("Honda CBR 250 for sale", "Toyota Corolla 2012")));

        // Post an advert's chooser: no "view all" row; a leaf returns its id and path
        drawer(4);
        // Drawer row 4 starts the chooser for a result instead of switching fragments.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        FragmentLauncherActivity pick = Robolectric.buildActivity(FragmentLauncherActivity.class, request).setup().get();
        click(list(pick), "Motor");
        assertEquals(0, list(pick).getHeaderViewsCount());
        click(list(pick), "Cars");
        // Picking the leaf Cars finishes the chooser with RESULT_OK.
        assertTrue(pick.isFinishing() && shadowOf(pick).getResultCode() == Activity.RESULT_OK);
        Intent result = shadowOf(pick).getResultIntent();
        // Cars comes back with category id 201.
        assertEquals(201L, result.getLongExtra("selectedcategoryid", 0));
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, result);
        // The posting screen shows the chosen path after the "Selected Category: " prefix.
        assertEquals("Selected Category: Motor > Cars > ", text(shown().getView(), R.id.categoryText));

        // the advanced search's chooser takes it too
        drawer(5);
        TextView button = shown().getView().findViewById(R.id.btnCategory);
        button.performClick();
        assertEquals(1001, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, result);   // same activity: now 1001
        // The search form's button shows the same path without a prefix.
        assertEquals("Motor > Cars > ", text(button, R.id.btnCategory));
    }

    @Test
    public void filterDialogAnswersAfterRotation() throws Exception {
        // The controller is kept so the activity can be recreated as on rotation.
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).setup();
        launcher = c.get();
        drawer(1);
        click(list(launcher), "Sale");
        click(list(launcher), "Furniture");
        // Waits for the Furniture ad list before the filter menu is used.
        list(launcher);
        shadowOf(launcher).clickMenuItem(R.id.menu_filter);
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity; the dialog is looked up again by its
        // "dialog" tag in the new one.
        launcher = c.recreate().get();
        View d = ((DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        ((RadioGroup) d.findViewById(R.id.radioFilterChoice)).getChildAt(2).performClick();
        d.findViewById(R.id.btnFilterConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, app.getSharedPreferences("APP_GLOBAL", 0).getInt("FILTERINDEX", 0));
    }

    @Test
    public void categoryAdsRefreshLoadMoreSortAndFilter() throws Exception {
        // A second device registers a user on the server and posts the ads, so the app learns of
        // them only by loading.
        String device = call("POST", "device/", "", "").getString("uuid");
        call("PUT", "user/", device, "{emailaddr:'j6@example.com',phonenumber:'57000006',pwd:'secret6'}");
        // Twelve chairs, Chair 0 to Chair 11.
        for (int i = 0; i < 12; i++)
            postChair(device, i);
        drawer(1);
        click(list(launcher), "Sale");
        click(list(launcher), "Furniture");
        ListView ads = list(launcher);
        // The first page holds 10 ads, newest first: Chairs 11 down to 2.
        waitFor(() -> texts(ads).equals(chairs("11 10 9 8 7 6 5 4 3 2")));
        // Reaching the end asks for the next page, which adds the remaining two.
        scrollToEnd(ads);
        waitFor(() -> texts(ads).size() == 12);
        // A thirteenth chair is posted after the list has loaded.
        postChair(device, 12);
        ((AdvertListFragment) shown()).onRefresh();   // what the pull gesture calls
        // A refresh reloads only the first page: 10 rows, with the new chair first.
        waitFor(() -> texts(ads).equals(chairs("12 11 10 9 8 7 6 5 4 3")));
        scrollToEnd(ads);
        // The next page brings the count to all 13.
        waitFor(() -> texts(ads).size() == 13);

        // the dialog shows the choice kept in prefs; urgent first, then by price
        assertEquals("0 false false", filter(1, false, false, R.id.btnFilterConfirm));
        // With sort 1, urgent Chair 3 leads, followed by the rest in this order, unpriced Chair 5
        // first.
        assertEquals(chairs("3 5 0 1 2 4 6 7 8 9 10 11 12"), texts(ads));
        // The photo filter keeps Chair 7 alone, the only one with a photo.
        assertEquals("1 false false", filter(2, true, false, R.id.btnFilterConfirm));
        assertEquals(chairs("7"), texts(ads));
        // The price filter drops unpriced Chair 5; urgent Chair 3 still leads.
        assertEquals("2 true false", filter(2, false, true, R.id.btnFilterConfirm));
        assertEquals(chairs("3 12 11 10 9 8 7 6 4 2 1 0"), texts(ads));
        // Reset brings back newest first with all 13; what the dialog showed beforehand was the
        // last choice.
        assertEquals("2 false true", filter(0, false, false, R.id.btnFilterReset));
        assertEquals(chairs("12 11 10 9 8 7 6 5 4 3 2 1 0"), texts(ads));
    }

    @Test
    public void loadMoreWhileAPageIsOnItsWayAndACachedReply() throws Exception {
        // Another device posts 25 lessons, so the list fills in pages of 10, 10 and 5.
        String device = call("POST", "device/", "", "").getString("uuid");
        call("PUT", "user/", device, "{emailaddr:'j6b@example.com',phonenumber:'57000016',pwd:'secret6'}");
        for (int i = 0; i < 25; i++)
            call("PUT", "ads/602", device, "{title:'Lesson " + i + "',price:'10'}");
        drawer(1);
        click(list(launcher), "Services");
        click(list(launcher), "Lessons");
        ListView ads = list(launcher);
        waitFor(() -> texts(ads).size() == 10);
        synchronized (ServerSupport.server()) {   // the server answers the next page late
            scrollToEnd(ads);
            ServerSupport.settle();
            scrollToEnd(ads);   // at the end again while it waits: no page is skipped
        }
        // Exactly 20 rows after the held reply, so the second scroll did not request page three
        // early.
        waitFor(() -> texts(ads).size() == 20);
        scrollToEnd(ads);
        // The third page adds the last 5.
        waitFor(() -> texts(ads).size() == 25);

        // the updater answers from its cache: the DB's rows are shown and the spinner stops
        SwipeRefreshLayout swipe = shown().getView().findViewById(R.id.swiperefreshlayout);
        swipe.setRefreshing(true);   // as a pull shows it
        app.getDataUpdater().addDownloadUrl("ads/602", 5, "GET", false);
        waitFor(() -> !swipe.isRefreshing() && texts(ads).size() == 20);

        // a pull that can't reach the server stops its spinner and can be pulled again
        ServerSupport.stopServer();
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) shown()).onRefresh();
        // The spinner stops and the layout stays enabled, so it can be pulled again.
        waitFor(() -> !swipe.isRefreshing() && swipe.isEnabled());
    }

    @Test
    public void favouritesShowStarredAds() throws Exception {
        // With nothing starred, Favourites shows the empty-set image with the favourites drawable.
        drawer(2);
        ImageView empty = shown().getView().findViewById(R.id.emptysetimgview);
        waitFor(() -> empty.getVisibility() == View.VISIBLE && shadowOf(empty.getDrawable()).getCreatedFromResId() == R.drawable.emptydatasetfav);
        DB db = DB.getInstance(app);
        AdItem ad = db.getAdItem("3");
        ad.setStarred(true);
        // Starring advert 3 in the DB is enough; opening the screen again rereads it.
        db.updateAdItem(ad);
        drawer(2);
        ListView favs = list(launcher);
        waitFor(() -> texts(favs).equals(Arrays.asList("Samsung Galaxy S21, 128 GB")));
        scrollToEnd(favs);   // no paging here: no "load more" request
        // The last adapter row is a footer, kept hidden because this list does not page.
        assertEquals(View.GONE, favs.getAdapter().getView(favs.getCount() - 1, null, favs).getVisibility());
        favs.performItemClick(null, 0, 0);
        // Tapping the row opens the advert page with the advert's id as its argument.
        assertEquals("3", shown().getArguments().getString(AdvertFragment.ARG_ADVERT_ID));
    }

    @Test
    public void myAdvertsShowLocalPhotosAndOpenForEdit() throws Exception {
        // A local advert, id 77 in category 202, saved as one of the user's own.
        AdItem ad = new AdItem();
        ad.setId(77);
        ad.setCategoryid(202);
        ad.setTitle("My old bike");
        DB db = DB.getInstance(app);
        db.saveLocalAdItems(new TreeSet<>(Collections.singleton(ad)));
        // Of the empty photo slots, two get temporary files, so the row counts 2 images.
        ArrayList<AdvertPhoto> photos = AdvertPhoto.getEmptyPhotos();
        for (int i = 0; i < 2; i++)
            photos.get(i).setFilePath(File.createTempFile("photo", ".png").getPath());
        db.saveLocalMediaItems("77", photos);
        // Drawer row 3 opens My adverts.
        drawer(3);
        ListView mine = list(launcher);
        waitFor(() -> texts(mine).equals(Arrays.asList("My old bike")));
        assertEquals("2 images", text(mine.getAdapter().getView(0, null, mine), R.id.mediaCount));
        mine.performItemClick(null, 0, 0);
        ServerSupport.settle();   // the edit wizard's first step
        // The wizard's first step is filled with the advert's title.
        assertEquals("My old bike", text(shown().getView(), R.id.edTitle));
    }

    private void drawer(int i) {
        // Clicks the adapter's row view without idling; shown and list idle or wait afterwards.
        ListView d = (ListView) launcher.findViewById(R.id.left_drawer);
        d.performItemClick(d.getAdapter().getView(i, null, d), i, i);
    }

    private Fragment shown() {
        // Idling first lets pending fragment transactions and posted work run before the container
        // is read.
        ShadowLooper.idleMainLooper();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The category or ad list shown, once it has its adapter. */
    private static ListView list(FragmentActivity a) throws Exception {
        ListView[] lv = new ListView[1];
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
            View v = f == null ? null : f.getView();
            // Looks for the ad list first and falls back to the category list, since either screen
            // may be showing.
            lv[0] = v == null ? null : v.findViewById(v.findViewById(R.id.adListView) != null ? R.id.adListView : R.id.catListView);
            // The found list is kept in the array because the lambda cannot assign a local; the
            // wait ends once that list has an adapter.
            return lv[0] != null && lv[0].getAdapter() != null;
        });
        return lv[0];
    }

    /** The category names or ad titles the rows show. */
    private static List<String> texts(ListView lv) {
        List<String> out = new ArrayList<>();
        // Goes through the adapter rather than the child views, so rows off screen count too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Ad rows have adtitle and category rows txtCategoryName; a row with neither, such as
            // a footer, gives null and is skipped.
            String t = text(row, row.findViewById(R.id.adtitle) != null ? R.id.adtitle : R.id.txtCategoryName);
            if (t != null)
                out.add(t);
        }
        return out;
    }

    private static String text(View v, int id) {
        TextView t = v.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    private static void click(ListView lv, String text) {
        // indexOf gives -1 when no row has the text, and the getView call then fails.
        int i = texts(lv).indexOf(text);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** A slow drag that leaves the list at rest at its end. */
    private static void scrollToEnd(ListView lv) {
        // setSelection brings the last row into view. The down, the 100 px upward move and the up
        // 600 ms later then reach the list's scroll handling the way a real drag does.
        lv.setSelection(lv.getCount() - 1);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** Makes a choice in the sort/filter dialog; returns what it showed first. */
    private String filter(int sort, boolean photos, boolean price, int button) {
        shadowOf(launcher).clickMenuItem(R.id.menu_filter);
        ShadowLooper.idleMainLooper();
        View d = ((DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        RadioGroup group = d.findViewById(R.id.radioFilterChoice);
        CheckBox photo = d.findViewById(R.id.chkPhoto), priced = d.findViewById(R.id.chkPrice);
        // Records the checked radio's index and both boxes before the test changes them.
        String shown = group.indexOfChild(d.findViewById(group.getCheckedRadioButtonId())) + " " + photo.isChecked() + " " + priced.isChecked();
        group.getChildAt(sort).performClick();
        photo.setChecked(photos);
        priced.setChecked(price);
        d.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return shown;
    }

    /** Furniture ad "Chair i", price 100 * (i + 1); Chair 3 urgent, 5 unpriced, 7 with a photo. */
    private void postChair(String device, int i) throws Exception {
        // Chair 5 is sent an empty price, and every other chair costs 100 × (i + 1), so Chair 2
        // costs 300; only Chair 3 is urgent.
        String ad = String.format("{title:'Chair %d',price:'%s',urgent:%b}", i, i == 5 ? "" : 100 * (i + 1), i == 3);
        // The server's reply gives the new ad's id, which the photo upload needs.
        String adid = call("PUT", "ads/102", device, ad).getString("adid");
        if (i == 7)
            call("POST", "media/" + adid, device, "photo bytes");
    }

    private static List<String> chairs(String ids) {
        // "11 10" becomes "Chair 11,Chair 10", which is split into the list of titles.
        return Arrays.asList(("Chair " + ids.replace(" ", ",Chair ")).split(","));
    }

    /** Another device's request to the server. */
    private JSONObject call(String method, String path, String device, String body) throws Exception {
        // Goes straight over HttpURLConnection, outside the app's updater, as another device
        // would.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("deviceid", device);
        // Every call writes a body, an empty one included, so output is always enabled.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // Reads the whole reply and returns its "response" object; a reply that is not JSON throws
        // JSONException.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("response");
    }
}
