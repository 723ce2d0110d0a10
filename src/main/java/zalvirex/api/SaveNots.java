/*
 * onCreate loads each switch from its preference key, and save reads them all back in the same
 * index order. Save writes the preferences and the query parameters in a single loop, hands the
 * URL to a background task and closes the screen at once. The server's reply is checked only after
 * the screen is gone, so a failure surfaces as a toast.
 */
package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Notification settings: which pushes are shown (links and alerts, wall, polls, private messages)
 * and how (sound, image in link notifications). Save keeps them in the default preferences, where
 * the push service reads them, and sends them to the server with this device's id. Back leaves
 * them as they were.
 */
public class SaveNots extends AppCompatActivity {

    // preference keys, in the order of the switches below; all default to on
    static final String[] KEYS = {"pushnots", "pushnotswall", "pushnotspoll", "pushnotsprivatemsg", "pushnotssound", "pushnotsimg"};
    /**
     * Filled in onCreate; save indexes it alongside KEYS, so it must run after onCreate.
     */
    private final Switch[] switches = new Switch[KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_activity_save_nots);

        // Must stay in the same order as KEYS, or each switch would be loaded from and saved under
        // another switch's key.
        int[] ids = {R.id.switchpushnots, R.id.switchpushnotswall, R.id.switchpushnotspoll,
                R.id.switchpushnotsprivatemsg, R.id.switchpushnotssound, R.id.switchpushnotsimg};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < KEYS.length; i++) {
            switches[i] = findViewById(ids[i]);
            switches[i].setChecked(prefs.getBoolean(KEYS[i], true));
        }

        Button saveButton = findViewById(R.id.notssave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Each parameter is appended with "&", e.g. "&deviceID=...&pushnots=1&pushnotswall=0...".
        StringBuilder url = new StringBuilder(AppConfig.deviceNotsUrl);
        try {
            // "&deviceID=" is appended before the id is fetched and encoded, so if either throws,
            // the URL carries an empty deviceID and the switches are still sent.
            url.append("&deviceID=").append(URLEncoder.encode(AppUtils.getUniqueDeviceId(this), "UTF-8"));
        } catch (Exception e) {
        }
        for (int i = 0; i < KEYS.length; i++) {
            editor.putBoolean(KEYS[i], switches[i].isChecked());
            url.append("&").append(KEYS[i]).append("=").append(switches[i].isChecked() ? "1" : "0");
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the new values are readable before the request finishes.
        editor.apply();
        // The application context is passed because the activity finishes on the next line while
        // the task still needs a context for its toast.
        new SendTask(getApplicationContext()).execute(url.toString(), AppConfig.clientSecret);
        finish();
    }

    /**
     * Sends the settings (params: url, secret). The reply is {"status":"ok"}; anything else is
     * told to the user, whose settings on the device stay in force.
     */
    private static class SendTask extends AsyncTask<String, Void, JSONObject> {
        private final Context context;

        SendTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return new ApiClient().fetchJson(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // optString gives "" for a missing status, so a reply without one also counts as a
            // failure, as does a null reply.
            if (reply == null || !reply.optString("status").equals("ok"))
                AppUtils.showToast("Notification settings could not be sent to the server", context);
        }
    }
}
