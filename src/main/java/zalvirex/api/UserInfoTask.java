/*
 * Holds the account code several screens share. A task loads this device's account. Helpers write
 * the account to, or clear it from, both app_members and AppConfig. The file also has the common
 * form fields, the status messages, and a small runner that performs a JSON call off the main
 * thread and passes the reply back. A screen builds a form with accountForm or its own fields and
 * hands it to post with a Reply. On the main thread it then gets either the parsed reply or null.
 */
package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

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
    /**
     * Null unless set, in which case a stored account triggers no callback.
     */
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
            // Only the device id is URL-encoded. Because the parameters start with &, userInfoUrl
            // is expected to carry a query already.
            String url = AppConfig.userInfoUrl + "&vcode=" + AppConfig.versionCode
                    + "&deviceid=" + URLEncoder.encode(AppUtils.getUniqueDeviceId(context), "UTF-8");
            JSONObject reply = new ApiClient().request(url, AppConfig.clientSecret, AppConfig.userToken);
            // A missing reply, a reply without a "user" object, or any exception all end in null,
            // which onPostExecute treats as no account.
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
            // If a field is missing, storeAccount throws before writing anything, so nothing is
            // stored and the callback is skipped.
            storeAccount(context, user);
        } catch (Exception e) {
            Log.i("user info", e.toString());
            return;
        }
        if (callback != null) callback.onComplete();
    }

    /**
     * Writes an account object of the backend ("uname", "utoken", "uid", "status", "loggedin",
     * "nickname") to app_members and to AppConfig: userId = app_uname, userToken = app_utoken,
     * userUid = app_uid, userStatus = app_ustatus, isLoggedIn = app_uloggedin,
     * nickname = app_nickname. User_Login and FragmentWall_Nickname store their replies here.
     */
    static void storeAccount(Context context, JSONObject user) throws Exception {
        // All six reads come before any write. A reply lacking any key throws JSONException and
        // leaves both the preferences and AppConfig unchanged.
        String uname = user.getString("uname");
        String utoken = user.getString("utoken");
        String uid = user.getString("uid");
        String status = user.getString("status");
        // Only the string "1" counts as logged in; anything else, such as "0" or "true", gives
        // false.
        boolean loggedIn = user.getString("loggedin").equals("1");
        String nickname = user.getString("nickname");

        SharedPreferences.Editor editor = context.getSharedPreferences("app_members", Context.MODE_PRIVATE).edit();
        editor.putString("app_uname", uname);
        editor.putString("app_utoken", utoken);
        editor.putString("app_uid", uid);
        editor.putString("app_ustatus", status);
        editor.putBoolean("app_uloggedin", loggedIn);
        editor.putString("app_nickname", nickname);
        // apply() writes the preferences in the background. AppConfig below is updated at once, so
        // callers can read the account as soon as this returns.
        editor.apply();

        AppConfig.userId = uname;
        AppConfig.userToken = utoken;
        AppConfig.userUid = uid;
        AppConfig.userStatus = status;
        AppConfig.isLoggedIn = loggedIn;
        AppConfig.nickname = nickname;
    }

    // app_members and AppConfig back to a guest with no account: logout
    static void clearAccount(Context context) {
        // Resets the same six keys storeAccount writes, with status "guest" and logged out, then
        // mirrors that into AppConfig.
        context.getSharedPreferences("app_members", Context.MODE_PRIVATE).edit()
                .putString("app_uname", "").putString("app_utoken", "").putString("app_uid", "")
                .putString("app_ustatus", "guest").putBoolean("app_uloggedin", false)
                .putString("app_nickname", "").apply();
        AppConfig.userId = "";
        AppConfig.userToken = "";
        AppConfig.userUid = "";
        AppConfig.userStatus = "guest";
        AppConfig.isLoggedIn = false;
        AppConfig.nickname = "";
    }

    // the form fields that tell the backend who asks, as Users' friend request sends them
    static Uri.Builder accountForm(Context context) {
        // Each call returns a new builder that callers append their own fields to. The uid field
        // takes AppConfig.userId, which storeAccount fills from the reply's uname.
        return new Uri.Builder()
                .appendQueryParameter("uid", AppConfig.userId)
                .appendQueryParameter("utoken", AppConfig.userToken)
                .appendQueryParameter("key", AppConfig.appKey)
                .appendQueryParameter("os", "1")
                .appendQueryParameter("deviceid", AppUtils.getUniqueDeviceId(context));
    }

    static JSONObject post(String url, Uri.Builder form) throws Exception {
        // A reply that is not JSON makes the constructor throw, and Call turns that into a null
        // reply.
        return new JSONObject(WallFragment.postForm(url, form));
    }

    // posts a form to a page off the main thread, then hands its reply to the screen
    static void post(final String url, final Uri.Builder form, Reply done) {
        // Each call builds a new one-shot task. The form is read later, on the background thread,
        // when the post runs.
        new Call(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return post(url, form);
            }
        }, done).execute();
    }

    // what a screen does on the main thread with a call's reply (null when it failed)
    interface Reply {
        void on(JSONObject reply) throws Exception;
    }

    // runs a call (an account call, or a page's post) off the main thread, then hands its reply to the screen
    static class Call extends AsyncTask<Void, Void, JSONObject> {
        Callable<JSONObject> work;
        Reply done;

        Call(Callable<JSONObject> work, Reply done) {
            this.work = work;
            this.done = done;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Any exception from the work becomes a null reply, so done runs once with either
                // a reply or null, unless the task is cancelled.
                return work.call();
            } catch (Exception e) {
                Log.i("account call", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            try {
                // An exception thrown by the screen's handler is only logged, so a Reply may
                // throw, as User_Login's storeAccount call can.
                done.on(reply);
            } catch (Exception e) {
                Log.i("account call", e.toString());
            }
        }
    }

    // the message for a reply status other than "ok"
    static String messageFor(JSONObject reply) {
        // A null reply and a reply without "status" both map to "", the connection message. For
        // example, {"status":"taken"} gives the nickname-in-use text, and any unlisted status
        // falls to the default.
        String status = reply == null ? "" : reply.optString("status");
        switch (status) {
            case "": return "Error connecting to the server. Please try again";
            case "wrongpass": return "The password is not correct";
            case "notfound": return "No account was found";
            case "deleted": return "This account has been deleted";
            case "exists": return "This user name or email is already taken";
            case "wrongcode": return "The activation code is not correct";
            case "taken": return "This nickname is already in use. Please choose another one";
            case "invalid": return "This nickname is not valid";
            case "banned": return "This nickname is not allowed";
            case "blocked": return "You cannot send messages to this user";
            case "notfriend": return "You can send messages only to your friends";
            default: return "The action could not be completed. Please try again";
        }
    }
}
