/*
 * Pins the output formats of Helper's hashing, currency and date functions, and which date
 * functions give null for null or unparseable input.
 */
package com.gardelor.buysellxch.helpers;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Helper.md5(""));
        // The second expected digest begins with a zero digit, so it shows that leading zeros are
        // kept in the lowercase hex.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Helper.md5("a"));
    }

    @Test
    public void currencyHasTwoDecimalsAndNoGrouping() {
        assertEquals("0.50", Helper.getFormattedCurrency(0.5));
        // No grouping separator appears in the thousands.
        assertEquals("1234.50", Helper.getFormattedCurrency(1234.5));
    }

    @Test
    public void datesRoundTripAndNullsGiveNull() {
        Date d = Helper.getDateFromString("2024-05-01 10:20:30");
        assertEquals("2024-05-01 10:20:30", Helper.getFormattedDate(d));
        assertEquals("2024-05-01 10:20:30", Helper.getFormattedDate(d.getTime()));
        assertEquals("01/05/2024", Helper.getFormattedDate("dd/MM/yyyy", d));

        // A null pattern or date gives null rather than an exception, and so does a string that is
        // not a date.
        assertNull(Helper.getFormattedDate(null, d));
        assertNull(Helper.getFormattedDate((Date) null));
        assertNull(Helper.getDateFromString(null));
        assertNull(Helper.getDateFromString(null, "2024-05-01 10:20:30"));
        assertNull(Helper.getDateFromString("yesterday"));
    }
}
