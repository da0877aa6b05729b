/*
 * Drives the app's Launcher under Robolectric against the in-process stub server through four
 * journeys: posting a free advert, posting a paid advert that waits for payment, polling payment
 * for an advert that already exists, and editing an advert of the device. setUp syncs the app with
 * the server before building a fresh Launcher, and the helpers click drawer and list rows, type
 * into fields and read texts from whatever fragment fills the Launcher's container. Each action
 * that starts a request or posts work is followed by settle or waitFor, so the main looper and the
 * updater's worker threads catch up before anything is asserted. The test's own requests go
 * straight to the server over HTTP through call, not through the app.
 */
package com.gardelor.buysellxch;

import static com.gardelor.buysellxch.ServerSupport.settle;
import static com.gardelor.buysellxch.ServerSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelor.buysellxch.fragments.PostAdvertFragment;
import com.gardelor.buysellxch.fragments.RegisterChoiceFragment;
import com.gardelor.buysellxch.fragments.TabPaymentFragment;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertResponseObject;
import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.models.TransactionObj;
import com.gardelor.buysellxch.server.DB;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Post an advert through the wizard, edit one of my adverts; the server in-process. */
@RunWith(RobolectricTestRunner.class)
public class PostAdvertJobsTest {

    /**
     * Kept so a test can change the server's state directly, as markPaid does in the paid-advert
     * test.
     */
    private StubServer server;
    private Application app;
    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        // The Launcher is built only after sync has waited for every queued reply, so its screens
        // start from a synced database.
        app = (Application) RuntimeEnvironment.getApplication();
        server = ServerSupport.sync(app);
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    }

    /**
     * Stopped once per class, not per test, so the server and what it stored outlive each test of
     * this class.
     */
    @AfterClass
    public static void stopServer() {
        ServerSupport.stopServer();
    }

    private String deviceId() {
        // Null until the sync has stored a device id; passed to call as null, it sends no deviceid
        // header.
        return app.getSharedPreferences("APP_GLOBAL", 0).getString("DEVICEID", null);
    }

    /** A request of the test's own (another device, or the server's side of things). */
    private JSONObject call(String method, String path, JSONObject body, String device) throws Exception {
        // The path is appended to the configured server URL exactly as given.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + path).openConnection();
        c.setRequestMethod(method);
        if (device != null)
            c.setRequestProperty("deviceid", device);
        if (body != null) {
            // setDoOutput has to come before getOutputStream, which throws otherwise; the body is
            // written before the response is read.
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        // Reading the input stream sends the request and throws an IOException on an HTTP error
        // status, so a failing request fails the test; only the body's response object is
        // returned.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("response");
    }

    private JSONObject register(String email, String device) throws Exception {
        // The phone number is the email's hash code, so each email gets its own number; the
        // password goes up already hashed, and the sign-in in the free-advert test types only
        // "secret1", which has to lead to this same stored value.
        return call("PUT", "user/", new JSONObject().put("emailaddr", email).put("phonenumber", email.hashCode())
                .put("pwd", Helper.md5("secret1YOUR_PASSWORD_SALT")).put("displayname", "Ann"), device);
    }

    private void click(AdapterView<?> list, int position) throws Exception {
        // The adapter's own row view is passed so item-click listeners get a real row; settle then
        // lets any fragment switch or request the click started finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private View view(int id) {
        return launcher.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        // Gives empty text while the view is not in the current layout, so waitFor conditions can
        // poll a screen that has not appeared yet without a NullPointerException.
        return view(id) == null ? "" : ((TextView) view(id)).getText().toString();
    }

    /** The first row of the ad list shown, once it is there. */
    private AdItem firstAd() {
        ListView list = (ListView) view(R.id.adListView);
        // Null while the list is missing or its first item is not an AdItem yet, which is what
        // waitFor(firstAd() != null) polls for.
        Object row = list == null ? null : list.getItemAtPosition(0);
        return row instanceof AdItem ? (AdItem) row : null;
    }

    private String menuPrice() {
        // Reads the options menu Robolectric recorded for the Launcher, where the wizard shows its
        // running total as the price item's title.
        Menu menu = shadowOf(launcher).getOptionsMenu();
        return menu.findItem(R.id.menu_ad_price).getTitle().toString();
    }

    /** Drawer "Post an advert", the chooser Sale > Mobile phones, then the wizard's first tab. */
    private void openWizard() throws Exception {
        ListView drawer = (ListView) view(R.id.left_drawer);
        // Row 4 of the drawer starts the category chooser for a result instead of switching the
        // container in place.
        click(drawer, 4);
        IntentForResult chooser = shadowOf(launcher).getNextStartedActivityForResult();
        // Robolectric only records the started intent, so the chooser activity is built here from
        // that intent.
        Activity cats = Robolectric.buildActivity(FragmentLauncherActivity.class, chooser.intent).setup().get();
        for (String title : new String[]{"Sale", "Mobile phones"}) {
            // The list is looked up again for each title because the first click changes what it
            // shows, and its adapter is waited for because categories fill in asynchronously.
            waitFor(() -> ((ListView) cats.findViewById(R.id.catListView)).getAdapter() != null);
            ListView list = (ListView) cats.findViewById(R.id.catListView);
            for (int i = 0; i < list.getCount(); i++)
                if (title.equals(((CategoryItem) list.getItemAtPosition(i)).getTitle()))
                    click(list, i);
        }
        // Choosing the end category finishes the chooser; its result is then handed to the
        // Launcher by hand, which puts the advert wizard in the container.
        assertTrue(cats.isFinishing());
        shadowOf(launcher).receiveResult(chooser.intent, shadowOf(cats).getResultCode(), shadowOf(cats).getResultIntent());
        settle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PostAdvertFragment);
    }

    @Test
    public void postFreeAdvertAfterSigningIn() throws Exception {
        register("ann@example.com", null);
        openWizard();
        openWizard(); // a second wizard from the drawer replaces the first
        // The wizard adds five action-bar tabs, and five rather than ten after two wizards shows
        // the first one's tabs were removed.
        assertEquals(5, launcher.getSupportActionBar().getTabCount());
        assertTrue(text(R.id.categoryText).contains("Mobile phones"));
        type(R.id.edTitle, "Nokia 3310");
        type(R.id.edEmail, "ann@example.com");
        view(R.id.btnNext).performClick();
        settle();
        // item specs: the server's presets of Mobile phones (tag 7)
        waitFor(() -> ((ViewGroup) view(R.id.presetfeaturecontainer)).getChildCount() == 4);
        View brand = ((ViewGroup) view(R.id.presetfeaturecontainer)).getChildAt(0);
        ((EditText) brand.findViewWithTag("tagFeatureValue")).setText("Nokia");
        view(R.id.btnAddFeature).performClick();
        view(R.id.btnNext).performClick();
        settle();
        // photos: pick a real image for the free first slot
        File png = File.createTempFile("photo", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Clicking slot 0 makes the Launcher start a content picker for a result.
        click((AdapterView<?>) view(R.id.gridPhotos), 0);
        IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker's answer is delivered by hand as a file URI pointing at the PNG.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle();
        // The first photo costs nothing, so one photo shows as Rs 0.00.
        assertEquals("1 photo - Rs 0.00", text(R.id.txtPhotoSummary));
        view(R.id.btnNext).performClick();
        settle();
        // promotion and days: a normal advert for the free week
        view(R.id.btnNext).performClick();
        settle();
        assertEquals("FREE", text(R.id.txtTotalCost));
        assertEquals("Rs 0.00", menuPrice());
        assertEquals("Publish Advert", text(R.id.btnPay));
        view(R.id.btnPay).performClick();
        // not signed in: the server answers 501 and the sign-in screen opens
        waitFor(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        IntentForResult signIn = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(RegisterChoiceFragment.class, signIn.intent.getSerializableExtra("classname"));
        // Built by hand from its intent, like the chooser.
        Activity login = Robolectric.buildActivity(FragmentLauncherActivity.class, signIn.intent).setup().get();
        login.findViewById(R.id.btnSignin).performClick();
        settle();
        ((EditText) login.findViewById(R.id.edIdentifier)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.edpassword)).setText("secret1");
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(login::isFinishing);
        // The login screen finishes with result 1001; handing that result to the Launcher lets
        // publishing go ahead, and the published message is waited for.
        assertEquals(1001, shadowOf(login).getResultCode());
        shadowOf(launcher).receiveResult(signIn.intent, 1001, shadowOf(login).getResultIntent());
        waitFor(() -> text(R.id.txtServerMessage).equals("Your advert has been published"));
        // stored as a local ad with its local photo; the photo uploaded (tag 12) is served
        long adid = DB.getInstance(app).getLocalAdItems(0, 20).get(0).getId();
        assertEquals("Nokia 3310", DB.getInstance(app).getLocalAd(String.valueOf(adid)).getTitle());
        // The local media row keeps the path of the picked file, not a copy.
        assertEquals(png.getPath(), DB.getInstance(app).retrieveLocalMediaItem(String.valueOf(adid)).get(0).getFilePath());
        // The photo is uploaded after the advert is published, so its arrival on the server is
        // waited for before its URL is read.
        waitFor(() -> ad(adid).getJSONArray("mediaitems").length() == 1);
        URL photo = new URL(ad(adid).getJSONArray("mediaitems").getJSONObject(0).getString("url"));
        // The served bytes must equal the PNG written above, byte for byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), photo.openStream().readAllBytes());
        // My adverts lists it
        click((ListView) view(R.id.left_drawer), 3);
        waitFor(() -> firstAd() != null);
        assertEquals("Nokia 3310", firstAd().getTitle());
    }

    private JSONObject ad(long adid) throws Exception {
        // Fetches the server's copy of one ad with no deviceid header and takes the first element
        // of its ads array.
        return call("GET", "ad/" + adid, null, null).getJSONArray("ads").getJSONObject(0);
    }

    @Test
    public void postPaidAdvertAwaitsPaymentUntilPaid() throws Exception {
        // Registering with this device's id signs the device in, so this test, unlike the free
        // one, never reaches the sign-in screen.
        register("bob@example.com", deviceId());
        openWizard();
        type(R.id.edTitle, "iPhone 6");
        // A mobile number is the contact here; three Next clicks go from the first tab to the
        // promotion tab.
        type(R.id.edMobile, "5550001");
        for (int tab = 0; tab < 3; tab++) {
            view(R.id.btnNext).performClick();
            settle();
        }
        // promotion: featured (Rs 10), 8 days (Rs 15), from a date picked in the dialog
        view(R.id.featuredRadio).performClick();
        type(R.id.noOfDays, ""); // an empty day field counts as the advert's 7 days
        // With the urgent box ticked and the day field empty the menu shows Rs 20.00; unticking it
        // again keeps urgent out of the final total.
        view(R.id.chkUrgent).performClick();
        settle();
        assertEquals("Rs 20.00", menuPrice());
        view(R.id.chkUrgent).performClick();
        type(R.id.noOfDays, "7");
        // Seven days plus one click on plus gives the 8 days priced at Rs 15.
        view(R.id.plusDay).performClick();
        // The start-date field opens its picker on a touch, not a click, so a down event is
        // dispatched to it.
        view(R.id.adStartDate).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        settle();
        // Robolectric's record of the latest dialog gives the picker, which is confirmed through
        // its positive button.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("15/01/2030", text(R.id.adStartDate));
        // The start day counts as the first of the 8 days, so a start on day 15 ends on day 22.
        assertEquals("Advert will end on 22/01/2030", text(R.id.endDate));
        // Rs 25.00 is the featured Rs 10 plus the 8 days' Rs 15.
        assertEquals("Rs 25.00", menuPrice());
        view(R.id.btnNext).performClick();
        settle();
        // The payment tab shows the total without decimals while the menu keeps two.
        assertEquals("Rs 25", text(R.id.txtTotalCost));
        assertEquals("Save & Pay", text(R.id.btnPay));
        view(R.id.btnPay).performClick();
        // Save & Pay stores the advert and shows the awaiting-payment screen; the server then
        // holds it with status 2.
        waitFor(() -> text(R.id.primarymsg).equals("Awaiting payment to be completed"));
        assertEquals("Rs 25.0", text(R.id.txtPaymentDue));
        long adid = DB.getInstance(app).getLocalAdItems(0, 20).get(0).getId();
        assertEquals(2, ad(adid).getInt("status"));
        // the billing service's word, then the next poll (tag 11) shows it paid
        server.markPaid(adid);
        // Moving the looper clock 10 s ahead runs the delayed poll without waiting for it in real
        // time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor(() -> text(R.id.txtServerMessage).startsWith("Payment has been well received."));
    }

    @Test
    public void advertThatExistsAwaitingPaymentIsPolledByItsId() throws Exception {
        register("dee@example.com", deviceId());
        // The advert is made on the server first, in category 103 with 25 to pay, as if this
        // device had posted it earlier.
        long adid = call("PUT", "ads/103", new JSONObject().put("title", "Nokia 6").put("paymentrequired", 25)
                .put("contactinfo", new JSONObject().put("email", "dee@example.com")), deviceId()).getLong("adid");
        openWizard();
        type(R.id.edTitle, "Nokia 6");
        type(R.id.edEmail, "dee@example.com");
        // Four Next clicks go from the first tab to the payment tab.
        for (int tab = 0; tab < 4; tab++) {
            view(R.id.btnNext).performClick();
            settle();
        }
        // the server's reply to publishing it again, from the updater's thread: it exists, awaiting payment
        TabPaymentFragment pay = null;
        // The payment tab lives among the wizard fragment's child fragments; if there were
        // several, the last match would be kept.
        for (Object f : launcher.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments())
            if (f instanceof TabPaymentFragment)
                pay = (TabPaymentFragment) f;
        final TabPaymentFragment tab = pay;
        // The reply is delivered with tag 8 from a thread other than the main one, as the updater
        // delivers it; status 2 with the existing adid makes the tab start polling that ad.
        fromWorker(() -> tab.onDataLoadedSuccessfully(new AdvertResponseObject(2, 500, "", adid, new ArrayList<>()), 8));
        settle();
        // Moving the clock 10 s ahead runs the poll whose reply carries the amount due.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor(() -> text(R.id.txtPaymentDue).equals("Rs 25.0"));
        // the billing service declines the payment: that is shown, and the check goes on
        TransactionObj declined = new TransactionObj();
        // A transaction status of 8 is what the tab must show as declined.
        declined.setStatus(8);
        fromWorker(() -> tab.onDataLoadedSuccessfully(declined, 11));
        waitFor(() -> text(R.id.txtServerMessage).equals("Payment has been declined. Please try again."));
    }

    private static void fromWorker(Runnable r) throws Exception {
        // A one-element array lets the lambda hand back whatever it caught.
        Throwable[] thrown = {null};
        Thread t = new Thread(() -> {
            try { r.run(); } catch (Throwable e) { thrown[0] = e; }
        });
        t.start();
        // join makes the call synchronous, so the callback has run completely before the test goes
        // on, and anything it threw is rethrown as an AssertionError on the test thread.
        t.join();
        if (thrown[0] != null)
            throw new AssertionError(thrown[0]);
    }

    @Test
    public void editMyAdvertUpdatesLocalCopyAndServer() throws Exception {
        register("cy@example.com", deviceId());
        // an advert of mine: made on the server by this device and kept locally
        long adid = call("PUT", "ads/103", new JSONObject().put("title", "Old phone")
                .put("contactinfo", new JSONObject().put("email", "cy@example.com")), deviceId()).getLong("adid");
        AdItem mine = new AdItem();
        mine.setId(adid);
        mine.setCategoryid(103);
        mine.setTitle("Old phone");
        // A fixed published date lets the test check that updating keeps it.
        mine.setDatePublished("2024-05-01 10:00:00");
        mine.getContactInfo().setEmail("cy@example.com");
        // saveLocalAdItems takes a sorted set, so the single ad is wrapped in a one-element
        // TreeSet.
        DB.getInstance(app).saveLocalAdItems(new TreeSet<AdItem>(Collections.singleton(mine)));
        openWizard(); // left unpublished: My adverts takes its place and its tabs
        click((ListView) view(R.id.left_drawer), 3);
        // Opening My adverts must remove the wizard's tabs and put the action bar back in standard
        // navigation.
        assertEquals(0, launcher.getSupportActionBar().getTabCount());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, launcher.getSupportActionBar().getNavigationMode());
        waitFor(() -> firstAd() != null);
        // Clicking the ad opens it in the wizard filled from its local copy.
        click((ListView) view(R.id.adListView), 0);
        waitFor(() -> text(R.id.edTitle).equals("Old phone"));
        type(R.id.edTitle, "Old phone, like new");
        for (int tab = 0; tab < 4; tab++) {
            view(R.id.btnNext).performClick();
            settle();
        }
        // For an ad that already exists the pay button offers an update, not publishing.
        assertEquals("Update Advert", text(R.id.btnPay));
        view(R.id.btnPay).performClick();
        waitFor(() -> text(R.id.txtServerMessage).equals("Your advert has been updated"));
        AdItem stored = DB.getInstance(app).getLocalAd(String.valueOf(adid));
        assertEquals("Old phone, like new", stored.getTitle());
        // The update leaves the locally stored published date unchanged.
        assertEquals("2024-05-01 10:00:00", stored.getDatePublished());
        // The server's copy carries the new title as well.
        assertEquals("Old phone, like new", ad(adid).getString("title"));
    }
}
