/*
 * Checks that PacketsUrl builds the exact JSON request strings sent to the device, down to key
 * order and padding. Each packet has sid 9000, a cmd code and, where needed, data that is either a
 * string or an object of numbered fields. sad is 0100 in every case except the serial-number
 * query, where it is empty.
 */
package com.lanretro.aquasmart.constants;

import com.lanretro.aquasmart.AquaSmartPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PacketsUrlTest {

    @Test
    public void valueQueryAndNoDataPacketsHaveTheirShape() {
        AquaSmartPreference preference = AquaSmartPreference.getInstance(RuntimeEnvironment.getApplication());
        // The current UUID is read first and written back after the check, so later tests sharing
        // these preferences see the value they had before.
        String uuid = preference.getUUid("");
        preference.setUUid("a1b2c3d4e5f60000");
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8208\",\"data\":\"a1b2c3d4e5f60000\"}",
                PacketsUrl.deviceAuthentication(RuntimeEnvironment.getApplication()));
        preference.setUUid(uuid);
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8502\"}", PacketsUrl.getTankPumpSetting());
        assertEquals("{\"sid\":\"9000\",\"sad\":\"\",\"cmd\":\"8217\"}", PacketsUrl.getSerialNumber());
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8533\"}", PacketsUrl.getSensorRerunConfiguration());
        // The password is padded with spaces to twelve characters: "1234" gains eight spaces.
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8212\",\"data\":\"1234        \"}",
                PacketsUrl.verifyingAdminPassword("1234"));
    }

    @Test
    public void fieldPacketsKeepTheirFieldOrder() {
        // Fields run from 01 to 18 in ascending order. Tank names are padded to ten characters, so
        // "Roof" gains six spaces. Field 08 carries the sensor count passed in, 4, and field 10
        // the sensor positions unchanged.
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8501\",\"data\":{\"01\":\"1\",\"02\":\"1\",\"03\":\"Roof      \","
                        + "\"04\":\"1000\",\"05\":\"1\",\"06\":\"10\",\"07\":\"1\",\"08\":\"4\",\"09\":\"0\",\"10\":\"25-50-75-100\",\"11\":\"1\","
                        + "\"12\":\"Sump      \",\"13\":\"0\",\"14\":\"1\",\"15\":\"10\",\"16\":\"3\",\"17\":\"4\",\"18\":\"0\"}}",
                PacketsUrl.SetTankSetting(2, true, "Roof", "1000", "Sump", " ", "1", "4", "1", "25-50-75-100"));
        // Both passwords are padded to twelve characters: "old" gains nine spaces and "new" gains
        // nine.
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8204\",\"data\":{\"01\":\"old         \",\"02\":\"new         \"}}",
                PacketsUrl.changeAdminPassword("old", "new"));
    }
}
