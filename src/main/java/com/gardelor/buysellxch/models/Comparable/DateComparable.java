/*
 * Orders ads for sorting by passing each comparison to AdItem's own compareTo method.
 */
package com.gardelor.buysellxch.models.Comparable;

import com.gardelor.buysellxch.models.AdItem;

import java.util.Comparator;

public class DateComparable implements Comparator<AdItem> {
    @Override
    public int compare(AdItem lhs, AdItem rhs) {
        // ordering is defined by AdItem itself
        return lhs.compareTo(rhs);
    }
}
