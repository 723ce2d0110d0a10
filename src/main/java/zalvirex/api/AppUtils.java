/*
 * Static helpers used across screens, with no state of their own. The state they touch is in
 * AppConfig (darkMode, the colours, advertisingId, fcmRegistering, deviceUrl, versionCode,
 * clientSecret) and in the default preferences ("unique_id", "fcmtoken"). Registration runs as a
 * chain of steps. registerFcmToken sets the busy flag and starts TokenTask, whose background step
 * gets a token and an advertising id. TokenTask's main-thread step then builds the device URL and
 * starts RegistrationTask, which clears the flag when it finishes. Several methods only forward to
 * another under a second name.
 */
package zalvirex.api;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

// helpers shared by the app's screens: network state, messages, device ids, files and registration
public class AppUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which makes the result
        // false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    // an ad's link opens only while the device is online
    public static boolean canOpenLink(Context context) {
        return isOnline(context);
    }

    public static boolean isDebuggable(Context context) {
        // Tests the debuggable bit of the application flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTablet(Context context) {
        // The mask isolates the screen-size bits; the size constants rise from small to xlarge, so
        // the comparison is true for large and xlarge screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // true when the variant of the layout resolved for this configuration has the sources pane
    public static boolean isTwoPaneLayout(int layoutRes, Context context) {
        try {
            // The whole layout is inflated on every call just to test for one view. The resource
            // system picks the variant for the current configuration, such as a landscape or
            // large-screen folder, which is why the answer can differ between devices and
            // orientations.
            View view = LayoutInflater.from(context).inflate(layoutRes, null);
            return view.findViewById(R.id.sourceslistlayout) != null;
        } catch (Exception e) {
            Log.d("AppUtils", e.toString());
            return false;
        }
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(String message, Context context) {
        // Defaults to a dialog that back can close and that never closes on its own.
        showMessage(message, context, true, 0);
    }

    // a message box with an OK button; closes itself after dismissAfterMillis when that is above 0
    public static void showMessage(String message, Context context, boolean cancelable, int dismissAfterMillis) {
        AlertDialog.Builder builder;
        if (AppConfig.darkMode)
            builder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
        else
            builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        if (dismissAfterMillis > 0) {
            // new Handler() binds to the calling thread's looper, so this must be called from a
            // thread that has one, normally the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // By the time the delay ends the user may have closed the dialog or its
                    // activity may be gone; the isShowing check and the empty catch keep the timer
                    // from crashing.
                    try {
                        if (alert.isShowing())
                            alert.dismiss();
                    } catch (Exception e) {
                    }
                }
            }, dismissAfterMillis);
        }
    }

    public static void copyToClipboard(Context context, String text, String toastMessage) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        showToast(toastMessage, context);
    }

    public static float dp2px(float dp, Context context) {
        // For example, 16 dp on a screen of density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // server text (may hold HTML) for display
    public static CharSequence toDisplayText(String text) {
        // API 24 and later take a flags argument; LEGACY mode keeps the parsing of the older
        // one-argument form used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(text);
    }

    // the date or score text of a fixture as sent by the server, for display
    public static CharSequence formatDate(String text) {
        return toDisplayText(text);
    }

    // external true: the default browser; otherwise a custom tab in the app's colour
    public static void openUrl(String url, Context context, boolean external) {
        Uri uri = Uri.parse(url);
        if (external) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // resolveActivity is null when no installed app can open the link, and then nothing
            // happens.
            if (intent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(intent);
            return;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // The toolbar takes the dark background in dark mode, else the primary colour, matching
        // the app's own bars.
        builder.setToolbarColor(AppConfig.darkMode ? AppConfig.colorBackground : AppConfig.colorPrimary);
        try {
            builder.build().launchUrl(context, uri);
        } catch (Exception e) {
            // A launch failure, for example with no browser installed, is only logged.
            Log.d("AppUtils", e.toString());
        }
    }

    // "HH:mm" times; the window may run past midnight (19:00 to 07:00)
    public static boolean isInQuietHours(String start, String end) {
        try {
            Calendar now = Calendar.getInstance();
            int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int from = minutesOfDay(start);
            int to = minutesOfDay(end);
            // Start is inclusive and end exclusive. For 19:00 to 07:00, from is 1140 and to is
            // 420: at 22:30 (1350) the second test is true, at 06:00 (360) it is true through
            // current < to, and at 08:00 (480) it is false. Equal start and end make an empty
            // window that is never true.
            if (from <= to)
                return current >= from && current < to;
            return current >= from || current < to;
        } catch (Exception e) {
            // Malformed times make the answer false, so nothing counts as quiet.
            return false;
        }
    }

    private static int minutesOfDay(String time) {
        String[] parts = time.split(":");
        // "7:05" gives 7 × 60 + 5 = 425. A value without a colon, such as "0705", throws, and the
        // caller catches it.
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // an id of this device built from its hardware description
    public static String getDeviceId() {
        // A name-based UUID is deterministic, so every device with the same build values gets the
        // same id; the bytes use the platform's default charset.
        String description = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(description.getBytes()).toString();
    }

    public static String getDeviceId(Context context) {
        return getUniqueDeviceId(context);
    }

    // the random id the app keeps in the preference "unique_id"
    public static String getUniqueDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString("unique_id", "");
        // The first call creates and stores a random id and later calls return it.
        // Settings.clearAppData clears the default preferences, so after that a new id is made.
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("unique_id", id).apply();
        }
        return id;
    }

    // keys whose value equals value, comma separated
    public static String joinKeysWithValue(HashMap<String, String> map, String value) {
        StringBuilder keys = new StringBuilder();
        // A null map gives "". value must not be null, since equals is called on it.
        if (map == null)
            return "";
        // HashMap iteration order is unspecified. For {a=1, b=0, c=1} and "1" the result is "a,c"
        // or "c,a".
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                if (keys.length() > 0)
                    keys.append(",");
                keys.append(entry.getKey());
            }
        }
        return keys.toString();
    }

    // keeps the map in the app's files, so it survives a restart
    public static void saveMap(HashMap<String, String> map, Context context, String fileName) {
        try {
            // The map is written with Java serialization, replacing any earlier file of that name.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            out.writeObject(map);
            out.close();
        } catch (Exception e) {
            Log.d("AppUtils", e.toString());
        }
    }

    // the saved map, or an empty one when nothing was saved
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> loadMap(Context context, String fileName) {
        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
            // A missing file, or content that is not a serialized map, ends in the catch and gives
            // an empty map. The cast does not check the element types.
            HashMap<String, String> map = (HashMap<String, String>) in.readObject();
            in.close();
            if (map != null)
                return map;
        } catch (Exception e) {
            Log.d("AppUtils", e.toString());
        }
        return new HashMap<String, String>();
    }

    /**
     * Registers the device for pushes: the FCM token (a new one from Firebase, else the stored
     * one) and the advertising id (AppConfig.advertisingId) go to AppConfig.deviceUrl.
     * AppConfig.fcmRegistering stays set until the registration has been sent.
     */
    public static void registerFcmToken(Context context, String storedToken) {
        // Set before the task starts, so the flag reads true at once, even before the background
        // work begins.
        AppConfig.fcmRegistering = true;
        // The application context is passed so the task does not hold on to an activity.
        new TokenTask(context.getApplicationContext(), storedToken).execute();
    }

    private static class TokenTask extends AsyncTask<Void, Void, String[]> {
        private Context context;
        private String storedToken;

        TokenTask(Context context, String storedToken) {
            this.context = context;
            this.storedToken = storedToken;
        }

        protected String[] doInBackground(Void... params) {
            String token = storedToken;
            try {
                // Blocks this background thread for at most 20 seconds; Tasks.await must not run
                // on the main thread. A token received is also stored as "fcmtoken".
                token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId(), 20, TimeUnit.SECONDS).getToken();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fcmtoken", token).apply();
            } catch (Throwable e) {
                // Firebase not reachable: the stored token is sent
                Log.d("FCM", e.toString());
            }
            String advertisingId = "";
            try {
                // Any failure here leaves the id as "".
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Throwable e) {
                Log.d("FCM", e.toString());
            }
            return new String[]{token, advertisingId};
        }

        protected void onPostExecute(String[] result) {
            // An empty or null id keeps whatever AppConfig.advertisingId already held.
            if (result[1] != null && !result[1].equals(""))
                AppConfig.advertisingId = result[1];
            // With no token there is nothing to send; clearing the flag lets a later registration
            // start.
            if (result[0] == null || result[0].equals("")) {
                AppConfig.fcmRegistering = false;
                return;
            }
            try {
                // The result looks like deviceUrl followed by
                // "?deviceID=...&registrationID=...&vcode=...&osver=...&diaf=...". deviceUrl must
                // have no query of its own, and a null AppConfig.advertisingId makes encode throw,
                // which the catch turns into a cleared flag.
                String url = AppConfig.deviceUrl + "?deviceID=" + URLEncoder.encode(getUniqueDeviceId(context), "UTF-8")
                        + "&registrationID=" + URLEncoder.encode(result[0], "UTF-8")
                        + "&vcode=" + AppConfig.versionCode
                        + "&osver=" + Build.VERSION.SDK_INT
                        + "&diaf=" + URLEncoder.encode(AppConfig.advertisingId, "UTF-8");
                // The app's secret goes in as the second parameter, which ApiClient.get sends as
                // the "Team-Selector" header.
                new RegistrationTask().execute(url, AppConfig.clientSecret);
            } catch (Exception e) {
                AppConfig.fcmRegistering = false;
            }
        }
    }

    // sends a device registration (params: url, secret); the reply is not used
    public static class RegistrationTask extends AsyncTask<String, Void, Void> {

        public RegistrationTask() {
        }

        protected Void doInBackground(String... params) {
            try {
                ApiClient.get(params[0], params[1]);
            } catch (Exception e) {
                Log.d("registration", e.toString());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Runs on the main thread after the request, successful or not, so the flag is always
            // cleared at the end of the chain.
            AppConfig.fcmRegistering = false;
        }
    }
}
