/*
 * Robolectric tests for the home screen. One checks the launch titles and that the about and
 * backup buttons open their screens. The other lays out sparse files under external storage, turns
 * the "big" flag on and checks that the scan lists only one of them, then turns it off and checks
 * for an empty result.
 */
package com.lorbevel.smartclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * 50 << 20 is 52,428,800 bytes, or 50 MiB.
     */
    private static final long BIG = 50 << 20;

    @Test
    public void launcherShowsHomeWithTitlesAndOpensAboutAndBackup() throws Exception {
        HomeActivity home = Screen.launch();
        assertEquals("Smart Clean", title(home, R.id.home_primary_title));
        assertEquals("Ready to scan", title(home, R.id.home_secondary_title));
        assertTrue(Screen.open(home, R.string.about) instanceof AboutActivity);
        assertTrue(Screen.open(home, R.string.backup_and_restore) instanceof BackupAndRestoreActivity);
    }

    @Test
    public void scanListsOnlyBigFilesOutsideIgnoredExtensionsSafeboxAndWhitelist() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // A file of exactly BIG bytes counts as big, since this is the only expected hit.
        File found = sparse(new File(root, "music/archive.bin"), BIG);
        // Each of the other files misses for one reason: an upper-case extension that is ignored,
        // one byte short, inside .SafeBox, or under the whitelisted "kept" directory.
        sparse(new File(root, "movie.MP4"), BIG);
        sparse(new File(root, "small.bin"), BIG - 1);
        sparse(new File(root, ".SafeBox/hidden.bin"), BIG);
        sparse(new File(root, "kept/kept"), BIG);
        HomeActivity home = Screen.launch();
        // The directory, not the file, is whitelisted, and that still hides kept/kept.
        new DatabaseHelper(home).insertWhitelistItem(new File(root, "kept").toString());
        SharedPreferences data = home.getSharedPreferences("data", 0);
        data.edit().putBoolean("big", true).commit();

        Screen.tap(home, R.string.scan);
        assertEquals("1 big files found", waitForResult(home));
        assertEquals(found.toString(), title(home, R.id.home_secondary_title));

        data.edit().putBoolean("big", false).commit();
        // With "big" off the titles are set on the calling thread at once, so no wait is needed.
        Screen.tap(home, R.string.scan);
        assertEquals("0 big files found", title(home, R.id.home_primary_title));
        assertEquals("", title(home, R.id.home_secondary_title));
    }

    static File sparse(File file, long length) throws Exception {
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // setLength extends the file to the given size without writing any bytes.
        out.setLength(length);
        out.close();
        return file;
    }

    private static String waitForResult(HomeActivity home) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s in all, idling the main looper each time so
        // titles posted by the scan thread are applied. On timeout it returns the title as it
        // stands.
        for (int i = 0; i < 100 && !title(home, R.id.home_primary_title).endsWith("found"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return title(home, R.id.home_primary_title);
    }

    private static String title(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
