/*
 * Robolectric tests for the backup screen, which writes the "data" preference settings and both
 * path tables to a file in external storage and reads them back. The first test round-trips
 * through the default file. The second covers rejected names, a missing file, a file the screen
 * did not write, and the overwrite prompt. Each result is read from the snackbar text after the
 * main looper has run.
 */
package com.lorbevel.smartclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreActivityTest {
    /**
     * The file the screen uses when its name field is left as it is. The second test types this
     * name in explicitly.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "Smart Clean Data.bak");

    @Test
    public void backupThenRestoreBringsBackSettingsAndMissingPaths() throws Exception {
        BackupAndRestoreActivity screen = open();
        SharedPreferences data = screen.getSharedPreferences("data", 0);
        // "big" is a pro-only setting, used below to check that restore withholds it without pro.
        data.edit().putBoolean("log", false).putBoolean("hidden", true).putString("location", "/sdcard/Download")
                .putString("extensions", "iso").putBoolean("big", true).commit();
        DatabaseHelper db = new DatabaseHelper(screen);
        db.insertBlacklistItem("/sdcard/a");
        db.insertBlacklistItem("/sdcard/b");
        db.insertWhitelistItem("/sdcard/c");

        Screen.tap(screen, R.string.backup);
        assertEquals("Backup complete", snackbar(screen));
        // The "logScan" key name must not appear anywhere in the raw backup bytes.
        assertFalse(contents(file).contains("logScan"));

        // Wipe both stores: clear the preferences, close the helper and delete the database file.
        data.edit().clear().commit();
        db.close();
        screen.deleteDatabase("smartclean.db");
        // getWritableDatabase reopens and recreates the tables. This row makes "/sdcard/a" already
        // present before the restore.
        db.insertBlacklistItem("/sdcard/a");
        Screen.tap(screen, R.string.restore);
        assertEquals("Restore complete", snackbar(screen));
        assertFalse(data.getBoolean("log", true));
        assertTrue(data.getBoolean("hidden", false));
        assertEquals("/sdcard/Download", data.getString("location", null));
        assertEquals("iso", data.getString("extensions", null));
        // "/sdcard/a" appears only once, so restore adds only the paths the table lacks.
        assertEquals(Arrays.asList("/sdcard/a", "/sdcard/b"), paths(db.getBlacklistItems()));
        assertEquals(Arrays.asList("/sdcard/c"), paths(db.getWhitelistItems()));

        // Without "activated" set to "pro_activated", restore leaves "big" out. After it is set,
        // the same restore brings "big" back.
        assertFalse("pro-only settings need pro", data.getBoolean("big", false));
        data.edit().putString("activated", "pro_activated").commit();
        Screen.tap(screen, R.string.restore);
        assertTrue(data.getBoolean("big", false));
    }

    @Test
    public void refusesBadNamesMissingFilesAndForeignFilesAndAsksBeforeOverwriting() throws Exception {
        BackupAndRestoreActivity screen = open();
        EditText name = screen.findViewById(R.id.backuprestore_filename);
        // A name containing "../" is refused for both actions, and nothing is written in the
        // parent of the storage directory.
        name.setText("../escape.bak");
        Screen.tap(screen, R.string.backup);
        assertEquals("Invalid file name", snackbar(screen));
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "escape.bak").exists());
        Screen.tap(screen, R.string.restore);
        assertEquals("Invalid file name", snackbar(screen));

        name.setText(file.getName());
        Screen.tap(screen, R.string.restore);
        assertEquals("The file does not exist", snackbar(screen));

        // Plain JSON that the screen did not write must be refused on restore.
        FileWriter out = new FileWriter(file);
        out.write("{\"logScan\": false}");
        out.close();
        Screen.tap(screen, R.string.restore);
        assertEquals("Something went wrong", snackbar(screen));

        Screen.tap(screen, R.string.backup);
        // The file now exists, so backup asks first, and the negative button leaves the JSON
        // untouched.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"logScan\": false}", contents(file));

        // The positive button overwrites the file, and the new backup then restores without error.
        Screen.tap(screen, R.string.backup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Backup complete", snackbar(screen));
        Screen.tap(screen, R.string.restore);
        assertEquals("Restore complete", snackbar(screen));
    }

    private static BackupAndRestoreActivity open() throws Exception {
        return (BackupAndRestoreActivity) Screen.open(Screen.launch(), R.string.backup_and_restore);
    }

    private static String snackbar(BackupAndRestoreActivity screen) {
        // Advances the main looper clock by one second, so posted work and the snackbar's
        // appearance run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static String contents(File file) throws Exception {
        // \A matches only at the start of input, so one next() returns the whole file. ISO-8859-1
        // maps each byte to one char, so binary content reads without decoding errors. An empty
        // file makes next() throw.
        Scanner in = new Scanner(file, "ISO-8859-1").useDelimiter("\\A");
        String text = in.next();
        in.close();
        return text;
    }

    private static List<String> paths(Cursor cursor) {
        List<String> paths = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column 1 is the path; the cursor is left open.
            paths.add(cursor.getString(1));
        }
        return paths;
    }
}
