/*
 * Checks Util's field lookup on device replies, conversion in both directions between the device's
 * yy-MM-dd-HH-mm-ss stamps and epoch milliseconds, and turning a decimal MAC into colon-separated
 * hex.
 */
package com.lanretro.aquasmart.utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static final String REPLY = "{\"sid\":\"9000\",\"sad\":\"xx\",\"cmd\":\"8511\",\"data\":{\"01\":\"1\",\"02\":\"15\",\"04\":\"17-04-13-11-56-53\"}}";

    @Test
    public void fieldsOfAReplyAreTextAndEmptyForListsStatusPacketsAndMissingFields() {
        assertEquals("8511", Util.getJsonDataByField("cmd", REPLY));
        assertEquals("{\"01\":\"1\",\"02\":\"15\",\"04\":\"17-04-13-11-56-53\"}", Util.getJsonDataByField("data", REPLY));
        assertEquals("", Util.getJsonDataByField("err", REPLY));
        // Two replies run together still give the first reply's cmd. A brace-wrapped list, a bare
        // six-digit packet and a ~...^ status frame all give an empty string.
        assertEquals("8511", Util.getJsonDataByField("cmd", REPLY + REPLY));
        assertEquals("", Util.getJsonDataByField("cmd", "{" + REPLY + "," + REPLY + "}"));
        assertEquals("", Util.getJsonDataByField("cmd", "000125"));
        assertEquals("", Util.getJsonDataByField("cmd", "~OK0001^"));
    }

    @Test
    public void deviceTimeStampsConvertBothWays() throws Exception {
        long millis = Util.formatDateString("17-04-13-11-56-53");

        // Compared with the same wall time parsed in the default time zone, so the check holds in
        // any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2017-04-13 11:56:53").getTime(), millis);
        assertEquals("17-04-13-11-56-53", Util.convertDateToString(millis));
        assertEquals("13 Apr 2017, 11:56 AM", Util.convertTimeStampToDateTime(millis));
        // An empty stamp converts to 0 rather than throwing.
        assertEquals(0, Util.formatDateString(""));
    }

    @Test
    public void decimalMacBecomesColonHex() {
        // The MAC is passed as a decimal string, and its leading 00 byte is kept, so each byte
        // comes out as two lowercase hex digits; text that is not a number gives an empty string.
        assertEquals("00:b0:0c:3a:5f:21", Util.DecimalToHex(Long.toString(0x00B00C3A5F21L)));
        assertEquals("", Util.DecimalToHex("none"));
    }
}
