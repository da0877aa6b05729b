/*
 * Checks how adverts are ordered: DateComparable, the two price comparators, and AdItem's own
 * order as a TreeSet uses it. Each test builds ads with ad(), sorts a copy through ids() and
 * compares the resulting id sequence.
 */
package com.gardelor.buysellxch.models.Comparable;

import static org.junit.Assert.*;

import com.gardelor.buysellxch.models.AdItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

    private static AdItem ad(long id, String date, String price, boolean urgent, boolean featured) {
        AdItem a = new AdItem();
        a.setId(id);
        a.setTitle("T" + id);
        a.setDatePublished(date);
        a.setDisplayPrice(price);
        a.setUrgent(urgent);
        a.setFeatured(featured);
        return a;
    }

    /**
     * Sorts a copy, so an array passed twice in one test keeps its order for the second call.
     */
    private static List<Long> ids(Comparator<AdItem> order, AdItem... ads) {
        List<AdItem> list = new ArrayList<>(Arrays.asList(ads));
        Collections.sort(list, order);
        List<Long> ids = new ArrayList<>();
        for (AdItem a : list)
            ids.add(a.getId());
        return ids;
    }

    @Test
    public void dateOrderIsNewestFirstThenHigherId() {
        AdItem[] ads = { ad(1, "2024-01-01 10:00:00", "", false, false), ad(2, "2024-03-01 10:00:00", "", false, false),
                ad(3, "2024-01-01 10:00:00", "", false, false) };
        // Ads 1 and 3 share a date, so the higher id, 3, goes first.
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(new DateComparable(), ads));
        // A TreeSet drops elements that compare equal, so a size of 3 shows that ads 1 and 3 stay
        // apart under AdItem's own order.
        assertEquals(3, new TreeSet<>(Arrays.asList(ads)).size());
    }

    @Test
    public void priceOrdersPutUrgentThenFeaturedFirst() {
        String d = "2024-01-01 10:00:00";
        AdItem[] ads = { ad(1, d, "5", false, false), ad(2, d, "50", false, true), ad(3, d, "500", true, false),
                ad(4, d, "20", false, false), ad(5, d, "", false, false), ad(6, d, "20", false, false), ad(7, d, null, false, false) };
        // equal prices: titles compared right to left, so T6 comes before T4; no price counts as 0
        assertEquals(Arrays.asList(3L, 2L, 7L, 5L, 1L, 6L, 4L), ids(new LowPriceComparable(), ads));
        // The tied pairs keep one order under both comparators, 6 before 4 and 7 before 5, so the
        // high order is not the low one reversed.
        assertEquals(Arrays.asList(3L, 2L, 6L, 4L, 1L, 7L, 5L), ids(new HighPriceComparable(), ads));
    }
}
