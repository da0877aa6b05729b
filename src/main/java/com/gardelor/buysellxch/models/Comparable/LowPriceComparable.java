package com.gardelor.buysellxch.models.Comparable;

import com.gardelor.buysellxch.models.AdItem;

import java.util.Comparator;

/**
 * Same premium ordering as HighPriceComparable, but prices ascend; equal prices still fall back to
 * titles compared rhs to lhs.
 */
public class LowPriceComparable implements Comparator<AdItem> {
    @Override
    public int compare(AdItem lhs, AdItem rhs) {
        //put the premium first.
        // Ad order is first premium level (isUrgent), then second premium level (isFeatured), then the display price, then the title

        // start with first checking by isUrgent
        Boolean firstPrem = lhs.isUrgent();
        Boolean secondPrem = rhs.isUrgent();

        // rhs is compared to lhs, so ads with the premium flag set come first
        int compare = secondPrem.compareTo(firstPrem);
        if (compare == 0) {
            //premium levels are both the same, compare another premium level
            firstPrem = lhs.isFeatured();
            secondPrem = rhs.isFeatured();
            compare = secondPrem.compareTo(firstPrem);
            if (compare == 0) {
                //and both still have the same premium levels.
                //Discriminate by the displayPrices, lowest first
                Double firstValue = 0.0;
                // A null or empty price counts as 0, so unpriced ads sort before any positive
                // price. A non-numeric price makes parseDouble throw NumberFormatException.
                if (lhs.getDisplayPrice() != null && lhs.getDisplayPrice().length() > 0)
                    firstValue = Double.parseDouble(lhs.getDisplayPrice().equalsIgnoreCase("") ? "0" : lhs.getDisplayPrice());
                Double secondValue = 0.0;
                if (rhs.getDisplayPrice() != null && rhs.getDisplayPrice().length() > 0)
                    secondValue = Double.parseDouble(rhs.getDisplayPrice().equalsIgnoreCase("") ? "0" : rhs.getDisplayPrice());
                // Compared lhs to rhs here, so 5.0 sorts before 12.5.
                compare = firstValue.compareTo(secondValue);
                compare = compare == 0 ? rhs.getTitle().toUpperCase().compareTo(lhs.getTitle().toUpperCase()) : compare;

            }
        }
        return compare;
    }
}
