/*
 * Sets up the About screen: it fills in the build and version labels, styles the system bars and
 * wires three hidden tap counters to the views. Tapping the icon at least seven times, then the
 * company label seven times, writes "pro_activated" under "activated" in the "data"
 * SharedPreferences file. Seven taps on the second company label write "not_activated" and switch
 * off three feature flags in that same file. BackupAndRestoreActivity reads that flag when
 * restoring. The contact handler opens an email chooser.
 */
package com.lorbevel.smartclean;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    ImageView icon;
    RelativeLayout rl;
    TextView company;
    TextView company3;
    TextView build;
    TextView version;
    /**
     * count counts company-label taps made only once count3 has reached seven, count2 counts
     * company3 taps, and count3 counts icon taps; all start at zero in each new activity instance,
     * so a half-finished sequence is lost when the activity is recreated.
     */
    int count = 0;
    int count2 = 0;
    int count3 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.rl = (RelativeLayout) findViewById(R.id.about_layout);
        this.icon = (ImageView) findViewById(R.id.image_icon);
        this.build = (TextView) findViewById(R.id.about_app_build);
        this.build.setText(getResources().getString(R.string.build) + " 38" );
        this.version = (TextView) findViewById(R.id.about_app_version);
        this.version.setText(getResources().getString(R.string.version) + " 1.20.1");
        this.company = (TextView) findViewById(R.id.about_app_developer_company);
        this.company3 = (TextView) findViewById(R.id.about_app_developer_company3);

        setStatusBarGradiant(this);
        initializeSetUp();
    }

    /**
     * Adds FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and, on API 21 and up, makes the status and
     * navigation bars transparent, so the black background drawable set on the window shows behind
     * them.
     */
    public static void setStatusBarGradiant(AppCompatActivity activity) {
        Window window = activity.getWindow();
        Drawable background = activity.getResources().getDrawable(R.drawable.background_black);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(android.R.color.transparent));
        }
        window.setBackgroundDrawable(background);
    }

    /**
     * The message/rfc822 type limits the chooser to apps that accept email-style messages; the
     * subject and chooser title are string resources passed through HomeActivity.msg.
     */
    public void contact(View v) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, HomeActivity.msg(R.string.about_subject, this));
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, HomeActivity.msg(R.string.contact, this)));
    }

    private void initializeSetUp() {
        company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on this label before the icon has seven taps are not counted, so seven icon
                // taps followed by seven label taps reach the threshold, while seven label taps
                // made first do nothing.
                if (count3 >= 7) {
                    count++;
                }
                checkCount();
            }
        });

        company3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count2++;
                checkCount2();
            }
        });

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count3++;
            }
        });
    }

    /**
     * Runs on every company tap, so the flag is written on the seventh qualifying tap and
     * rewritten on each later one; mode 0 is MODE_PRIVATE and commit() writes synchronously.
     */
    private void checkCount() {
        if (count >= 7 && count3 >= 7) {
            SharedPreferences data = getSharedPreferences("data", 0);
            data.edit().putString("activated", "pro_activated").commit();
        }
    }

    /**
     * From the seventh company3 tap onward, each tap resets "activated" and turns off the
     * extension, big-file and empty-folder scan flags, with one synchronous commit per key.
     */
    private void checkCount2() {
        if (count2 >= 7) {
            SharedPreferences data = getSharedPreferences("data", 0);
            data.edit().putString("activated", "not_activated").commit();
            data.edit().putBoolean("blacklistExtension", false).commit();
            data.edit().putBoolean("big", false).commit();
            data.edit().putBoolean("empty", false).commit();
        }
    }
}
