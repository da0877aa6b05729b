/*
 * Shared test plumbing: a single stub server, started lazily on the port from the app's server
 * URL, and helpers that keep idling the main looper while the app's worker threads answer. sync
 * and awaitQueued rely on the data updater running requests in order: a marker request with tag 99
 * is queued last, and its success means everything queued before it has run.
 */
package com.gardelor.buysellxch;

import com.gardelor.buysellxch.interfaces.NetworkOperationListener;

import java.net.URI;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * What the tests share: the replacement server, started once on the port of R.string.server_url,
 * and waiting for the app's worker threads and main looper to bring about a result.
 */
public final class ServerSupport {

    /**
     * Static so all tests of a class reuse one server; it is only read and written inside the
     * synchronized methods.
     */
    private static StubServer server;

    private ServerSupport() {
    }

    /**
     * The server, started on first use. A test class that uses it stops it in its @AfterClass, so
     * that the start-up sync of other classes' tests finds no server.
     */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
            // Only the port of the configured URL is used.
            server = new StubServer(URI.create(url).getPort());
            server.start();
        }
        return server;
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            // Cleared so the next call to server() starts a new server.
            server = null;
        }
    }

    /** Starts the server, syncs the app with it and waits for the sync's replies. */
    public static StubServer sync(Application app) throws Exception {
        StubServer s = server();
        app.getDataUpdater().syncDataNow();
        awaitQueued(app);
        return s;
    }

    /**
     * Waits until every request queued so far has run (requests run in order, and 99 is a marker
     * after them).
     */
    public static void awaitQueued(Application app) throws Exception {
        final boolean[] done = {false};
        app.getDataUpdater().attachListener(new NetworkOperationListener() {
            // The |= keeps done true once tag 99 has arrived, whatever other tags come after it.
            public void onDataLoadedSuccessfully(Object parsed, int tag) { done[0] |= tag == 99; }
            public void onNetworkFail(int tag) { }
            public void onCacheValid(int tag) { }
        });
        // A request the server answers successfully, so the marker reaches
        // onDataLoadedSuccessfully rather than onNetworkFail.
        app.getDataUpdater().addDownloadUrl("brands/", 99, "GET", true);
        waitFor(() -> done[0]);
    }

    /** Runs the main looper and background tasks until the condition holds, for up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle, with a 20 ms sleep between tries so worker
        // threads can run; a condition true on the third check returns after about 40 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 20 s");
    }

    /** Lets queued requests, tasks and posted runnables finish. */
    public static void settle() throws Exception {
        // A fixed 15 rounds of 30 ms, about 450 ms, with no condition, for steps that leave
        // nothing visible to wait for.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }
}
