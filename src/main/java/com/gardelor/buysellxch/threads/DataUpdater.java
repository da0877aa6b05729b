/*
 * Callers queue requests through the add methods. The one daemon worker started by the constructor
 * takes each Request, checks the DB's download record unless the request is forced, downloads it
 * with HttpURLConnection and passes the body to parseAndStore, which picks a parser by tag. The
 * listener list is shared between caller threads and the worker, so it has its own lock and is
 * copied before callbacks. AsyncMediaUploader reuses setDeviceHeader and readStream.
 */
package com.gardelor.buysellxch.threads;

import android.content.Context;
import android.util.Log;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.helpers.AdHelper;
import com.gardelor.buysellxch.helpers.BrandHelper;
import com.gardelor.buysellxch.helpers.CategoryHelper;
import com.gardelor.buysellxch.helpers.DeviceHelper;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.Brand;
import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.models.PresetFeature;
import com.gardelor.buysellxch.models.UserFBLinkObj;
import com.gardelor.buysellxch.models.UserLoginObj;
import com.gardelor.buysellxch.models.UserRegisterObj;
import com.gardelor.buysellxch.server.DB;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the app's server requests one at a time on a worker thread, in the order they were queued.
 * Each reply is parsed by its tag, stored in the DB and handed to every attached listener, on the
 * worker thread. Every request carries the stored device id in the "deviceid" header.
 */
public class DataUpdater {

    /**
     * Immutable, so a request queued on one thread can be read on the worker without locking.
     */
    private static class Request {
        final String url;
        final int tag;
        final String method;
        /**
         * When false, any earlier download recorded for the same tag and URL answers the request
         * without network access.
         */
        final boolean force;
        /**
         * The JSON body as text, or null for requests that send no body.
         */
        final String json;

        Request(String url, int tag, String method, boolean force, String json) {
            this.url = url;
            this.tag = tag;
            this.method = method;
            this.force = force;
            this.json = json;
        }
    }

    private final Context ctx;
    private final String serverUrl;
    private final ArrayList<NetworkOperationListener> listeners = new ArrayList<NetworkOperationListener>();
    /**
     * Unbounded, so add never blocks a caller; requests wait here until the worker gets to them.
     */
    private final LinkedBlockingQueue<Request> queue = new LinkedBlockingQueue<Request>();

