/*
 * Test helper that starts activities as Android would and presses buttons found by their visible
 * label. launch builds the launcher activity, and open taps a button on one screen and builds the
 * activity that tap requested.
 */
package com.lorbevel.smartclean;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts screens as the launcher and the app do, and taps buttons by their labels. */
final class Screen {
    private Screen() {
    }

    static HomeActivity launch() throws Exception {
        // Resolves the package's launcher intent, so the test follows the manifest instead of
        // naming a class.
        return (HomeActivity) start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorbevel.smartclean"));
    }

    static Activity open(Activity from, int label) throws Exception {
        tap(from, label);
        // Robolectric records started activities instead of running them, so the recorded intent
        // is built here.
        return start(shadowOf(from).getNextStartedActivity());
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void tap(Activity activity, int label) {
        ArrayList<View> views = new ArrayList<>();
        // Collects views whose text contains the label, ignoring case; the first Button among them
        // is clicked.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof Button) {
                view.performClick();
                // Runs any work the click posted to the main looper before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + activity.getString(label));
    }
}
