/*
 * Robolectric test of ReportActivity's send button. A log line is first written through Logger, so
 * the mail has a log file to attach. An empty description gives a toast and starts nothing. A
 * filled one starts a chooser for result whose inner ACTION_SEND intent carries recipient,
 * subject, text and the log as stream, and an OK result finishes the screen.
 */
package com.lanretro.aquasmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;

import org.junit.Test;

import java.nio.file.Paths;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Test
    public void sendMailsTheDescriptionWithTheLogAttachedAndAnEmptyOneIsRefused() {
        // The app's folder is fixed when ConstantUtil loads, in an earlier test's storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ConstantUtil.APP_FILE_PATH).getParent());
        Logger.wrtOnFil("test", "a packet", "today");
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("Please describe the problem", ShadowToast.getTextOfLatestToast());
        // Nothing was started for a result after the refused send.
        assertNull(shadow.peekNextStartedActivityForResult());

        ((EditText) activity.findViewById(R.id.et_issue)).setText("The pump does not start");
        activity.findViewById(R.id.btn_send).performClick();
        // The started intent is a wrapper; the mail itself is carried in its EXTRA_INTENT extra.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The request code ties the returned result to the report flow.
        assertEquals(ConstantUtil.reportIssueCode, started.requestCode);
        Intent mail = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("AquaSmart issue report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The pump does not start", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is the log file Logger wrote above.
        assertTrue(log.toString().endsWith("aquasmart_log.txt"));

        // Returning RESULT_OK from the mail chooser finishes the report screen.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
