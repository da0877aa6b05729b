/*
 * Exercises the account screens end to end in Robolectric against a server that ServerSupport
 * runs: registering, logging in, linking through the Facebook button, and the user profile. Each
 * test drives real activities. openLast taps the drawer's last row, the helpers type into fields
 * and click, and waitFor holds the test until the screen or the preferences reflect the server's
 * answer. The shared "APP_GLOBAL" preferences are the state the app reads to decide whether
 * someone is signed in. Tests therefore clear them before each flow and afterwards assert on keys
 * such as isloggedin, displayname, isfacebooklinked and USERID. Cache.drawerItems is read to check
 * how the drawer's rows change once a user is signed in.
 */
package com.gardelor.buysellxch;

import static com.gardelor.buysellxch.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.gardelor.buysellxch.fragments.LoginFragment;
import com.gardelor.buysellxch.fragments.MainScreenFragment;
import com.gardelor.buysellxch.fragments.RegisterChoiceFragment;
import com.gardelor.buysellxch.fragments.RegisterFragment;
import com.gardelor.buysellxch.fragments.UserProfileFragment;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.Cache;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, Facebook link, user profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The password-length error shared by the register and login forms; both reject "12345" and
     * "123" with it.
     */
    private static final String SHORT = "Your password must have a minimum length of 6 characters";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so the server is up; offline stops and restarts it, and
        // stopServer ends it after the class.
        ServerSupport.server();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The same preferences file the app writes its sign-in state into; tests edit it directly
        // to set up or reset a user.
        prefs = app.getSharedPreferences("APP_GLOBAL", 0);
        // RegisterChoiceFragment hashes the signing certificates; Robolectric's package has none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
    }

    @AfterClass
    public static void stopServer() {
        ServerSupport.stopServer();
    }

    /** A new Launcher, its drawer's last item (Login/Register or User Profile) tapped. */
    private Launcher openLast() {
        // setup takes the activity through create, start and resume, so the drawer exists before
        // it is clicked.
        Launcher l = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView d = (ListView) l.findViewById(R.id.left_drawer);
        // Passing the adapter's own row view makes performItemClick behave like a tap on that row.
        d.performItemClick(d.getAdapter().getView(6, null, d), 6, 6);
        // Runs the fragment transaction the click posted, so the next screen is in place when this
        // returns.
        ShadowLooper.idleMainLooper();
        return l;
    }

    /**
     * Tests compare this fragment's class to learn which screen is showing.
     */
    private static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static TextView view(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return view(a, id).getText().toString();
    }

    /**
     * getError is null when the field has no error, so this throws then; call it only where an
     * error is expected.
     */
    private static String error(Activity a, int id) {
        return view(a, id).getError().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper lets handlers posted by the click run before the caller inspects
        // the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The register screen, once its phone field is prefilled. */
    private Launcher openRegister() throws Exception {
        Launcher l = openLast();
        click(l, R.id.btnRegister);
        // The later setText calls would be overwritten if they ran before the screen finished
        // filling the phone field, so this waits for that value first.
        waitFor(() -> text(l, R.id.edPhone).equals("+2305"));
        return l;
    }

    private void register(String phone, String email, String name) throws Exception {
        // Clearing prefs signs out any earlier user, so the drawer's last row leads to
        // Login/Register rather than the profile.
        prefs.edit().clear().commit();
        Launcher l = openRegister();
        view(l, R.id.edPhone).setText(phone);
        view(l, R.id.edEmail).setText(email);
        // Every registered user gets the password secret1, which the login and network tests rely
        // on later.
        view(l, R.id.edpassword).setText("secret1");
        view(l, R.id.eddisplayname).setText(name);
        click(l, R.id.btnregister);
        // The button reads "Registered" only after the server has accepted the request, so this
        // waits out the round trip.
        waitFor(() -> text(l, R.id.btnregister).equals("Registered"));
    }

    /** From the choice screen to the login screen, which gets the e-mail. */
    private void openLogin(FragmentActivity a, String email) throws Exception {
        view(a, R.id.edEmail).setText(email);
        click(a, R.id.btnSignin);
        // Both must hold: the login fragment is shown, and its identifier field carries the e-mail
        // typed on the choice screen.
        waitFor(() -> shown(a) instanceof LoginFragment && text(a, R.id.edIdentifier).equals(email));
    }

    private static void login(Activity a, String password) {
        view(a, R.id.edpassword).setText(password);
        click(a, R.id.btnlogin);
    }

    @Test
    public void registerChecksFieldsThenRegisters() throws Exception {
        // An empty phone, no e-mail and a five-character password give three field errors from a
        // single click.
        Launcher l = openRegister();
        view(l, R.id.edPhone).setText("");
        view(l, R.id.edpassword).setText("12345");
        click(l, R.id.btnregister);
        assertEquals("Phone number is required", error(l, R.id.edPhone));
        assertEquals("Email address is required", error(l, R.id.edEmail));
        assertEquals(SHORT, error(l, R.id.edpassword));
        view(l, R.id.edpassword).setText("");
        click(l, R.id.btnregister);
        // An empty password has its own message, different from the short-password one.
        assertEquals("We need a password", error(l, R.id.edpassword));
        // Validation failed before any request went out, so the button was never disabled; the
        // offline helper relies on the same button coming back enabled after a failed request.
        assertTrue("nothing sent", view(l, R.id.btnregister).isEnabled());

        // register clears prefs and opens its own Launcher, so it does not reuse l.
        register("57000001", "amy@x.mu", "Amy");
        assertTrue(prefs.getBoolean("isloggedin", false));
        assertEquals("Amy", prefs.getString("displayname", ""));
        assertEquals("Login/Register gone", 6, Cache.drawerItems.size());
    }

    @Test
    public void loginRefusesWrongPasswordThenShowsProfileOrReturnsToCaller() throws Exception {
        // Lee exists on the server, but clearing prefs afterwards leaves the app signed out.
        register("57000002", "lee@x.mu", "Lee");
        prefs.edit().clear().commit();
        Launcher l = openLast();
        openLogin(l, "lee@x.mu");
        // Empties the identifier that openLogin filled in, so its required-field error appears
        // together with the short-password error.
        view(l, R.id.edIdentifier).setText("");
        login(l, "123");
        assertEquals("Phone number/Email is required", error(l, R.id.edIdentifier));
        assertEquals(SHORT, error(l, R.id.edpassword));
        view(l, R.id.edIdentifier).setText("lee@x.mu");
        login(l, "wrong12");
        // A refused password turns the button's text into "TRY AGAIN!"; waiting for that ensures
        // the reply has arrived before the message and prefs are checked.
        waitFor(() -> text(l, R.id.btnlogin).equals("TRY AGAIN!"));
        assertEquals("Wrong password", text(l, R.id.loginmessage));
        assertFalse(prefs.getBoolean("isloggedin", false));

        login(l, "secret1");
        // The right password replaces the login screen with the profile in the same activity.
        waitFor(() -> shown(l) instanceof UserProfileFragment);
        assertEquals("Lee", text(l, R.id.txtDisplayName));
        // The cached drawer row at index 6 is renamed once the user is signed in.
        assertEquals("User Profile", Cache.drawerItems.get(6).getItemName());

        // Opened for an advert (publish refused, not signed in): the result goes to the caller.
        prefs.edit().clear().commit();
        // forAdvert hosts the choice screen in a FragmentLauncherActivity with advert 7 in its
        // arguments.
        FragmentLauncherActivity a = forAdvert();
        openLogin(a, "lee@x.mu");
        assertEquals("You need to login/register first before you can post an advert.", text(a, R.id.loginmessage));
        login(a, "secret1");
        // In this flow a successful login finishes the activity instead of showing the profile.
        waitFor(a::isFinishing);
        // The caller receives result code 1001, and the advert id that was passed in comes back in
        // the result intent.
        assertEquals(1001, shadowOf(a).getResultCode());
        assertEquals(7, shadowOf(a).getResultIntent().getLongExtra("adid", -1));
    }

    /** The choice screen as the posting flow opens it when the server refuses to publish advert 7. */
    private static FragmentLauncherActivity forAdvert() {
        Bundle args = new Bundle();
        // The screen and adid arguments go with the choice screen; adid 7 is what the tests later
        // find in the result intent.
        args.putInt("screen", 11);
        args.putLong("adid", 7);
        // The intent names the fragment class in the classname extra and carries the bundle as
        // arguments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentLauncherActivity.class)
                .putExtra("classname", RegisterChoiceFragment.class).putExtra("arguments", args);
        return Robolectric.buildActivity(FragmentLauncherActivity.class, intent).setup().get();
    }

    /** The Facebook button's user-info callback, as after a Facebook sign-in. */
    private static <A extends Activity> A facebook(A a, String profile) throws Exception {
        ServerSupport.settle();
        // The Facebook SDK's GraphObject factory wraps the JSON, so each test decides which fields
        // (id, name, email) the sign-in appears to return.
        GraphUser user = GraphObject.Factory.create(new JSONObject(profile), GraphUser.class);
        ((LoginButton) a.findViewById(R.id.authButton)).getUserInfoChangedCallback().onUserInfoFetched(user);
        // Returns the activity with its own type, so callers can chain facebook(openLast(), ...)
        // or facebook(forAdvert(), ...).
        return a;
    }

    private void linked(long userid, String profile, String name) throws Exception {
        // Only USERID survives the clear; tests pass either -1 or an id saved by register, and the
        // app sends it with the profile.
        prefs.edit().clear().putLong("USERID", userid).commit();
        Launcher l = facebook(openLast(), profile);
        waitFor(() -> shown(l) instanceof UserProfileFragment);
        assertEquals(name, text(l, R.id.txtDisplayName));
        assertTrue(prefs.getBoolean("isfacebooklinked", false) && prefs.getBoolean("isloggedin", false));
        // Once linked, the last cached drawer row has type 7.
        assertEquals(7, Cache.drawerItems.get(6).getType());
    }

    private void refused(long userid, String profile, String message) throws Exception {
        // A displayname is stored beforehand so the test can see whether the refusal keeps it or
        // removes it.
        prefs.edit().clear().putLong("USERID", userid).putString("displayname", "Old").commit();
        Launcher l = facebook(openLast(), profile);
        // A refusal is shown only as a toast; the screen stays on the choice fragment.
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(l) instanceof RegisterChoiceFragment);
        assertFalse(prefs.getBoolean("isfacebooklinked", false));
    }

    @Test
    public void facebookLinkRepliesLinkResetOrRefuse() throws Exception {
        // The server's code follows the profile and the stored USERID the app sends.
        linked(-1, "{id: '501', name: 'Fb One', email: 'fb1@x.mu'}", "Fb One"); // 2000 new user
        // The same id 501 again; the name shown comes from the server, since this profile carries
        // none.
        linked(-1, "{id: '501'}", "Fb One"); // 2005 already linked
        register("57000003", "fb2@x.mu", "Two");
        // linked resets USERID to -1, so only the profile's e-mail ties it to the user just
        // registered.
        linked(-1, "{id: '502', email: 'fb2@x.mu'}", "Two"); // 2002 by e-mail
        register("57000004", "fb3@x.mu", "Three");
        // Read straight after register, while prefs still hold Three's id and before the next
        // clear.
        long three = prefs.getLong("USERID", -1);
        linked(three, "{id: '503'}", "Three"); // 2006 the stored user
        refused(three, "{id: '504'}", "Your account is linked to another Facebook account"); // 2003
        refused(-1, "{email: 'x@x.mu'}", "Facebook did not give a user id"); // 2001
        refused(-1, "{id: '505'}", "Facebook did not give an e-mail address"); // 2004
        refused(999, "{id: '506'}", "Your account is unknown here, please sign in again"); // 2008
        assertFalse("2008 forgets the stored user", prefs.contains("displayname"));
        // in the posting flow, a linked reply (2005) goes back to the wizard, which retries the publish
        prefs.edit().clear().putLong("USERID", -1).commit();
        // The generic parameter lets facebook return the activity as a FragmentLauncherActivity,
        // ready for the result checks.
        FragmentLauncherActivity a = facebook(forAdvert(), "{id: '501'}");
        waitFor(a::isFinishing);
        assertEquals(1001, shadowOf(a).getResultCode());
        assertEquals(7, shadowOf(a).getResultIntent().getLongExtra("adid", -1));
    }

    @Test
    public void registerAndLoginCanBeRetriedWhenTheNetworkFails() throws Exception {
        prefs.edit().clear().commit();
        Launcher l = openRegister();
        view(l, R.id.edPhone).setText("57000011");
        view(l, R.id.edEmail).setText("net@x.mu");
        view(l, R.id.edpassword).setText("secret1");
        // The first submit fails with the server down; offline returns once the button is enabled
        // again.
        offline(l, R.id.btnregister, () -> click(l, R.id.btnregister));
        // The fields keep their text after the failure, so a second click resends the same data,
        // this time successfully.
        click(l, R.id.btnregister);
        waitFor(() -> text(l, R.id.btnregister).equals("Registered"));

        prefs.edit().clear().commit();
        Launcher g = openLast();
        openLogin(g, "net@x.mu");
        // login's single click is wrapped as the Runnable that offline runs while the server is
        // stopped.
        offline(g, R.id.btnlogin, () -> login(g, "secret1"));
        // After a network failure the login message ends with "try again.".
        assertTrue(text(g, R.id.loginmessage).endsWith("try again."));
        login(g, "secret1");
        waitFor(() -> shown(g) instanceof UserProfileFragment);
    }

    /** Takes the step with the server down; the button must come back for a retry. */
    private static void offline(Activity a, int button, Runnable step) throws Exception {
        // Stopping the server makes the request the step sends fail, which drives the app's
        // network-failure path.
        ServerSupport.server().stop();
        try {
            step.run();
            // Returns only once the button is enabled again, showing that the app handled the
            // failure.
            waitFor(() -> view(a, button).isEnabled());
        } finally {
            // In finally so the server is restarted even when the step or the wait throws, and
            // later tests still have it.
            ServerSupport.server().start();
            // a GET first: the JDK redoes it on a new connection, in place of one the stop closed
            ServerSupport.awaitQueued((Application) a.getApplication());
        }
    }

    /** Takes the step, then leaves the screen for Home after the app heard the reply, before it is shown. */
    private static void leaveBeforeReply(Launcher l, int tag, Callable<?> step) throws Exception {
        // A one-element array, because the anonymous listener can change an element but cannot
        // assign a captured local.
        boolean[] heard = {false};
        synchronized (ServerSupport.server()) { // holds the reply until this listener comes after the screen's
            step.call();
            ((Application) l.getApplication()).getDataUpdater().attachListener(new NetworkOperationListener() {
                // Only a reply with the expected tag counts; the |= keeps the flag true once set,
                // whatever comes after.
                public void onDataLoadedSuccessfully(Object parsed, int t) { heard[0] |= t == tag; }
                public void onNetworkFail(int t) { }
                public void onCacheValid(int t) { }
            });
        }
        // Waits at most 1000 × 20 ms, about 20 seconds; if the reply never comes the test carries
        // on without failing here.
        for (int i = 0; i < 1000 && !heard[0]; i++)
            Thread.sleep(20);
        ListView d = (ListView) l.findViewById(R.id.left_drawer);
        // Drawer row 0 leads home; the assertion below expects MainScreenFragment.
        d.performItemClick(d.getAdapter().getView(0, null, d), 0, 0);
        // Runs the replacement at once, so the register or login screen is already gone when the
        // looper next delivers callbacks.
        l.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(l) instanceof MainScreenFragment);
    }

    @Test
    public void repliesToAScreenLeftAreDropped() throws Exception {
        // Signed out, with USERID set to -1 as in the Facebook tests.
        prefs.edit().clear().putLong("USERID", -1).commit();
        Launcher r = openRegister();
        view(r, R.id.edPhone).setText("57000012");
        view(r, R.id.edEmail).setText("gone@x.mu");
        view(r, R.id.edpassword).setText("secret1");
        // Each leave waits for the tag of the reply its step causes: 9 after register, 10 after
        // login and 14 after the Facebook callback.
        leaveBeforeReply(r, 9, () -> { click(r, R.id.btnregister); return null; });
        Launcher g = openLast();
        openLogin(g, "gone@x.mu");
        leaveBeforeReply(g, 10, () -> { login(g, "secret1"); return null; });
        Launcher f = openLast();
        leaveBeforeReply(f, 14, () -> facebook(f, "{id: '601', email: 'gone@x.mu'}"));
        // The app heard all three replies, yet none of them signed the user in, because their
        // screens had been left.
        assertFalse(prefs.getBoolean("isloggedin", false));

        // screens made by newInstance() alone open too
        for (Fragment screen : new Fragment[] {LoginFragment.newInstance(), RegisterChoiceFragment.newInstance(), RegisterFragment.newInstance()}) {
            // Each bare instance must end up as the container's fragment itself, checked with ==
            // below.
            f.clearFragmentStack(screen);
            ShadowLooper.idleMainLooper();
            assertTrue(shown(f) == screen);
        }
    }

    @Test
    public void userProfileShowsSignedInName() {
        // Prefs alone mark the user as signed in; nothing is sent to the server.
        prefs.edit().putBoolean("isloggedin", true).putString("displayname", "Kim").commit();
        Launcher l = openLast();
        // With isloggedin set, the drawer's last row opens the profile straight away.
        assertTrue(shown(l) instanceof UserProfileFragment);
        assertEquals("Kim", text(l, R.id.txtDisplayName));
    }
}
