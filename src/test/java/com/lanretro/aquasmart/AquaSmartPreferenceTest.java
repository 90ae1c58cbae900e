/*
 * Round-trips a theme and a UUID through the AquaSmartPreference singleton. It checks that an
 * unset theme returns the caller's default, and it writes the original UUID back at the end.
 */
package com.lanretro.aquasmart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AquaSmartPreferenceTest {

    @Test
    public void keepsValuesAndGivesTheDefaultForUnsetOnes() {
        AquaSmartPreference preference = AquaSmartPreference.getInstance(RuntimeEnvironment.getApplication());
        // Keeps the stored UUID so the test can restore it once the check is done.
        String uuid = preference.getUUid("");
        // No theme is stored yet, so the default 7 passed here comes back.
        assertEquals(7, preference.getTheme(7));

        preference.setTheme(2);
        preference.setUUid("a1b2c3d4e5f60000");

        assertEquals(2, preference.getTheme(7));
        assertEquals("a1b2c3d4e5f60000", preference.getUUid(""));
        preference.setUUid(uuid);
    }
}
