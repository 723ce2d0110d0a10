package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the account of this device from AppConfig.userInfoUrl and keeps it in app_members and
 * in the AppConfig fields MainActivity reads them into. The callback runs on the main thread,
 * only when an account arrived: MainActivity's callback may start this task again while the
 * account fields are still empty.
 */
public class UserInfoTask extends AsyncTask<Void, Void, JSONObject> {

    public interface UserInfoCallback {
        void onComplete();
    }

    private Context context;
    private UserInfoCallback callback = null;

    public UserInfoTask(Context context) {
        this.context = context;
    }

    public void setCallback(UserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            String url = AppConfig.userInfoUrl + "&vcode=" + AppConfig.sessionName
                    + "&deviceid=" + URLEncoder.encode(AppUtils.getUniqueDeviceId(context), "UTF-8");
            JSONObject reply = new ApiClient().request(url, AppConfig.clientSecret, AppConfig.timeZone);
            if (reply != null) return reply.getJSONObject("user");
        } catch (Exception e) {
            Log.i("user info", e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject user) {
        if (user == null) return;
        try {
            storeAccount(context, user);
        } catch (Exception e) {
            Log.i("user info", e.toString());
            return;
        }
        if (callback != null) callback.onComplete();
    }

    /**
     * Writes an account object of the backend ("uname", "utoken", "uid", "status", "loggedin",
     * "nickname") to app_members and to AppConfig: userId = app_uname, timeZone = app_utoken,
     * currentNickname = app_uid, guestName = app_ustatus, isLoggedIn = app_uloggedin,
     * countryCode = app_nickname. User_Login and FragmentWall_Nickname store their replies here.
     */
    static void storeAccount(Context context, JSONObject user) throws Exception {
        String uname = user.getString("uname");
        String utoken = user.getString("utoken");
        String uid = user.getString("uid");
        String status = user.getString("status");
        boolean loggedIn = user.getString("loggedin").equals("1");
        String nickname = user.getString("nickname");

        SharedPreferences.Editor editor = context.getSharedPreferences("app_members", Context.MODE_PRIVATE).edit();
        editor.putString("app_uname", uname);
        editor.putString("app_utoken", utoken);
        editor.putString("app_uid", uid);
        editor.putString("app_ustatus", status);
        editor.putBoolean("app_uloggedin", loggedIn);
        editor.putString("app_nickname", nickname);
        editor.apply();

        AppConfig.userId = uname;
        AppConfig.timeZone = utoken;
        AppConfig.currentNickname = uid;
        AppConfig.guestName = status;
        AppConfig.isLoggedIn = loggedIn;
        AppConfig.countryCode = nickname;
    }

    // app_members and AppConfig back to a guest with no account: logout
    static void clearAccount(Context context) {
        context.getSharedPreferences("app_members", Context.MODE_PRIVATE).edit()
                .putString("app_uname", "").putString("app_utoken", "").putString("app_uid", "")
                .putString("app_ustatus", "guest").putBoolean("app_uloggedin", false)
                .putString("app_nickname", "").apply();
        AppConfig.userId = "";
        AppConfig.timeZone = "";
        AppConfig.currentNickname = "";
        AppConfig.guestName = "guest";
        AppConfig.isLoggedIn = false;
        AppConfig.countryCode = "";
    }

    // the form fields that tell the backend who asks, as Users' friend request sends them
    static Uri.Builder accountForm(Context context) {
        return new Uri.Builder()
                .appendQueryParameter("uid", AppConfig.userId)
                .appendQueryParameter("utoken", AppConfig.timeZone)
                .appendQueryParameter("key", AppConfig.appKey)
                .appendQueryParameter("os", "1")
                .appendQueryParameter("deviceid", AppUtils.getUniqueDeviceId(context));
    }

    /**
     * Posts a form to url with the secret header, as Users' friend request does, and returns the
     * JSON reply. Call it off the main thread.
     */
    static JSONObject post(String url, Uri.Builder form) throws Exception {
        String query = form.build().getEncodedQuery();
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            urlConnection.setConnectTimeout(22000);
            urlConnection.setReadTimeout(22000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Team-Selector", AppConfig.clientSecret);
            urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(query.getBytes());
            out.flush();
            out.close();

            return new JSONObject(StreamUtils.readString(new BufferedInputStream(urlConnection.getInputStream())));
        } finally {
            urlConnection.disconnect();
        }
    }
}
