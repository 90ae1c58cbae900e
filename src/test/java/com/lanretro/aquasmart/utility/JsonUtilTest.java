/*
 * Checks JsonUtil against a schedule reply (cmd 7009 with an object of numbered fields). It covers
 * which texts count as valid JSON, parsing into SingleJsonModel or MultiJsonModel, and a
 * MultiJsonModel surviving a trip through its toString text and through a Parcel.
 */
package com.lanretro.aquasmart.utility;

import android.os.Parcel;

import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.model.SingleJsonModel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    private static final String SCHEDULE = "{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"7009\",\"data\":{\"02\":\"1\",\"05\":\"360\",\"07\":\"1234567\"}}";

    @Test
    public void wholeObjectsArraysAndBurstsAreValidFragmentsAndListsAreNot() {
        assertTrue(JsonUtil.isJSONValid(SCHEDULE));
        assertTrue(JsonUtil.isJSONValid("[" + SCHEDULE + "]"));
        // A whole object followed by the first 20 characters of another, as a burst of reads would
        // give, counts as valid. The first 40 characters alone do not, nor do two objects wrapped
        // in braces, nor a bare six-digit packet.
        assertTrue(JsonUtil.isJSONValid(SCHEDULE + SCHEDULE.substring(0, 20)));
        assertFalse(JsonUtil.isJSONValid(SCHEDULE.substring(0, 40)));
        assertFalse(JsonUtil.isJSONValid("{" + SCHEDULE + "," + SCHEDULE + "}"));
        assertFalse(JsonUtil.isJSONValid("000125"));
    }

    @Test
    public void repliesBecomeModelsAndAModelReadsBackFromItsTextAndParcel() throws Exception {
        MultiJsonModel multi = (MultiJsonModel) JsonUtil.toModel(SCHEDULE, MultiJsonModel.class);
        assertEquals("{02=1, 05=360, 07=1234567}", multi.getData().toString());
        assertNull(multi.getBad());
        assertEquals("0", ((SingleJsonModel) JsonUtil.toModel("{\"cmd\":\"8211\",\"data\":\"0\"}", SingleJsonModel.class)).getData());
        // String data does not fit MultiJsonModel, so toModel returns null instead of throwing; it
        // does the same for text that is not JSON.
        assertNull(JsonUtil.toModel("{\"cmd\":\"8210\",\"data\":\"1\"}", MultiJsonModel.class));
        assertNull(JsonUtil.toModel("000125", SingleJsonModel.class));

        multi.setBad("1");
        MultiJsonModel back = (MultiJsonModel) JsonUtil.toModel(multi.toString(), MultiJsonModel.class);
        assertEquals(multi.getData(), back.getData());
        assertEquals("1", back.getBad());

        Parcel parcel = Parcel.obtain();
        multi.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first written byte.
        parcel.setDataPosition(0);
        MultiJsonModel unparcelled = MultiJsonModel.CREATOR.createFromParcel(parcel);
        assertEquals(multi.toString(), unparcelled.toString());

        assertEquals(2, JsonUtil.getJSONObjectListFromJSONArray(new JSONArray("[" + SCHEDULE + "," + SCHEDULE + "]")).size());
    }
}
