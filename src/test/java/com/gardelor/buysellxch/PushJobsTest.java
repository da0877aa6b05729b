/*
 * Exercises the app's handling of push broadcasts: a display-only push shows a notification, a
 * sync push runs the data sync requests, and an ad push shows a notification whose intent opens
 * that ad. push replays the whole path by hand: the broadcast reaches the receiver, the service it
 * starts is built and its intent handled on the test thread, and the notification it posted is
 * read, then cancelled so the next push starts clean. The stub server is started in setUp so the
 * sync and the ad load have something to answer them.
 */
package com.gardelor.buysellxch;

import static com.gardelor.buysellxch.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.gardelor.buysellxch.fragments.AdvertFragment;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.receivers.GCMIntentService;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        ServerSupport.server();
        app = (Application) RuntimeEnvironment.getApplication();
        // The receiver requires GCM's permission of its senders.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @AfterClass
    public static void stopServer() {
        ServerSupport.stopServer();
    }

    /** GCM's broadcast, then the service the receiver starts; returns the notification shown. */
    private Notification push(String type, String content) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("content", content));
        // Idling the main looper delivers the broadcast to the receiver, which records a service
        // start.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the started service, so it is built here and its intent handled
        // directly.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID);
        // Cancelling all means a later push that posts nothing reads null instead of this
        // notification.
        nm.cancelAll();
        return n;
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void displayOnlyPushNotifiesAndSyncPushSyncs() throws Exception {
        assertEquals("Sale this weekend", text(push("notif_displayonly", "{display: 'Sale this weekend'}")));

        // A Vector, because listener callbacks arrive on the updater's worker threads while the
        // test thread reads the list.
        final List<Integer> heard = new Vector<Integer>();
        app.getDataUpdater().attachListener(new NetworkOperationListener() {
            public void onDataLoadedSuccessfully(Object parsed, int tag) { heard.add(tag); }
            // Failures are stored negated, so a single list can tell a tag's failure from its
            // success.
            public void onNetworkFail(int tag) { heard.add(-tag); }
            public void onCacheValid(int tag) { }
        });
        // Requests run in order: once this one fails, the start-up sync is over.
        app.getDataUpdater().addDownloadUrl("nothing", 99, "GET", true);
        waitFor(() -> heard.contains(-99));
        heard.clear();
        assertNull("a sync shows nothing", push("notif_sync", "{}"));
        // A sync push must run the requests tagged 1, 2, 6, 3 and 4; containsAll ignores the order
        // they finish in.
        waitFor(() -> heard.containsAll(Arrays.asList(1, 2, 6, 3, 4)));
    }

    @Test
    public void adPushNotificationOpensTheAd() throws Exception {
        Notification n = push("notif_aditem", "{adid: '2', display: 'New: Honda CBR 250'}");
        assertEquals("New: Honda CBR 250", text(n));
        // The intent saved in the notification starts a new Launcher, which must show the ad
        // fragment with the server's title of ad 2.
        Launcher l = Robolectric.buildActivity(Launcher.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> l.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdvertFragment
                && "Honda CBR 250 for sale".equals(((TextView) l.findViewById(R.id.txtAdTitle)).getText().toString()));

        // a non-numeric adid shows nothing, and the receiver's wake lock is still released
        assertNull(push("notif_aditem", "{adid: 'x', display: 'New: ?'}"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