    public DataUpdater(Context ctx) {
        this.ctx = ctx;
        serverUrl = ctx.getString(R.string.server_url);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks while the queue is empty, so the worker sleeps between
                        // requests instead of polling.
                        process(queue.take());
                    } catch (InterruptedException e) {
                        // Interrupting the worker ends it for good; requests queued after that are
                        // never run.
                        return;
                    } catch (RuntimeException e) {
                        // A failing request is only logged and the loop goes on, so one bad reply
                        // does not stop the requests queued after it.
                        Log.e("SVS", "request failed", e);
                    }
                }
            }
        }, "DataUpdater");
        // As a daemon, the worker never keeps the process alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A listener attached more than once is held once.
     */
    public void attachListener(NetworkOperationListener listener) {
        synchronized (listeners) {
            // Relies on the listener's equals to spot duplicates, so a listener gets each result
            // once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * A screen that goes away stops hearing the results.
     */
    public void detachListener(NetworkOperationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Registers the device, then fetches categories, brands, on-menu and latest ads.
     */
    public void syncDataNow() {
        // These run one at a time in this order, so the device request has finished, successfully
        // or not, before the category request starts. The tags match the cases in parseAndStore.
        addDownloadUrl("device/", 1, "POST", true);
        addDownloadUrl("categories/", 2, "GET", true);
        addDownloadUrl("brands/", 6, "GET", true);
        addDownloadUrl("ads/menu", 3, "GET", true);
        addDownloadUrl("ads/latest", 4, "GET", true);
    }

    /**
     * @param force false answers onCacheValid without a request when this url was downloaded before
     */
    public void addDownloadUrl(String path, int tag, String method, boolean force) {
        // Requests queued this way send no body.
        queue.add(new Request(serverUrl + path, tag, method, force, null));
    }

    public void addDownloadUrlWithJson(String path, int tag, String method, JSONObject json) {
        // The body is turned to text now, so changing the JSONObject afterwards does not change
        // what is sent. These requests always skip the cache check.
        queue.add(new Request(serverUrl + path, tag, method, true, json.toString()));
    }

    public void addDownloadUrlWithMap(String path, int tag, String method, ArrayList<BasicNameValuePair> params) {
        // Example: path "ads/search" with (q, "red car") and (page, "2") becomes
        // ads/search?q=red+car&page=2, because URLEncoder writes spaces as '+'. With an empty list
        // the URL gets no '?'.
        StringBuilder url = new StringBuilder(serverUrl + path);
        for (int i = 0; i < params.size(); i++) {
            url.append(i == 0 ? "?" : "&").append(encode(params.get(i).getName())).append("=")
                    .append(encode(params.get(i).getValue()));
        }
        queue.add(new Request(url.toString(), tag, method, true, null));
    }

    private static String encode(String s) {
        try {
            // UTF-8 is always supported, so in practice the fallback of returning the raw text is
            // never taken.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private void process(Request r) {
        DB db = DB.getInstance(ctx);
        // Only the presence of a record counts, not its age, so without force a URL downloaded
        // once is never fetched again.
        if (!r.force && db.getLastDownloadedTimestamp(r.tag, r.url) != null) {
            Log.i("SVS", "Cache valid for " + r.url);
            // Listeners get 0 with no data and should read what they need from the DB.
            notifyListeners(0, null, r.tag);
            return;
        }
        // Runs on the worker thread, so it may block for the full connect and read timeouts.
        String json = download(r);
        if (json == null) {
            notifyListeners(-1, null, r.tag);
            return;
        }
        Object parsed;
        ((Application) ctx).setDBInProgress();
        // The finally clears the in-progress mark even when parsing throws. In that case the
        // download is not recorded, no listener is notified, and the exception reaches the worker
        // loop's log.
        try {
            parsed = parseAndStore(r.tag, json, db);
            // Recorded only after parsing and storing succeed, so a reply that fails to parse is
            // fetched again next time.
            db.setLastDownloadedTimestamp(r.tag, new Date(), r.url, json.length());
        } finally {
            ((Application) ctx).DBProgressComplete();
        }
        // Listeners are called after the DB work is marked complete, so they can read the stored
        // data at once. parsed may be null, for example when a user reply could not be read.
        notifyListeners(1, parsed, r.tag);
    }

    /**
     * @param result 1 loaded, 0 cache valid, -1 network failure
     */
    private void notifyListeners(int result, Object parsed, int tag) {
        ArrayList<NetworkOperationListener> copy;
        synchronized (listeners) {
            // Callbacks iterate over a copy taken under the lock, so a listener may attach or
            // detach from inside a callback without a ConcurrentModificationException, and the
            // lock is not held while listeners run.
            copy = new ArrayList<NetworkOperationListener>(listeners);
        }
        for (NetworkOperationListener l : copy) {
            // one failing listener (e.g. a fragment no longer attached) must not stop the others
            try {
                // Every callback runs on the worker thread, so a listener that touches views must
                // post to the UI thread itself.
                if (result > 0)
                    l.onDataLoadedSuccessfully(parsed, tag);
                else if (result == 0)
                    l.onCacheValid(tag);
                else
                    l.onNetworkFail(tag);
            } catch (RuntimeException e) {
                Log.e("SVS", "listener failed for tag " + tag, e);
            }
        }
    }

    /**
     * Returns the reply body, or null when the server can't be reached or answers an error status.
     */
    private String download(Request r) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(r.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The method is the one stored with the request.
            conn.setRequestMethod(r.method);
            setDeviceHeader(ctx, conn);
            // Only requests from addDownloadUrlWithJson carry a body. The others send none, even
            // when their method is POST.
            if (r.json != null) {
                byte[] body = r.json.getBytes("UTF-8");
                conn.setDoOutput(true);
                // The length is counted in UTF-8 bytes, not characters, so bodies with non-ASCII
                // text are sized correctly.
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            int status = conn.getResponseCode();
            Log.i("SVS", r.method + " " + r.url + " returned " + status);
            // Any 4xx or 5xx status counts as a network failure, and its body is thrown away.
            if (status >= 400)
                return null;
            return readStream(conn.getInputStream());
        } catch (IOException e) {
            Log.e("SVS", "unable to reach " + r.url + ": " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    static void setDeviceHeader(Context ctx, HttpURLConnection conn) {
        // The id is read on each request, so one stored mid-queue is sent with every request that
        // starts after it.
        String deviceid = ctx.getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE).getString("DEVICEID", null);
        // With no stored id the header is left out, as on the very first device request.
        if (deviceid != null)
            conn.setRequestProperty("deviceid", deviceid);
    }

    /**
     * Reads the stream to its end and closes it, so callers must not use it afterwards. The bytes
     * are decoded as UTF-8 only once all have arrived, so a character split across reads is never
     * broken.
     */
    static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private Object parseAndStore(int tag, String json, DB db) {
        // The tag alone picks the parser. Categories, ads, brands and presets are also saved to
        // the DB, while tags 1, 8, 9, 10, 11, 14 and 16 only return their parsed value.
        switch (tag) {
            case 1:
                return DeviceHelper.getDeviceId(ctx, json);
            case 2:
                ArrayList<CategoryItem> categories = CategoryHelper.parseCategoryJson(ctx, json);
                db.saveCategoryItems(categories);
                return categories;
            case 3:
            case 4:
            case 5:
            case 13:
                SortedSet<AdItem> ads = AdHelper.retrieveAdItems(ctx, json, tag);
                db.saveAdItems(ads);
                return ads;
            case 6:
                ArrayList<Brand> brands = BrandHelper.parseBrandJSON(ctx, json);
                db.saveBrandItems(brands);
                return brands;
            case 7:
                // The TreeSet orders presets by their order number, and any preset sharing an
                // order number with one already added is dropped before saving.
                TreeSet<PresetFeature> presets = new TreeSet<PresetFeature>(CategoryHelper.parsePresetJson(ctx, json));
                db.savePresetFeatures(presets);
                return presets;
            case 8:
                return AdHelper.parsePutAdvertResponse(ctx, json);
            case 9:
            case 10:
            case 14:
                return parseUserJson(tag, json);
            case 11:
                return AdHelper.parseTransactionJson(ctx, json);
            case 16:
                return AdHelper.parseUpdateAdvertResponse(ctx, json);
            default:
                // An unknown tag hands the listeners the raw reply text and stores nothing.
                return json;
        }
    }

    /**
     * The replies to register (9), login (10) and Facebook link (14) share one shape: code,
     * message, userid, displayname, and uuid (login) or facebookid (link). Null when unreadable.
     */
    private Object parseUserJson(int tag, String json) {
        try {
            JSONObject response = new JSONObject(json).getJSONObject("response");
            // The code is read as text and then parsed, so both "1" and 1 in the reply work. A
            // missing or non-numeric code lands in the catch and returns null.
            int code = Integer.parseInt(response.getString("code"));
            String message = response.optString("message", "");
            // -1 marks a reply without a user id. Missing text fields become empty strings.
            long userid = response.optLong("userid", -1);
            String displayname = response.optString("displayname", "");
            if (tag == 9) {
                UserRegisterObj obj = new UserRegisterObj();
                obj.setCode(code);
                obj.setMessage(message);
                obj.setUserid(userid);
                obj.setDisplay(displayname);
                return obj;
            } else if (tag == 10) {
                UserLoginObj obj = new UserLoginObj();
                obj.setCode(code);
                obj.setMessage(message);
                obj.setUserid(userid);
                obj.setDisplayname(displayname);
                obj.setDeviceuuid(response.optString("uuid", null));
                return obj;
            }
            // Tag 14 lands here; the userid read above is not used for this kind of reply.
            UserFBLinkObj obj = new UserFBLinkObj();
            obj.setCode(code);
            obj.setMessage(message);
            obj.setDisplayname(displayname);
            obj.setFacebookid(response.optLong("facebookid", -1));
            return obj;
        } catch (Exception ex) {
            Log.e("SVS", "unable to parse user reply " + json);
            return null;
        }
    }
}
