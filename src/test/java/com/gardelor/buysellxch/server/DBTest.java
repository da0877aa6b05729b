/*
 * Exercises the DB store on a Robolectric application: adverts with their features, media and
 * contacts, starring and rewrites, local adverts and photos, preset features, the category tree,
 * download timestamps, deletion and the newest update. Tests write through DB's save methods and
 * check what its getters return; ads() and presets() build the rows.
 */
package com.gardelor.buysellxch.server;

import static org.junit.Assert.*;

import com.gardelor.buysellxch.helpers.CategoryHelper;
import com.gardelor.buysellxch.models.AdFeature;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.models.MediaItem;
import com.gardelor.buysellxch.models.PresetFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    private DB db;

    @Before
    public void setUp() {
        db = DB.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds one advert per id in category 11, each with one feature, one media item, a phone and
     * a web address, collected in a TreeSet so AdItem's own order applies.
     */
    private static SortedSet<AdItem> ads(long... ids) {
        SortedSet<AdItem> ads = new TreeSet<>();
        for (long id : ids) {
            AdItem a = new AdItem();
            a.setId(id);
            a.setCategoryid(11);
            // ads.size() counts the ads added so far, so the first id gets the highest day number:
            // ads(2, 1) gives id 2 day 2 and id 1 day 1. A valid day needs at most nine ids.
            a.setDatePublished("2024-01-0" + (ids.length - ads.size()));
            a.setLastupdated(a.getDatePublished());
            a.setDisplayPrice("12.5");
            AdFeature f = new AdFeature();
            f.setValue("Audi");
            a.getFeatures().add(f);
            MediaItem m = new MediaItem();
            m.setMediaUrl("u");
            a.getMediaItems().add(m);
            a.getContactInfo().setPhone("2101234");
            a.getContactInfo().setWeb("example.mu");
            ads.add(a);
        }
        return ads;
    }

    @Test
    public void adsReadBackWithFeaturesMediaAndContacts() {
        db.saveAdItems(ads(2, 1));
        AdItem back = db.getAdItem("1");
        // A price saved as 12.5 reads back with two decimals.
        assertEquals("12.50", back.getDisplayPrice());
        assertEquals("Audi", back.getFeatures().first().getValue());
        assertEquals("u", back.getMediaItems().get(0).getMediaUrl());
        assertEquals("2101234", back.getContactInfo().getPhone());
        assertEquals("example.mu", back.getContactInfo().getWeb());
        assertNull(db.getAdItem("99"));
        // The newer advert, id 2, comes first.
        assertEquals(2, db.getAdItems(0, 10).get(0).getId());
        assertEquals(1, db.getAdItems(1, 10, "11").size());
    }

    @Test
    public void updateAdItemStarsAndASecondSaveKeepsTheStarButRewritesTheRows() {
        db.saveAdItems(ads(1));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE); // a decimal comma must not reach the stored price
        AdItem stored = db.getAdItem("1");
        stored.setStarred(true);
        stored.setTitle("Changed");
        db.updateAdItem(stored);
        // The default locale is JVM-wide, so it is put back before the assertions and other tests
        // run.
        Locale.setDefault(locale);
        assertEquals("Changed", db.getAdItem("1").getTitle());
        assertEquals("12.50", db.getAdItem("1").getDisplayPrice());
        assertEquals(1, db.getStarredAdItems(0, 10).size());
        // Updating an advert that was never saved leaves no row behind.
        db.updateAdItem(ads(5).first());
        assertNull(db.getAdItem("5"));

        // Saving id 1 again with no features and no phone shows that the star survives while
        // feature and contact rows are replaced, not merged.
        SortedSet<AdItem> again = ads(1);
        again.first().getFeatures().clear();
        again.first().getContactInfo().setPhone(null);
        db.saveAdItems(again);
        AdItem back = db.getAdItem("1");
        assertTrue(back.isStarred());
        assertEquals("12.50", back.getDisplayPrice());
        assertTrue(back.getFeatures().isEmpty());
        assertNull(back.getContactInfo().getPhone());
    }

    @Test
    public void localAdsSkipIdMinusOneAndLocalMediaNeedsAPath() {
        // Id -1 is skipped, so only id 7 is stored.
        db.saveLocalAdItems(ads(-1, 7));
        ArrayList<AdItem> local = db.getLocalAdItems(0, 10);
        assertEquals(1, local.size());
        assertEquals("Audi", local.get(0).getFeatures().first().getValue());
        assertEquals("2101234", db.getLocalAd("7").getContactInfo().getPhone());

        ArrayList<AdvertPhoto> photos = AdvertPhoto.getEmptyPhotos();
        // Only the photo at index 2 gets a path, so it alone is saved and comes back with order 2.
        photos.get(2).setFilePath("/sdcard/c.jpg");
        db.saveLocalMediaItems("7", photos);
        ArrayList<AdvertPhoto> back = db.retrieveLocalMediaItem("7");
        assertEquals(1, back.size());
        assertEquals(2, back.get(0).getOrder());
        assertEquals("/sdcard/c.jpg", back.get(0).getFilePath());
    }

    private static TreeSet<PresetFeature> presets(long categoryid, String... keys) {
        TreeSet<PresetFeature> presets = new TreeSet<>();
        for (String key : keys) {
            PresetFeature p = new PresetFeature();
            p.setCategoryid(categoryid);
            p.setFeaturekey(key);
            // The order is the key's length: Make 4, Mileage 7, Rooms 5.
            p.setOrder(key.length());
            presets.add(p);
        }
        return presets;
    }

    @Test
    public void presetsAreReadByCategoryAndReplacedByKey() {
        db.savePresetFeatures(presets(21, "Mileage", "Make"));
        db.savePresetFeatures(presets(22, "Rooms"));
        db.savePresetFeatures(presets(21, "Make"));
        SortedSet<PresetFeature> back = db.getPresetFeatures("21");
        // Category 22's preset is left out, and saving Make for 21 again replaced its row instead
        // of adding one.
        assertEquals(2, back.size());
        assertEquals("Make", back.first().getFeaturekey());
    }

    @Test
    public void categoryTreeIsReadByParent() {
        // Single quotes are turned into double ones so the JSON needs no escaping. There are two
        // top categories, with Motor holding Vans and Cars.
        db.saveCategoryItems(CategoryHelper.parseCategoryJson(RuntimeEnvironment.getApplication(),
                 ("{'response':{'lastupdated':'2024-05-01 10:00:00',"
                + "'categories':[{'catid':'2','title':'Motor','endnode':'0','items':[{'catid':'22','title':'Vans',"
                + "'endnode':'1'},{'catid':'21','title':'Cars','endnode':'1'}]},{'catid':'1','title':'For Sale',"
                + "'endnode':'0'}]}}").replace('\'', '"')));
        ArrayList<CategoryItem> top = db.getCategoryItems("-1");
        assertEquals(2, top.size());
        // For Sale comes first though it is second in the JSON, and Cars comes before Vans below,
        // so the read order is not the input order.
        assertEquals("For Sale", top.get(0).getTitle());
        assertFalse(top.get(1).isEndNode());
        CategoryItem cars = db.getCategoryItems("2").get(0);
        assertEquals("Cars", cars.getTitle());
        assertTrue(cars.isEndNode());
        assertEquals("Vans", db.getCategoryName(22));
        assertNull(db.getCategoryName(99));
    }

    @Test
    public void timestampIsKeptPerTagAndUrl() {
        assertNull(db.getLastDownloadedTimestamp(7, "p/21"));
        Date first = new Date(1714557600000L);
        Date second = new Date(1714561200000L);
        // The two times are one hour (3,600,000 ms) apart; a second set for the same tag and url
        // overwrites the first.
        db.setLastDownloadedTimestamp(7, first, "p/21", 100);
        assertEquals(first, db.getLastDownloadedTimestamp(7, "p/21"));
        db.setLastDownloadedTimestamp(7, second, "p/21", 120);
        assertEquals(second, db.getLastDownloadedTimestamp(7, "p/21"));
        // Tag 6 with the same url has nothing, so timestamps are kept per tag.
        assertNull(db.getLastDownloadedTimestamp(6, "p/21"));
    }

    @Test
    public void deleteAdItemReportsWhetherARowWent() {
        db.saveAdItems(ads(1));
        assertTrue(db.deleteAdItem(1));
        assertNull(db.getAdItem("1"));
        // Once the row is gone, a second delete reports false.
        assertFalse(db.deleteAdItem(1));
    }

    @Test
    public void lastUpdatedIsTheNewestOfATable() {
        assertNull(db.getLastUpdated("ads"));
        db.saveAdItems(ads(2, 1));
        // This is id 2's date, the higher day from ads().
        assertEquals("2024-01-02", db.getLastUpdated("ads"));
    }
}
