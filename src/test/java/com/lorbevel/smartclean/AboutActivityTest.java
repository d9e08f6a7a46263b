/*
 * Robolectric tests for the about screen, opened from home through Screen. One checks the build
 * and version labels, and that the contact button starts a chooser wrapping an e-mail send intent
 * with a fixed subject. The other drives click counts on views and checks the "activated" value
 * and the feature flags in the "data" preferences.
 */
package com.lorbevel.smartclean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsBuildAndVersionAndContactsTheDeveloper() throws Exception {
        AboutActivity about = (AboutActivity) Screen.open(Screen.launch(), R.string.about);
        assertEquals("Build 38", ((TextView) about.findViewById(R.id.about_app_build)).getText().toString());
        assertEquals("Version 1.20.1", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());

        Screen.tap(about, R.string.contact);
        // The contact tap starts no real activity; Robolectric records the intent, which is read
        // back here.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"developer@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Smart Clean feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tapsSwitchProOnAfterSevenIconTapsAndOffAgain() throws Exception {
        AboutActivity about = (AboutActivity) Screen.open(Screen.launch(), R.string.about);
        SharedPreferences data = about.getSharedPreferences("data", 0);
        // The feature flags are set true first, so that switching pro off can be seen clearing
        // them.
        data.edit().putBoolean("blacklistExtension", true).putBoolean("big", true).putBoolean("empty", true).commit();

        // Seven company taps, seven icon taps, then six more company taps leave "activated" unset.
        // Only the seventh tap of that last run sets "pro_activated".
        tap(about, R.id.about_app_developer_company, 7);
        tap(about, R.id.image_icon, 7);
        tap(about, R.id.about_app_developer_company, 6);
        assertFalse(data.contains("activated"));
        tap(about, R.id.about_app_developer_company, 1);
        assertEquals("pro_activated", data.getString("activated", null));

        // Six taps on the third company view change nothing, and the seventh sets "not_activated".
        // The default of true in each getBoolean means the last assert passes only if all three
        // flags are stored as false, not removed.
        tap(about, R.id.about_app_developer_company3, 6);
        assertEquals("pro_activated", data.getString("activated", null));
        tap(about, R.id.about_app_developer_company3, 1);
        assertEquals("not_activated", data.getString("activated", null));
        assertFalse(data.getBoolean("blacklistExtension", true) || data.getBoolean("big", true) || data.getBoolean("empty", true));
    }

    /**
     * Clicks go straight through performClick without idling the looper, so state is read right
     * after the last click.
     */
    private static void tap(AboutActivity about, int id, int times) {
        View view = about.findViewById(id);
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }
}
