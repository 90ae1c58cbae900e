/*
 * Checks AboutActivity without a device. It verifies the action-bar title and the version label,
 * saves a PNG of the screen, then exercises both links. The website entry is expected to start a
 * VIEW intent for the website URL. The mail entry starts an intent whose EXTRA_INTENT holds a SEND
 * intent addressed to the app's e-mail, with its subject.
 */
package com.lanretro.aquasmart.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.Screenshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndOpensTheWebsiteAndAMail() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("About", activity.getSupportActionBar().getTitle());
        assertEquals("AquaSmart-E3(2.0.1)", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        Screenshot.save(activity, "about");

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Robolectric's package manager knows no activity for this VIEW intent until one is added
        // here, so this gives the website click a handler to resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
        activity.findViewById(R.id.tv_website).performClick();
        // getNextStartedActivity removes the intent it returns, so the intent read after the mail
        // click is that click's own.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.website_url), opened.getDataString());

        activity.findViewById(R.id.tv_email).performClick();
        // The started intent carries the mail inside EXTRA_INTENT, as a chooser intent does, so
        // the SEND intent is unwrapped before it is checked.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.email_id)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
