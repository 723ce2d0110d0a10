/*
 * Builds the preference list from the screens_settings XML and hooks the "clearappdata" item to a
 * confirmation dialog. Control runs from the click through confirmClearAppData to clearAppData,
 * which calls deleteContents to walk the cache folder recursively. The state it touches is shared
 * with the rest of the app: the default preferences, the "app_members" preferences, files in the
 * app's files folder, the cache folder and the AppConfig.appDataCleared flag. Cancelling the
 * dialog leaves everything as it was.
 */
package www.osfplinks.com;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import zalvirex.api.AppConfig;

/**
 * The app's settings: the default-preference keys the main screen, the links page and the wall
 * read (language, link display, connectivity bar, next match box, wall options), and "Clear app
 * data". MainActivity reads them all again when this screen returns (request 5).
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.screens_settings);
        // The XML must define a preference with key "clearappdata"; otherwise findPreference gives
        // null and this line throws.
        findPreference("clearappdata").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmClearAppData();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void confirmClearAppData() {
        AlertDialog.Builder builder;
        // In dark mode the dark dialog style is used so the dialog matches the rest of the app.
        if (AppConfig.darkMode)
            builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
        else
            builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.screens_settings_clear));
        builder.setMessage(getResources().getString(R.string.screens_settings_clear_summary) + "?");
        builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                clearAppData();
            }
        });
        // With no listener, Cancel only closes the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Removes the settings, the account kept on this device (app_members) and the saved content
     * (the app_* files and the cache folder), then returns to the main screen, which sees
     * AppConfig.appDataCleared and builds itself again from scratch.
     */
    void clearAppData() {
        // commit writes synchronously, unlike apply, so the cleared preferences are on disk before
        // the main screen rebuilds from them.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        getSharedPreferences("app_members", MODE_PRIVATE).edit().clear().commit();
        File[] files = getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files at the top of the files folder whose names begin with "app_"
                // are removed; folders and other files stay.
                if (file.isFile() && file.getName().startsWith("app_"))
                    file.delete();
            }
        }
        // Only the contents go; the cache folder itself is kept for later use.
        deleteContents(getCacheDir());
        // Set before finish so the flag is already true when the main screen resumes.
        AppConfig.appDataCleared = true;
        finish();
    }

    private void deleteContents(File dir) {
        // listFiles gives null for a path that is not a readable folder; returning ends the
        // recursion there.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            // Folders are emptied first because File.delete removes a folder only when it is
            // empty.
            if (file.isDirectory())
                deleteContents(file);
            file.delete();
        }
    }
}
