/*
 * Drives the search, advert page, contacts and payment-mode screens against a server run in the
 * test process, checking both what they show and the intents they fire. launch first syncs the app
 * with the server through ServerSupport and then builds a Launcher, so the local DB holds the ads
 * read later by id. Tests then either change DB rows directly or navigate through the drawer and
 * fragment transactions. Activities the app starts are never run: their intents are read from the
 * shadow activity. A chooser started for a result is built by hand, and its result is fed back
 * with receiveResult. The action bar's title and subtitle are what tests wait on to know that a
 * screen has loaded.
 */
package com.gardelor.buysellxch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.gardelor.buysellxch.fragments.AdvertFragment;
import com.gardelor.buysellxch.fragments.AdvertListFragment;
import com.gardelor.buysellxch.fragments.PaymentModesFragment;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.models.MediaItem;
import com.gardelor.buysellxch.server.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Advanced search, ad page, contacts page, payment modes; the server in-process. */
@RunWith(RobolectricTestRunner.class)
public class AdvertJobsTest {

    /**
     * Cast to the project's Application so getDataUpdater and DB.getInstance can be given it.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private Launcher launcher;

    /**
     * Stops the server once every test in the class has run.
     */
    @AfterClass
    public static void stopServer() {
        ServerSupport.stopServer();
    }

