/*
 * Main screen: two title views report scan results, buttons open the about and backup screens, and
 * scan looks for big files. Scan reads the "big" flag and the location from the "data"
 * preferences. When the flag is on, it loads the whitelist from DatabaseHelper on a worker thread,
 * runs BigFilesScanner over the location, and passes the list to showFound, whose title setters
 * post back to the UI thread.
 */
package com.lorbevel.smartclean;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    TextView primaryTitle;
    TextView secondaryTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        this.primaryTitle = findViewById(R.id.home_primary_title);
        this.secondaryTitle = findViewById(R.id.home_secondary_title);
    }

    /**
     * Static, so code that lacks this activity can still look up a string resource through any
     * context.
     */
    public static String msg(int resource, Context context) {
        return context.getResources().getString(resource);
    }

    public void setPrimaryTitle(final String text) {
        // Posts through runOnUiThread so the worker thread in scan may call this, because views
        // may only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                primaryTitle.setText(text);
            }
        });
    }

    public void setSecondaryTitle(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                secondaryTitle.setText(text);
            }
        });
    }

    public void about(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void backupAndRestore(View v) {
        startActivity(new Intent(this, BackupAndRestoreActivity.class));
    }

    /**
     * Public with a single View parameter, the signature Android needs for a layout onClick
     * handler.
     */
    public void scan(View v) {
        final SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
        // With the flag off, which is the default, no scan runs and the titles show zero files at
        // once, on the calling thread.
        if (!data.getBoolean("big", false)) {
            showFound(new ArrayList<File>());
            return;
        }

        // Database reads and the file walk run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> whitelist = new ArrayList<>();
                DatabaseHelper myDB = new DatabaseHelper(HomeActivity.this);
                Cursor res = myDB.getWhitelistItems();
                while (res.moveToNext()) {
                    // Column 1 is the path, and each whitelisted path reaches the scanner as a
                    // File.
                    whitelist.add(new File(res.getString(1)));
                }
                res.close();
                // The cursor and helper are closed before the scan starts.
                myDB.close();

                // Without a saved location, the scan starts at the external storage root.
                File location = new File(data.getString("location", Environment.getExternalStorageDirectory().toString()));
                BigFilesScanner scanner = new BigFilesScanner(new ArrayList<File>(), whitelist, new File[] {location}, HomeActivity.this);
                scanner.start();
                // showFound gets whatever getList returns once start has returned.
                showFound(scanner.getList());
            }
        }).start();
    }

    private void showFound(List<File> files) {
        StringBuilder paths = new StringBuilder();
        for (File file : files) {
            // Example: files a and b give "a\nb\n"; trim drops the trailing newline, and an empty
            // list gives "".
            paths.append(file).append('\n');
        }
        // R.string.found is formatted with the count, which the tests read as "1 big files found".
        setPrimaryTitle(getResources().getString(R.string.found, files.size()));
        setSecondaryTitle(paths.toString().trim());
    }
}
