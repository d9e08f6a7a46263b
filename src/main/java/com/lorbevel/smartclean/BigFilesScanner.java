/*
 * Walks each given location recursively and adds to the caller's list every regular file of at
 * least 50 MiB whose extension is not in a built-in list of common types. Hidden "safebox" folders
 * and whitelisted paths are skipped. start() sets the primary title and scans synchronously on the
 * calling thread, showing each visited path in the secondary title. getList returns the same list
 * object passed to the constructor, so results accumulate in it.
 */
package com.lorbevel.smartclean;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class BigFilesScanner {
    private HomeActivity context;
    private List<File> list;
    private List<File> whitelist;
    private File[] locations;

    /**
     * The given whitelist is stored as-is, and one fixed app-data folder under Android/data is
     * appended to it, so that folder is never descended into.
     */
    BigFilesScanner(List<File> list, List<File> whitelist, File[] locations, HomeActivity context) {
        this.list = list;
        this.whitelist = whitelist;

        this.whitelist.add(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.google.android.youtube"));
        this.locations = locations;
        this.context = context;
    }

    public void start() {
        onScanStart();
        startBigScan();
    }

    public List<File> getList() {
        return list;
    }

    private void startBigScan() {
        for (File location : locations) {
            scan(location);
        }
    }

    /**
     * Visits depth-first; a null directory, a skipped folder or a path whose listFiles returns
     * null (a plain file, or a folder that cannot be read) ends that branch.
     */
    private void scan(File directory) {
        if(directory == null) return;

        // The progress title is updated before the skip checks, so skipped folders still appear
        // briefly in the secondary title.
        onFileCheck(directory);

        if(isSafeBoxFolder(directory)) return;
        if(whitelist.contains(directory)) return;

        File[] files = directory.listFiles();
        if(files == null) return;

        for(File file : files) {

            if (isSafeBoxFolder(file)) {
                continue;
            }

            // Entries already in the list are not checked again, so running the scan on a
            // pre-filled list adds no duplicates.
            if(list.contains(file)) continue;

            // 50 << 20 is 50 × 1,048,576 = 52,428,800 bytes; a 60 MB ".bin" file qualifies, a 60
            // MB ".mp4" does not, and files below the size are not reported.
            if(file.isFile() &&
                    file.length() >= 50 << 20 &&
                    hasUnrecognisedExtension(file)) {

                // For a file, containsWhitelistFileIn only checks whether that exact file is
                // whitelisted. In that case scan(file) just updates the title and returns at
                // listFiles, so the file is left out of the results.
                if(!containsWhitelistFileIn(file)) {
                    onNewItemFound(file);
                } else {
                    scan(file);
                }
            }
            else if(file.isDirectory()) {
                scan(file);
            }
        }
    }

    /**
     * True only for a directory whose lower-cased name starts with "." and contains "safebox"; for
     * example ".SafeBox_data" matches, while "SafeBox" and a file named ".safebox" do not.
     */
    private boolean isSafeBoxFolder(File fileOrDirectory) {
        String name = fileOrDirectory.getName().toLowerCase();

        if (!fileOrDirectory.isDirectory())
            return false;

        if (!name.startsWith("."))
            return false;

        if (!name.contains("safebox"))
            return false;

        return true;
    }

    /**
     * Returns true if the path itself, or any file found below it, is in the whitelist, using
     * File.equals on the paths. An unreadable directory counts only if the directory itself is
     * listed.
     */
    private boolean containsWhitelistFileIn(File directory) {
        if (whitelist.size() == 0) {return false;}

        if(directory == null) return false;
        if (directory.isFile()) {
            if (whitelist.contains(directory)) {
                return true;
            } else {
                return false;
            }
        }

        File[] files = directory.listFiles();

        if (files == null) {
            if (whitelist.contains(directory)) {
                return true;
            } else {
                return false;
            }
        }

        for (File file : files) {
            if (containsWhitelistFileIn(file)) {
                return true;
            }
        }
        return false;
    }

    private void onNewItemFound(File path) {
        list.add(path);
    }

    private void onScanStart() {
        context.setPrimaryTitle(HomeActivity.msg(R.string.scanning_big, context));
    }

    private void onFileCheck(File file) {
        context.setSecondaryTitle(getRelativeName(file.toString()));
    }

    /**
     * Strips the storage root and the following separator for display; with root
     * "/storage/emulated/0", "/storage/emulated/0/Download/a.bin" becomes "Download/a.bin". The
     * root itself and shorter paths are returned unchanged.
     */
    private String getRelativeName(String path) {
        String root = Environment.getExternalStorageDirectory().toString();
        if (path.length() <= root.length()) {
            return path;
        }
        if (path.startsWith(root)) {
            return path.substring(root.length() + 1);
        }

        return path;
    }

    /**
     * A name without any dot counts as unrecognised. Matching is on the lower-cased name's final
     * suffix, so "Movie.MP4" and "data.tar.gz" are both recognised and ignored.
     */
    private boolean hasUnrecognisedExtension(File file) {
        String name = file.getName().toLowerCase();

        if (!name.contains("."))
            return true;

        String[] ignore = new String[]{
                "3g2",
                "3gp",
                "3gpp",
                "3g2",
                "7z",
                "aac",
                "aif",
                "apk",
                "avi",
                "bmp",
                "c",
                "cmdownload",
                "crdownload",
                "crypt12",
                "csv",
                "db",
                "deb",
                "dmg",
                "doc",
                "docx",
                "epub",
                "exe",
                "exo",
                "flac",
                "flv",
                "fnt",
                "fon",
                "gif",
                "go",
                "gz",
                "h",
                "h264",
                "html",
                "htm",
                "ico",
                "img",
                "iso",
                "jar",
                "java",
                "jpeg",
                "jpg",
                "json",
                "jsp",
                "lua",
                "m4a",
                "m4v",
                "m4p",
                "m4r",
                "man",
                "mid",
                "midi",
                "mkv",
                "mov",
                "mp3",
                "mp4",
                "mpa",
                "mpg",
                "mpeg",
                "msi",
                "obb",
                "odb",
                "odf",
                "odg",
                "odm",
                "odp",
                "ods",
                "odt",
                "ogg",
                "otf",
                "out",
                "pak",
                "pdf",
                "php",
                "pkg",
                "png",
                "pps",
                "ppt",
                "pptx",
                "ppsx",
                "psd",
                "py",
                "rtf",
                "rar",
                "rm",
                "ram",
                "rpm",
                "sh",
                "sql",
                "sqlite",
                "swf",
                "swift",
                "tar",
                "taz",
                "tbz",
                "txt",
                "tgz",
                "ttf",
                "tte",
                "tz",
                "tzb",
                "vcf",
                "vob",
                "wav",
                "wma",
                "wmv",
                "webm",
                "xcf",
                "xhtml",
                "xls",
                "xlsx",
                "xml",
                "zip",
                "zipx"
        };

        // Returns false at the first listed extension the name ends with after a dot; "clip.mp4"
        // stops at "mp4", while "clip.mp4.part" matches nothing and counts as unrecognised.
        for (String extension : ignore) {
            if (name.endsWith("." + extension))
                return false;
        }

        return true;
    }
}