    /** Syncs (after any start-up sync still queued: requests run in order) and launches the app. */
    private void launch() throws Exception {
        ServerSupport.sync(app);
        // Built only after the sync, so the home list reads the rows the sync stored.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    }

    /**
     * Does not idle the looper, so callers settle first when a transaction may still be pending.
     */
    private Fragment shown() {
        return launcher.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void waitForTitle(String title) throws Exception {
        // String.valueOf turns a missing title into "null", so the check never throws while the
        // screen is still loading.
        ServerSupport.waitFor(() -> title.equals(String.valueOf(launcher.getSupportActionBar().getTitle())));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Gives the next activity intent the click started, or null if it started none.
     */
    private static Intent click(Activity a, View root, int id) {
        root.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void pick(Activity chooser, String name) throws Exception {
        // Retries until the chooser's list holds a row with that title, then clicks it; the
        // click's return value ends the wait.
        ServerSupport.waitFor(() -> {
            ListView list = (ListView) chooser.findViewById(R.id.catListView);
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++)
                if (name.equals(((CategoryItem) list.getItemAtPosition(i)).getTitle()))
                    return list.performItemClick(null, i, i);
            return false;
        });
        // Lets the chooser move to its next level or finish before the next pick or result is
        // read.
        ServerSupport.settle();
    }

    @Test
    public void advancedSearchNeedsThreeLettersKeepsCategoryOnClearAndListsServerResults() throws Exception {
        launch();
        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        // Drawer row 5 opens the advanced search form.
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        ServerSupport.settle();
        View form = shown().getView();
        EditText criteria = (EditText) form.findViewById(R.id.edSearchText);
        // Two letters, below the three the search needs, so the button only sets an error.
        criteria.setText("ne");
        form.findViewById(R.id.btnSearch).performClick();
        ServerSupport.settle();
        assertEquals("Sorry, please type a more meaningful text", criteria.getError().toString());
        // The same form view is still shown, so no search was started.
        assertTrue(form == shown().getView());

        form.findViewById(R.id.btnCategory).performClick();
        // The category button starts the chooser for a result with request code 1001.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        // Robolectric does not start the chooser, so it is built here from the intent the launcher
        // sent.
        Activity chooser = Robolectric.buildActivity(FragmentLauncherActivity.class, started.intent).setup().get();
        pick(chooser, "Motor");
        pick(chooser, "Cars");
        // Hands the chooser's code and intent back to the launcher, as if the chooser had
        // returned.
        shadowOf(launcher).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        CheckBox urgent = (CheckBox) form.findViewById(R.id.checkUrgent);
        urgent.setChecked(true);
        ((EditText) form.findViewById(R.id.edLocation)).setText("Curepipe");
        form.findViewById(R.id.btnSearchClear).performClick();
        // Both fields are joined, so the single check needs both of them to be empty.
        assertEquals("", criteria.getText().toString() + text(form, R.id.edLocation));
        assertFalse(urgent.isChecked());
        assertEquals("Motor > Cars > ", text(form, R.id.btnCategory)); // the chooser's pick, kept by clear

        // "new" is in a car's and a phone's description: only the car is in Motor > Cars
        criteria.setText("new");
        form.findViewById(R.id.btnSearch).performClick();
        ServerSupport.settle();
        assertTrue(shown() instanceof AdvertListFragment);
        ListView results = (ListView) shown().getView().findViewById(R.id.adListView);
        ServerSupport.waitFor(() -> "Search Results".equals(String.valueOf(launcher.getSupportActionBar().getSubtitle())));
        // Footer rows are not results, so they are subtracted from the count.
        assertEquals(1, results.getCount() - results.getFooterViewsCount());
        assertEquals("Toyota Corolla 2012", text(results.getAdapter().getView(0, null, results), R.id.adtitle));
    }

    @Test
    public void advertPageShowsStoredAdSlideshowAndFiresContactIntents() throws Exception {
        launch();
        DB db = DB.getInstance(app);
        // Advert 1 from the sync gets an SMS number and a single photo in the DB before the app
        // shows it.
        AdItem car = db.getAdItem("1");
        car.getContactInfo().setSms("57999999");
        MediaItem photo = new MediaItem();
        photo.setMediaType("image/jpeg");
        // A media URL on the test server's base URL; the slideshow passes this same URL to the
        // viewer intent.
        photo.setMediaUrl(app.getString(R.string.server_url) + "media/9");
        car.setMediaItems(new ArrayList<>(List.of(photo)));
        // saveAdItems takes a sorted set; the page opened below reads the saved row.
        db.saveAdItems(new TreeSet<>(List.of(car)));

        ListView home = (ListView) launcher.findViewById(R.id.mainlistview);
        // Waits until the home list has more than 8 rows before searching it for the advert.
        ServerSupport.waitFor(() -> home.getAdapter() != null && home.getCount() > 8);
        // Checks instanceof because some home rows are not AdItems; the row with id 1 is clicked.
        for (int i = 0; i < home.getCount(); i++)
            if (home.getItemAtPosition(i) instanceof AdItem && ((AdItem) home.getItemAtPosition(i)).getId() == 1)
                home.performItemClick(null, i, i);
        waitForTitle("Toyota Corolla 2012");
        View page = shown().getView();
        // The price is shown with two decimals, both in the subtitle and on the page.
        assertEquals("Rs 350000.00", launcher.getSupportActionBar().getSubtitle().toString());
        assertEquals("Rs 350000.00", text(page, R.id.txtAdPrice));
        assertTrue(text(page, R.id.txtAdDatePosted).startsWith("Published on 02 May 24 at 09:15 - "));
        TableLayout features = (TableLayout) page.findViewById(R.id.featuretablelayout);
        // Five feature rows, each a key view and a value view; row 0 pairs "Make" with its value.
        assertEquals(5, features.getChildCount());
        assertEquals("MakeToyota", text(features.getChildAt(0), R.id.adFeatureKey) + text(features.getChildAt(0), R.id.adFeatureValue));

        ((SliderLayout) page.findViewById(R.id.imageSlider)).getCurrentSlider().getView().performClick();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(photo.getMediaUrl(), view.getDataString());
        assertEquals("image/jpeg", view.getType());

        // The phone button's intent carries a tel: URI with the stored number.
        assertEquals("tel:2123456", click(launcher, page, R.id.btnCallPhone).getDataString());
        Intent call = click(launcher, page, R.id.btnCallMobile);
        // The mobile button uses ACTION_CALL rather than a dial intent.
        assertEquals(Intent.ACTION_CALL + " tel:57123456", call.getAction() + " " + call.getDataString());
        Intent sms = click(launcher, page, R.id.btnSendSMS);
        // SMS opens the messaging app by MIME type, with the number set above in the address
        // extra.
        assertEquals("vnd.android-dir/mms-sms 57999999", sms.getType() + " " + sms.getStringExtra("address"));
        // The e-mail button starts a chooser, and the mail intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent mail = click(launcher, page, R.id.btnSendEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ravi@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Ref: Advert no.: AD1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Tapping the location opens a maps search URL built from the place name.
        assertEquals("http://maps.google.mu/maps?q=Port Louis", click(launcher, page, R.id.txtLocation).getDataString());
    }

    @Test
    public void missingAdIsDownloadedAndItsContactsPageListsEveryRow() throws Exception {
        launch();
        // Deleting advert 4 locally means opening it has to download it.
        DB.getInstance(app).deleteAdItem(4);
        // Opens the page directly with a transaction rather than through a list.
        launcher.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AdvertFragment.newInstance("4")).addToBackStack(null).commit();
        waitForTitle("Three bedroom house with garden");
        // The download has stored the advert in the DB again.
        assertEquals("Flic en Flac", DB.getInstance(app).getAdItem("4").getLocation());

        shown().getView().findViewById(R.id.btnShowContacts).performClick();
        waitForTitle("Contact information");
        LinearLayout rows = (LinearLayout) shown().getView().findViewById(R.id.contactContainer);
        Map<String, String> contacts = new HashMap<>();
        // Each contact row holds a key view and a value view found by their tags; the map keys
        // them by label.
        for (int i = 0; i < rows.getChildCount(); i++)
            contacts.put(((TextView) rows.getChildAt(i).findViewWithTag("tagContactKey")).getText().toString(),
                    ((TextView) rows.getChildAt(i).findViewWithTag("tagContactVal")).getText().toString());
        // Six rows, including ones with empty values.
        assertEquals(6, contacts.size());
        // Mobile is empty, which is why the joined string ends in a space.
        assertEquals("4561234 homes@example.com http://homes.example.com ",
                contacts.get("Phone") + " " + contacts.get("Email") + " " + contacts.get("Web") + " " + contacts.get("Mobile"));

        // the page is left for one whose download fails: only the page shown hears of it
        launcher.clearFragmentStack(AdvertFragment.newInstance("999"));
        // The page shows this title once its download has failed.
        waitForTitle("Something is wrong!");
        // The toast is read only after queued requests and pending main-thread work are done, so
        // it is the latest one.
        ServerSupport.awaitQueued(app);
        ServerSupport.settle();
        // The failure toast promises another attempt after 5 seconds.
        assertEquals("Network failure...We'll attempt once again in 5 seconds", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentModesShowTheAdReferenceAndSmsOpensTheMessenger() throws Exception {
        // FragmentLauncherActivity hosts PaymentModesFragment directly, with advert id 42 in its
        // arguments.
        Intent intent = new Intent(app, FragmentLauncherActivity.class).putExtra("classname", PaymentModesFragment.class);
        Bundle args = new Bundle();
        args.putLong("adid", 42);
        Activity activity = Robolectric.buildActivity(FragmentLauncherActivity.class, intent.putExtra("arguments", args)).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        // Waits until the list has its adapter before laying it out.
        ServerSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        // tap the groups from the last up, so each one's flat position stays its group position
        for (int group = 3; group >= 0; group--) {
            // Each pass measures and lays out the list at 480 × 2000 so its child views exist
            // before the click.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            // Clicking flat position group − 1 expands that group; working upward means expanded
            // children always appear below the positions still to be clicked. Passes 3, 2 and 1
            // click positions 2, 1 and 0, and pass 0 only lays out.
            if (group > 0)
                list.performItemClick(list.getChildAt(group - 1), group - 1, group - 1);
        }
        // Children 0, 2 and 4 are group rows, each followed by its expanded child.
        assertEquals(6, list.getChildCount());
        assertEquals("Bank Transfer - Coming Soon|Pay by SMS - Coming Soon|Paypal", text(list.getChildAt(0), R.id.paymentmode)
                + "|" + text(list.getChildAt(2), R.id.paymentmode) + "|" + text(list.getChildAt(4), R.id.paymentmode));
        // The reference begins with AD and the advert id 42 from the arguments.
        assertEquals("Reference: AD42MRU-ATVD(very important to mention)", text(list, R.id.adReferenceId));
        assertEquals("Ref: AD42MRU-ATVD", text(list, R.id.adReferencePaypal));
        assertEquals("EMTEL: TEXT AD42MRU-ATVD to xxxx", text(list, R.id.txtEmtel));
        // The Orange line opens the messenger with the reference as the SMS body.
        Intent sms = click(activity, list, R.id.txtOrange);
        assertEquals("vnd.android-dir/mms-sms AD42MRU-ATVD", sms.getType() + " " + sms.getStringExtra("sms_body"));
    }
}
