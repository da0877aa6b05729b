package com.gardelor.buysellxch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.interfaces.IMediaUpload;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.models.AdvertResponseObject;
import com.gardelor.buysellxch.models.Brand;
import com.gardelor.buysellxch.models.PresetFeature;
import com.gardelor.buysellxch.models.TransactionObj;
import com.gardelor.buysellxch.models.UserLoginObj;
import com.gardelor.buysellxch.models.UserRegisterObj;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncMediaUploader;
import com.gardelor.buysellxch.threads.DataUpdater;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The DataUpdater, the media uploader and the replacement server, in-process on the app's server_url. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdaterTest {

    private static StubServer server;
    private Application app;
    private DataUpdater updater;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new StubServer(URI.create(app.getString(R.string.server_url)).getPort());
            server.start();
        }
        updater = app.getDataUpdater();
        updater.attachListener(new NetworkOperationListener() {
            public void onDataLoadedSuccessfully(Object parsed, int tag) { events.add(new Object[]{"ok", tag, parsed}); }
            public void onNetworkFail(int tag) { events.add(new Object[]{"fail", tag, null}); }
            public void onCacheValid(int tag) { events.add(new Object[]{"cache", tag, null}); }
        });
        // let the Application's own start-up sync go through first
        updater.addDownloadUrl("brands/", 99, "GET", true);
        await(99);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    private Object[] await(int tag) throws InterruptedException {
        for (Object[] e; (e = events.poll(20, TimeUnit.SECONDS)) != null; )
            if ((Integer) e[1] == tag)
                return e;
        throw new AssertionError("no result for tag " + tag);
    }

    private Object send(int tag, String path, String method, JSONObject json) throws Exception {
        updater.addDownloadUrlWithJson(path, tag, method, json);
        Object[] e = await(tag);
        assertEquals("ok", e[0]);
        return e[2];
    }

    private String deviceId() {
        return app.getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE).getString("DEVICEID", null);
    }

    private UserRegisterObj register(String id) throws Exception {
        return (UserRegisterObj) send(9, "user/", "PUT", new JSONObject().put("emailaddr", id + "@example.com")
                .put("pwd", Helper.md5("secret1YOUR_PASSWORD_SALT")).put("fname", "Ann").put("lname", "Lee")
                .put("displayname", "Ann").put("phonenumber", id));
    }

    private UserLoginObj login(String who, String password) throws Exception {
        return (UserLoginObj) send(10, "user/", "POST", new JSONObject().put("phonenumber", who)
                .put("pwd", Helper.md5(password + "YOUR_PASSWORD_SALT")));
    }

    /** Registers this device, then a new user, and logs in as the LoginFragment does. */
    private void signIn() throws Exception {
        updater.addDownloadUrl("device/", 1, "POST", true);
        await(1);
        String id = "u" + System.nanoTime();
        register(id);
        UserLoginObj user = login(id, "secret1");
        app.getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE).edit().putString("DEVICEID", user.getDeviceuuid()).commit();
    }

    private AdvertResponseObject putAdvert(double price) throws Exception {
        return (AdvertResponseObject) send(8, "ads/201", "PUT", new JSONObject().put("title", "Red bicycle")
                .put("description", "Hardly used").put("location", "Moka").put("price", "1500").put("numDays", 7)
                .put("urgent", false).put("featured", "0").put("visbleonmenu", "0").put("paymentrequired", price)
                .put("features", new org.json.JSONArray().put(new JSONObject().put("featurekey", "Make")
                        .put("featureval", "BMX").put("featureorder", "1")))
                .put("contactinfo", new JSONObject().put("phone", "2123456")));
    }

    @Test
    public void syncFillsDbAndStoresDeviceId() throws Exception {
        updater.syncDataNow();
        assertEquals("ok", await(1)[0]);
        assertNotNull(deviceId());
        assertEquals("ok", await(2)[0]);
        assertEquals(4, ((ArrayList<Brand>) await(6)[2]).size());
        assertEquals("ok", await(3)[0]);
        assertEquals("ok", await(4)[0]);
        DB db = DB.getInstance(app);
        assertEquals(6, db.getCategoryItems("-1").size());
        assertEquals("Cars", db.getCategoryName(201));
        assertEquals(2, db.getCategoryItems("2").size());
        assertNotNull(db.getLastDownloadedTimestamp(6, app.getString(R.string.server_url) + "brands/"));
        ArrayList<AdItem> menu = db.getFeaturedMenuAds(0, 20);
        assertTrue(menu.size() >= 4);
        for (AdItem ad : menu)
            assertTrue(ad.isVisibleOnMenu());
        AdItem car = db.getAdItem("1");
        assertEquals("Toyota Corolla 2012", car.getTitle());
        assertEquals(5, car.getFeatures().size());
        assertEquals("57123456", car.getContactInfo().getMobile());
        assertEquals("Vacoas", db.getAdItem("8").getLocation());
    }

    @Test
    public void presetsAreCachedUnlessForced() throws Exception {
        updater.addDownloadUrl("presetfeatures/201", 7, "GET", true);
        Object[] first = await(7);
        assertEquals("ok", first[0]);
        assertEquals("Make", ((TreeSet<PresetFeature>) first[2]).first().getFeaturekey());
        assertEquals(5, DB.getInstance(app).getPresetFeatures("201").size());
        updater.addDownloadUrl("presetfeatures/201", 7, "GET", false);
        assertEquals("cache", await(7)[0]);
        updater.addDownloadUrl("presetfeatures/201", 7, "GET", true);
        assertEquals("ok", await(7)[0]);
    }

    @Test
    public void unreachableServerFails() throws Exception {
        server.stop();
        try {
            updater.addDownloadUrl("categories/", 2, "GET", true);
            assertEquals("fail", await(2)[0]);
        } finally {
            server.start();
        }
    }

    @Test
    public void registerThenLogin() throws Exception {
        String id = "u" + System.nanoTime();
        UserRegisterObj reg = register(id);
        assertEquals(1000, reg.getCode());
        assertEquals("Ann", reg.getDisplay());
        assertEquals(1001, register(id).getCode());
        UserLoginObj user = login(id + "@example.com", "secret1");
        assertEquals(1005, user.getCode());
        assertEquals(reg.getUserid(), user.getUserid());
        assertNotNull(user.getDeviceuuid());
        assertEquals(1004, login(id, "secret2").getCode());
    }

    @Test
    public void postAdvertNeedsSignInAndAwaitsPaymentWhenPriced() throws Exception {
        updater.addDownloadUrl("device/", 1, "POST", true);
        await(1);
        assertEquals(501, putAdvert(0).getCode());
        signIn();
        AdvertResponseObject free = putAdvert(0);
        assertEquals(1000, free.getCode());
        assertEquals(0x10, free.getStatus());
        assertEquals("BMX", free.getFeatures().get(0).getValue());
        AdvertResponseObject paid = putAdvert(25);
        assertEquals(2, paid.getStatus());
        updater.addDownloadUrl("transaction/" + paid.getAdid(), 11, "GET", true);
        TransactionObj t = (TransactionObj) await(11)[2];
        assertEquals(2, t.getStatus());
        assertEquals(25, t.getAmountDue(), 0.001);
        server.markPaid(paid.getAdid());
        updater.addDownloadUrl("transaction/" + paid.getAdid(), 11, "GET", true);
        assertEquals(4 | 0x10, ((TransactionObj) await(11)[2]).getStatus());
    }

    @Test
    public void uploadedPhotoIsServedAtTheAdvertsMediaUrl() throws Exception {
        signIn();
        long adid = putAdvert(0).getAdid();
        File file = new File(app.getCacheDir(), "photo.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};
        Files.write(file.toPath(), bytes);
        AdvertPhoto photo = new AdvertPhoto();
        photo.setFilePath(file.getPath());
        final ArrayList<Long> uploaded = new ArrayList<>();
        final boolean[] done = {false};
        new AsyncMediaUploader(app, new IMediaUpload() {
            public void onMediaUploadComplete(int tag, long mediaid, long id, String json) { uploaded.add(mediaid); }
            public void onMediaUploadAllComplete(int tag, long id) { done[0] = true; }
        }, adid, 12).execute(photo, new AdvertPhoto());
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
        assertEquals(1, uploaded.size());
        assertTrue(uploaded.get(0) > 0);
        updater.addDownloadUrl("ad/" + adid, 5, "GET", true);
        AdItem ad = ((SortedSet<AdItem>) await(5)[2]).first();
        assertEquals("image/jpeg", ad.getMediaItems().get(0).getMediaType());
        try (InputStream in = new URL(ad.getMediaItems().get(0).getMediaUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals(1, DB.getInstance(app).getAdItem(String.valueOf(adid)).getMediaItems().size());
    }
}
