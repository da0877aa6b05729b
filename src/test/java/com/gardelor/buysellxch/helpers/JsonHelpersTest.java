/*
 * Feeds hand-written JSON replies to the parsing helpers and checks what they build from good
 * input and what they give for missing or bad fields: defaults, null, an empty result, or a
 * partial one. Bodies are written with single quotes and turned into JSON by json; ad and ads
 * build an ad-list reply in which only the id and posting date vary. The device-id test also
 * checks the shared preferences and the static fields of Device that DeviceHelper changes.
 */
package com.gardelor.buysellxch.helpers;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertResponseObject;
import com.gardelor.buysellxch.models.Brand;
import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.models.Device;
import com.gardelor.buysellxch.models.PresetFeature;
import com.gardelor.buysellxch.models.TransactionObj;
import com.gardelor.buysellxch.models.UpdateAdObj;

import java.util.ArrayList;
import java.util.SortedSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonHelpersTest {

    /**
     * Two features listed against their order field, so a parser that sorts by order puts Make
     * first.
     */
    private static final String FEATURES = "'features':[{'order':'2','feature':'Colour','text':'Red','featureid':'5'},"
            + "{'order':'1','feature':'Make','text':'Audi','featureid':'4'}]";

    private final Context ctx = RuntimeEnvironment.getApplication();

    // single quotes keep the literals short
    private static String json(String s) {
        // Every single quote becomes a double quote, so the texts may hold no apostrophes.
        return s.replace('\'', '"');
    }

    private static String ad(String id, String date) {
        // Every value is a string, numbers included; urgent, price, status, features, one media
        // item and an email contact are the same in each ad.
        return "{'id':'" + id + "','categoryid':'11','urgent':'1','featured':'0','onmenu':'0','date_posted':'" + date
                + "','date_expires':'','title':'','description':'','location':'','price':'12.5','status':'16',"
                + FEATURES + ",'mediaitems':[{'mediaid':'9','description':'','mime':'','url':'u','width':'1',"
                + "'height':'1'}],'contactinfo':{'email':'a@b.mu'}}";
    }

    private static String ads(String... items) {
        return json("{'response':{'lastupdated':'L','ads':[" + String.join(",", items) + "]}}");
    }

    @Test
    public void adsAreParsedNewestFirstAndTag3PutsThemOnTheMenu() {
        String body = ads(ad("1", "2024-01"), ad("2", "2024-02"));
        // Tag 4 leaves the ads off the menu.
        SortedSet<AdItem> parsed = AdHelper.retrieveAdItems(ctx, body, 4);
        AdItem newest = parsed.first();
        // Ad 2 has the later posting date, so it comes first.
        assertEquals(2, newest.getId());
        assertFalse(newest.isVisibleOnMenu());
        // The reply's top-level lastupdated is copied onto the ad.
        assertEquals("L", newest.getLastupdated());
        // Features come out ordered by their order field, not by their place in the array.
        assertEquals("Make", newest.getFeatures().first().getKey());
        assertEquals("a@b.mu", newest.getContactInfo().getEmail());
        // With no phone in contactinfo, the phone is null rather than empty.
        assertNull(newest.getContactInfo().getPhone());
        // With tag 3 every parsed ad is marked as on the menu.
        for (AdItem item : AdHelper.retrieveAdItems(ctx, body, 3))
            assertTrue(item.isVisibleOnMenu());
    }

    @Test
    public void aBadAdStopsTheRest() {
        SortedSet<AdItem> parsed = AdHelper.retrieveAdItems(ctx,
                ads(ad("1", "2024-01"), ad("x", "2024-02"), ad("3", "2024-03")), 4);
        // The non-numeric id of the second ad stops parsing there, so the valid third ad is lost
        // too and only ad 1 remains.
        assertEquals(1, parsed.size());
        assertEquals(1, parsed.first().getId());
    }

    @Test
    public void advertRepliesHaveDefaultsOrAreNull() {
        AdvertResponseObject put = AdHelper.parsePutAdvertResponse(ctx,
                json("{'response':{'code':'1000','status':'16','adid':'42'," + FEATURES + "}}"));
        assertEquals(16, put.getStatus());
        assertEquals(42, put.getAdid());
        // A reply with only a code gets an empty message, -1 for status and adid, and no features.
        put = AdHelper.parsePutAdvertResponse(ctx, json("{'response':{'code':'501'}}"));
        assertEquals("", put.getMessage());
        assertEquals(-1, put.getStatus());
        assertEquals(-1, put.getAdid());
        assertTrue(put.getFeatures().isEmpty());
        // A body without a response object gives null, and so does a non-numeric adid, instead of
        // -1.
        assertNull(AdHelper.parsePutAdvertResponse(ctx, json("{'code':'1000'}")));
        assertNull(AdHelper.parsePutAdvertResponse(ctx, json("{'response':{'code':'1000','adid':'x'}}")));

        // An update reply needs only a code, with everything else defaulted; without a code the
        // result is null.
        UpdateAdObj update = AdHelper.parseUpdateAdvertResponse(ctx, json("{'response':{'code':'600'}}"));
        assertEquals(600, update.getCode());
        assertEquals("", update.getMessage());
        assertTrue(update.getFeatures().isEmpty());
        assertNull(AdHelper.parseUpdateAdvertResponse(ctx, json("{'response':{'message':'no code'}}")));
    }

    @Test
    public void transactionIsNullWithoutATransaction() {
        String t = "{'response':{'transaction':{'transactionid':'T9','adid':'42','status':'2','amountdue':'15.5'}}}";
        TransactionObj parsed = AdHelper.parseTransactionJson(ctx, json(t));
        assertEquals(42, parsed.getAdid());
        assertEquals(15.5, parsed.getAmountDue(), 0.0);
        // No transaction object, or an amount due that is not a number, gives null.
        assertNull(AdHelper.parseTransactionJson(ctx, json("{'response':{'code':'1002'}}")));
        assertNull(AdHelper.parseTransactionJson(ctx, json(t.replace("15.5", "lots"))));
    }

    @Test
    public void mediaUploadHasFourOutcomes() {
        // The four outcomes: the message when there is one, N/A when the response has none, null
        // without a response object, and Error when the body is not JSON.
        assertEquals("stored", AdHelper.parseMediaUploadJson(ctx, json("{'response':{'message':'stored'}}")));
        assertEquals("N/A", AdHelper.parseMediaUploadJson(ctx, json("{'response':{}}")));
        assertNull(AdHelper.parseMediaUploadJson(ctx, json("{'message':'stored'}")));
        assertEquals("Error", AdHelper.parseMediaUploadJson(ctx, "<html>"));
    }

    @Test
    public void categoryTreeGetsParentIdsAndOneBadNodeEmptiesIt() {
        String tree = "{'response':{'lastupdated':'','categories':[{'catid':'2','title':'Motor',"
                + "'endnode':'0','items':[{'catid':'21','title':'Cars','endnode':'1'}]},{'catid':'1','title':'For Sale','endnode':'0'}]}}";
        ArrayList<CategoryItem> top = CategoryHelper.parseCategoryJson(ctx, json(tree));
        // For Sale comes first though listed second, so top-level categories are reordered.
        assertEquals("For Sale", top.get(0).getTitle());
        CategoryItem motor = top.get(1);
        // Top-level nodes get parent -1, and children get their parent's catid, 2 here.
        assertEquals(-1, motor.getParentid());
        assertFalse(motor.isEndNode());
        CategoryItem cars = motor.getCategoryItems().get(0);
        assertEquals(2, cars.getParentid());
        assertTrue(cars.isEndNode());
        // One bad catid in a child empties the whole result, not just that node.
        assertTrue(CategoryHelper.parseCategoryJson(ctx, json(tree.replace("'21'", "'x'"))).isEmpty());
    }

    @Test
    public void presetsAreOrderedAndNeedLastUpdated() {
        String body = "{'response':{'lastupdated':'','presetfeatures':[{'order':'2','categoryid':'21','featurekey':'Mileage'},"
                + "{'order':'1','categoryid':'21','featurekey':'Make'}]}}";
        SortedSet<PresetFeature> presets = CategoryHelper.parsePresetJson(ctx, json(body));
        // Presets come out by their order field, Make at 1 before Mileage at 2.
        assertEquals("Make", presets.first().getFeaturekey());
        assertEquals("Mileage", presets.last().getFeaturekey());
        // The lastupdated key is required even though its value may be empty: without it the
        // result is empty.
        assertTrue(CategoryHelper.parsePresetJson(ctx, json(body.replace("lastupdated", "x"))).isEmpty());
    }

    @Test
    public void brandsAreSortedByTitle() {
        String body = "{'response':{'lastupdated':'L','brands':[{'id':'7','title':'Toyota','iconurl':'i',"
                + "'dataurl':'d'},{'id':'3','title':'audi','iconurl':'i','dataurl':'d'}]}}";
        // audi comes first, which a plain case-sensitive comparison of titles would not give,
        // since uppercase letters sort before lowercase ones.
        Brand first = BrandHelper.parseBrandJSON(ctx, json(body)).get(0);
        assertEquals(3, first.getBrandid());
        assertEquals("L", first.getLastupdated());
        // Without lastupdated the list is empty.
        assertTrue(BrandHelper.parseBrandJSON(ctx, json(body.replace("lastupdated", "x"))).isEmpty());
    }

    private int device(String code, String uuid) {
        // The code goes in unquoted, so the parser sees it as a JSON number while the uuid stays a
        // string.
        return DeviceHelper.getDeviceId(ctx, json("{'response':{'code':" + code + ",'uuid':'" + uuid + "'}}"));
    }

    private static String id(SharedPreferences sp) {
        return sp.getString("DEVICEID", null);
    }

    @Test
    public void deviceCodesStoreOrRemoveTheDeviceId() {
        SharedPreferences sp = ctx.getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE);
        // 1000 stores the uuid in preferences and in Device.deviceuuid.
        assertEquals(1000, device("1000", "u1"));
        assertEquals("u1", id(sp));
        assertEquals("u1", Device.deviceuuid);
        // 1001 returns its code and leaves the stored id as it was.
        assertEquals(1001, device("1001", "u2"));
        assertEquals("u1", id(sp));
        // 1002 replaces the stored id, and 1003 removes it.
        device("1002", "u3");
        assertEquals("u3", id(sp));
        device("1003", "");
        assertNull(id(sp));
        // An id is stored first so the next step shows that 1004 removes it.
        device("1000", "u4");
        assertEquals(1004, device("1004", ""));
        assertNull(id(sp));
        // A body that is not JSON gives 1004 as well, and Device.code keeps that value.
        assertEquals(1004, DeviceHelper.getDeviceId(ctx, "not json"));
        assertEquals(1004, Device.code);
    }
}
