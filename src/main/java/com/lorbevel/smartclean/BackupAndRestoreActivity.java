/*
 * Saves the scan settings and the blacklist and whitelist database tables to one encrypted JSON
 * file in the external storage root, and restores them from it. backupNewWay reads the preferences
 * and both tables, pretty-prints them as JSON, writes the text and then encrypts the file with
 * FileCrypt. restoreNewWay decrypts the file, parses it and re-encrypts it. It then writes the
 * settings back into the "data" preferences and adds any list entries the database lacks. The
 * blacklist and whitelist fields are scratch state shared by these steps, so they are refilled
 * from the database at the start of each operation.
 */
package com.lorbevel.smartclean;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupAndRestoreActivity extends AppCompatActivity {
    EditText etFileName;
    RelativeLayout layout;
    SharedPreferences data;
    SharedPreferences.Editor editor;

    /**
     * Filled from the database by getBlacklist and getWhitelist, then replaced with the backup's
     * lists during a restore before setBlacklist and setWhitelist read them.
     */
    String[] blacklist;
    String[] whitelist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_and_restore);

        setStatusBarGradiant(this);

        this.etFileName = findViewById(R.id.backuprestore_filename);
        this.layout = findViewById(R.id.backuprestore_layout);
        // This is the same "data" preferences file that AboutActivity writes the activation flag
        // to; one editor is kept and committed once per restore.
        this.data = getSharedPreferences("data", MODE_PRIVATE);
        this.editor = data.edit();
        this.etFileName.setText("Smart Clean Data.bak");
    }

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
     * Checks whether the target file exists before the name is validated, and when it does, asks
     * for confirmation; only the Yes button goes on to write and overwrite. After show(), the
     * dialog buttons exist and can be restyled: Yes in bold red, No in bold.
     */
    public void backup(View v) {
        File backupFile = new File(Environment.getExternalStorageDirectory() + "/" + etFileName.getText().toString().trim());
        if (backupFile.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setTitle(Html.fromHtml("<font color='#ff0000'>" + msg(R.string.file_exist) + "</font>"));
            builder.setMessage(msg(R.string.file_exist_message));
            builder.setPositiveButton(msg(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backupNewWay();
                }
            });
            builder.setNegativeButton(msg(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if( positiveButton != null) {
                positiveButton.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                positiveButton.setTypeface(positiveButton.getTypeface(), Typeface.BOLD);
            }
            if( negativeButton != null) {
                negativeButton.setTypeface(negativeButton.getTypeface(), Typeface.BOLD);
            }
        } else {
            backupNewWay();
        }
    }

    /**
     * Returns true only when the JSON was built, the name passed validation, and both the write
     * and the encryption finished without an exception. Each failure path shows its own snackbar
     * and returns false.
     */
    public boolean backupNewWay() {
        getBlacklist();
        getWhitelist();

        // Backup keys differ from the preference keys (for example "log" is stored as "logScan"),
        // and restoreNewWay maps them back. The defaults passed to getBoolean mean a setting that
        // was never changed is still saved with a value.
        JSONObject json = new JSONObject();
        String jsonText = "";

        try {
            // Fill the JSON object
            json.put("logScan", data.getBoolean("log", true));
            json.put("cacheScan", data.getBoolean("cache", true));
            json.put("temporaryScan", data.getBoolean("temporary", true));
            json.put("duplicateScan", data.getBoolean("duplicate", true));
            json.put("hiddenScan", data.getBoolean("hidden", false));
            json.put("blacklistScan", data.getBoolean("blacklist", true));
            json.put("extensionScan", data.getBoolean("blacklistExtension", false));
            json.put("bigScan", data.getBoolean("big", false));
            json.put("emptyScan", data.getBoolean("empty", false));
            json.put("autoclean", data.getBoolean("autoclean", false));
            json.put("showFileSize", data.getBoolean("showFileSize", true));
            json.put("tips", data.getBoolean("tips", true));
            // Missing text settings fall back to the default extensions resource and to the
            // external storage root as the scan location.
            json.put("extensions", data.getString("extensions", getResources().getString(R.string.default_extensions)));
            json.put("location", data.getString("location", Environment.getExternalStorageDirectory().toString()));
            json.put("blacklist", getJsonArray(new ArrayList<String>(Arrays.asList(blacklist))));
            json.put("whitelist", getJsonArray(new ArrayList<String>(Arrays.asList(whitelist))));

            // An indent of 4 gives human-readable output; if any put or the toString call throws,
            // jsonText stays empty and the else branch below reports an unknown error.
            jsonText = json.toString(4);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonText.length() > 0) {
            PrintWriter writer;

            if (!hasValidFileName() ) {
                showSnackBarLong(msg(R.string.invalid_file));
                return false;
            } else {
                try {
                    // The trimmed name is joined directly onto the external storage root, which is
                    // why hasValidFileName must pass first. For example, "Smart Clean Data.bak"
                    // becomes "<root>/Smart Clean Data.bak".
                    String fileLocation = Environment.getExternalStorageDirectory().toString() + "/" + etFileName.getText().toString().trim();
                    writer = new PrintWriter(fileLocation);
                    writer.write(jsonText);
                    writer.flush();
                    writer.close();

                    // The plain JSON is first written and closed, and only then handed to
                    // FileCrypt for encryption, so the file must already be complete on disk when
                    // encrypt runs.
                    FileCrypt fc=new FileCrypt(new File(fileLocation));
                    fc.encrypt("BACKUP_PASSPHRASE_PLACEHOLDER");

                    showSnackBarLong(msg(R.string.backup_complete));
                } catch (IOException ex) {
                    showSnackBarLong(msg(R.string.file_write_err));
                    ex.printStackTrace();
                    return false;
                } catch (Exception ex) {
                    showSnackBarLong(msg(R.string.unknown_err));
                    ex.printStackTrace();
                    return false;
                }
            }
        } else {
            showSnackBarLong(msg(R.string.unknown_err));
            return false;
        }
        return true;
    }

    /**
     * Unlike backup, the name is validated before the existence check; a missing file gives the
     * "file does not exist" snackbar instead of an error.
     */
    public void restore(View v) {
        if (!hasValidFileName() ) {
            showSnackBarLong(msg(R.string.invalid_file));
            return;
        } else {
            File backupFile = new File(Environment.getExternalStorageDirectory() + "/" + etFileName.getText().toString().trim());
            if (backupFile.exists()) {
                restoreNewWay();
            } else {
                showSnackBarLong(msg(R.string.file_unexist));
            }
        }
    }

    public boolean restoreNewWay() {
        getBlacklist();
        getWhitelist();

        String path = Environment.getExternalStorageDirectory().toString() + "/" +  etFileName.getText().toString().trim();

        // Decrypting comes before parsing because the file holds the encrypted form that
        // backupNewWay produced.
        try {
            FileCrypt fc=new FileCrypt(new File(path));
            fc.decrypt("BACKUP_PASSPHRASE_PLACEHOLDER");

            JSONObject jsonObj;
            // The finally block re-encrypts the file even when reading or parsing throws. A
            // corrupt backup is therefore returned to its encrypted state before the outer catch
            // reports the error.
            try {
                jsonObj = new JSONObject(getFileContents(path));
            } finally {
                fc.encrypt("BACKUP_PASSPHRASE_PLACEHOLDER");
            }

            // Fill technical data
            editor.putBoolean("log",  jsonObj.getBoolean("logScan"));
            editor.putBoolean("cache",  jsonObj.getBoolean("cacheScan"));
            editor.putBoolean("temporary",  jsonObj.getBoolean("temporaryScan"));
            editor.putBoolean("duplicate",  jsonObj.getBoolean("duplicateScan"));
            editor.putBoolean("hidden",  jsonObj.getBoolean("hiddenScan"));
            editor.putBoolean("blacklist",  jsonObj.getBoolean("blacklistScan"));

            // The three pro-only scan flags are restored only when this device is already marked
            // "pro_activated"; otherwise the current values are kept whatever the backup holds.
            if (data.getString("activated", "not_activated").equals("pro_activated")) {
                editor.putBoolean("blacklistExtension", jsonObj.getBoolean("extensionScan"));
                editor.putBoolean("big", jsonObj.getBoolean("bigScan"));
                editor.putBoolean("empty", jsonObj.getBoolean("emptyScan"));
            }

            editor.putBoolean("autoclean", jsonObj.getBoolean("autoclean"));
            // These two keys are read in their own try block, so a backup that lacks them still
            // restores everything else. If "showFileSize" is present but "tips" is missing, only
            // showFileSize is staged.
            try {
                editor.putBoolean("showFileSize",  jsonObj.getBoolean("showFileSize"));
                editor.putBoolean("tips",  jsonObj.getBoolean("tips"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            editor.putString("location", jsonObj.getString("location"));
            editor.putString("extensions", jsonObj.getString("extensions"));

            // The preferences are committed before the lists are read. If a list key is then
            // missing, getJSONArray throws into the outer catch: the settings stay restored, but
            // the user sees an unknown-error snackbar.
            editor.commit();

            // The fields are overwritten with the backup's lists here, and setBlacklist and
            // setWhitelist depend on this order to know what to insert.
            ArrayList<String> blacklistList = getArrayList("blacklist", jsonObj);
            blacklist = blacklistList.toArray(new String[blacklistList.size()]);
            ArrayList<String> whitelistList = getArrayList("whitelist", jsonObj);
            whitelist = whitelistList.toArray(new String[whitelistList.size()]);

            // These calls merge rather than replace: database entries that are not in the backup
            // are kept, and only missing paths are inserted.
            setBlacklist();
            setWhitelist();
            showSnackBarLong(msg(R.string.restore_complete));
        } catch (Exception ex) {
            showSnackBarLong(msg(R.string.unknown_err));
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Accepts only letters, digits, '.', '-', space and '_'; for example "backup_1.bak" passes,
     * while "dir/backup.bak" fails on '/'. An empty name has no characters to reject and so
     * passes.
     */
    private boolean hasValidFileName() {
        String input = etFileName.getText().toString().trim();
        for (int i = 0; i < input.length(); i++) {
            if ( !Character.isLetterOrDigit(input.charAt(i)) &&
                    ((input.charAt(i) != '.') && (input.charAt(i) != '-') &&
                            (input.charAt(i) != ' ') && (input.charAt(i) != '_'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The snackbar is anchored to the root layout, given a transparent background and 13dp text
     * using the support library's snackbar_text view.
     */
    private void showSnackBarLong(String text) {
        Snackbar snackbar = Snackbar.make(layout, text, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(getResources().getColor(R.color.colorTransparent));

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        snackbar.show();
    }

    /**
     * Column index 1 of each row is taken as the stored path; the getCount check only skips the
     * loop for an empty cursor, which moveToNext would also do.
     */
    private void getBlacklist() {
        ArrayList<String> tempList = new ArrayList<>();
        DatabaseHelper myDB = new DatabaseHelper(this);
        Cursor res = myDB.getBlacklistItems();

        if(res.getCount() != 0) {
            while (res.moveToNext()) {
                tempList.add(res.getString(1));
            }
        }

        res.close();
        myDB.close();

        blacklist = tempList.toArray(new String[tempList.size()]);
    }

    private void getWhitelist() {
        ArrayList<String> tempList = new ArrayList<>();
        DatabaseHelper myDB = new DatabaseHelper(this);
        Cursor res = myDB.getWhitelistItems();

        if(res.getCount() != 0) {
            while (res.moveToNext()) {
                tempList.add(res.getString(1));
            }
        }

        res.close();
        myDB.close();

        whitelist = tempList.toArray(new String[tempList.size()]);
    }

    /**
     * Reads the current database rows first so that only paths not already stored are inserted;
     * the cursor and helper are closed after the inserts.
     */
    private void setBlacklist() {
        ArrayList<String> tempList = new ArrayList<>();
        DatabaseHelper myDB = new DatabaseHelper(this);
        Cursor res = myDB.getBlacklistItems();

        if(res.getCount() != 0) {
            while (res.moveToNext()) {
                tempList.add(res.getString(1));
            }
        }

        for (String location : blacklist) {
            if (!tempList.contains(location)) {
                myDB.insertBlacklistItem(location);
            }
        }
        res.close();
        myDB.close();
    }

    private void setWhitelist() {
        ArrayList<String> tempList = new ArrayList<>();
        DatabaseHelper myDB = new DatabaseHelper(this);
        Cursor res = myDB.getWhitelistItems();

        if(res.getCount() != 0) {
            while (res.moveToNext()) {
                tempList.add(res.getString(1));
            }
        }

        for (String location : whitelist) {
            if (!tempList.contains(location)) {
                myDB.insertWhitelistItem(location);
            }
        }
        res.close();
        myDB.close();
    }

    /**
     * Appends each line plus "\n". On a read error it shows a snackbar and returns whatever was
     * read, possibly an empty string, which then makes the JSONObject constructor throw in
     * restoreNewWay.
     */
    private String getFileContents(String path) {
        String fileContent = "";
        try {
            Scanner sc = new Scanner(new File(path));
            while (sc.hasNext()) {
                fileContent += sc.nextLine() + "\n";
            }
            sc.close();
        } catch (Exception ex) {
            showSnackBarLong(msg(R.string.unknown_err));
            ex.printStackTrace();
        }

        System.out.println("TEST ID: " + fileContent);

        return fileContent;
    }

    /**
     * getJSONArray throws when the key is absent or is not an array; each element is converted
     * with getString, so non-string values come back in text form.
     */
    private ArrayList<String> getArrayList(String key, JSONObject jsonObj) throws Exception {
        ArrayList<String> tempArrayList = new ArrayList<String>();
        JSONArray jsonArray = jsonObj.getJSONArray(key);

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                tempArrayList.add(jsonArray.getString(i));
            }
        }

        return tempArrayList;
    }

    /**
     * A null list produces an empty JSON array rather than an error.
     */
    private JSONArray getJsonArray(ArrayList<String> arrayList) {
        JSONArray jsonArray = new JSONArray();

        if (arrayList != null) {
            for (String item : arrayList) {
                jsonArray.put(item);
            }
        }

        return jsonArray;
    }

    /**
     * Looks up a string resource in the current configuration's language.
     */
    private String msg(int resource) {
        return getResources().getString(resource);
    }
}
