/*
 * Shows the user's account state and runs the account actions that state allows. showAccount
 * builds the labels and button visibility from AppConfig. Each action button goes through start(),
 * which checks busy and the connection, runs the request in a UserInfoTask.Call and handles the
 * reply in the matching branch. A successful activation, logout or deletion updates the stored
 * account and ends the screen through finishWith, while a saved nickname keeps it open. Login
 * needs no request.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * The account and nickname screen (AppConfig.nicknameRequestCode, which is
 * MyApplicationVariables.profileRequestCode). It returns RESULT_OK with the String extra "action":
 * "gotologin" (a guest asks to log in), "activated" (a pending account entered its code) or
 * "logout" (logged out, or the account was deleted).
 */
public class FragmentWall_Nickname extends AppCompatActivity {

    /**
     * Codes for the kind argument of start(). Any kind other than save and activate falls to the
     * last call, where TASK_LOGOUT picks logout and any other kind picks delete.
     */
    static final int TASK_SAVE = 0, TASK_ACTIVATE = 1, TASK_LOGOUT = 2, TASK_DELETE = 3;

    TextView accountText, nicknameText, messageText;
    EditText nicknameEdit, codeEdit;
    Button saveButton, activateButton, loginButton, logoutButton, deleteButton, closeButton;

    /**
     * Set while a request runs and cleared in the reply handler, so further taps do nothing until
     * the reply arrives.
     */
    boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        accountText = findViewById(R.id.nickaccount);
        nicknameText = findViewById(R.id.nickcurrent);
        messageText = findViewById(R.id.nickmessage);
        nicknameEdit = findViewById(R.id.nickedit);
        codeEdit = findViewById(R.id.nickcode);
        saveButton = findViewById(R.id.nicksave);
        activateButton = findViewById(R.id.nickactivate);
        loginButton = findViewById(R.id.nicklogin);
        logoutButton = findViewById(R.id.nicklogout);
        deleteButton = findViewById(R.id.nickdelete);
        closeButton = findViewById(R.id.nickclose);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = nicknameEdit.getText().toString().trim();
                // The nickname is trimmed first, so a value of only whitespace counts as empty.
                if (nickname.equals("")) {
                    messageText.setText("Please enter a nickname");
                    return;
                }
                start(TASK_SAVE, nickname);
            }
        });
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code is not checked here; it is sent, and the reply's status decides.
                start(TASK_ACTIVATE, codeEdit.getText().toString().trim());
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is made; the screen only ends and returns the action.
                finishWith("gotologin");
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(TASK_LOGOUT, "");
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dark style is passed only in dark mode; otherwise the builder uses its
                // default theme.
                AlertDialog.Builder builder = AppConfig.darkMode
                        ? new AlertDialog.Builder(FragmentWall_Nickname.this, R.style.Darkmodethemestyle)
                        : new AlertDialog.Builder(FragmentWall_Nickname.this);
                builder.setTitle("Delete account");
                builder.setMessage("Your account and your nickname will be deleted. This cannot be undone.");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion runs only from the dialog's positive button; Cancel only
                        // dismisses the dialog.
                        start(TASK_DELETE, "");
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (AppConfig.darkMode) {
            findViewById(R.id.nickmasterlayout).setBackgroundColor(AppConfig.colorBackground);
            accountText.setTextColor(Color.WHITE);
            nicknameText.setTextColor(Color.WHITE);
            messageText.setTextColor(Color.LTGRAY);
            nicknameEdit.setTextColor(Color.LTGRAY);
            codeEdit.setTextColor(Color.LTGRAY);
        }
        showAccount();
    }

    // shows the account and the actions its state allows
    void showAccount() {
        String state;
        // Any status other than the three known ones, including empty, reads as Guest.
        if (AppConfig.userStatus.equals("verified")) state = "Verified";
        else if (AppConfig.userStatus.equals("pending_new")) state = "Waiting for activation";
        else if (AppConfig.userStatus.equals("deleted")) state = "Deleted";
        else state = "Guest";
        accountText.setText("Account: " + (AppConfig.isLoggedIn ? AppConfig.userId : "not logged in") + " (" + state + ")");
        nicknameText.setText(AppConfig.nickname.equals("") ? "You have not set a nickname yet" : "Nickname: " + AppConfig.nickname);

        // The code field and the activation button appear only for a logged-in account that is
        // still pending. Logged-out users see the login button instead of the logout and delete
        // buttons.
        boolean pending = AppConfig.isLoggedIn && AppConfig.userStatus.equals("pending_new");
        codeEdit.setVisibility(pending ? View.VISIBLE : View.GONE);
        activateButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(AppConfig.isLoggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(AppConfig.isLoggedIn ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(AppConfig.isLoggedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs one account call: a nickname check followed by its save, an activation, a logout or a
     * deletion.
     */
    void start(final int kind, final String value) {
        // A tap during a running call is dropped, not queued.
        if (busy) return;
        // The offline check comes before busy is set, so going offline never leaves the screen
        // locked.
        if (!AppUtils.isOnline(this)) {
            messageText.setText("Please go online to perform this action");
            return;
        }
        messageText.setText("Please wait...");
        busy = true;
        // Each call builds a fresh form, because appendQueryParameter adds to this builder and a
        // reused one would carry an earlier call's fields.
        final Uri.Builder form = UserInfoTask.accountForm(this);
        new UserInfoTask.Call(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                if (kind == TASK_SAVE) {
                    // the nickname is saved only once the check finds it free
                    JSONObject check = new ApiClient().request(AppConfig.nicknameCheckUrl + "&vcode=" + AppConfig.versionCode
                            + "&nname=" + URLEncoder.encode(value, "UTF-8"), AppConfig.clientSecret, AppConfig.userToken);
                    // Any status other than "free" returns the check reply itself. Since that
                    // status is not "ok" either, the reply handler shows messageFor's text for it.
                    if (!check.getString("status").equals("free")) return check;
                    return UserInfoTask.post(AppConfig.saveUserUrl, form.appendQueryParameter("nickname", value));
                }
                if (kind == TASK_ACTIVATE)
                    return UserInfoTask.post(AppConfig.activateUrl, form.appendQueryParameter("uname", AppConfig.userId).appendQueryParameter("code", value));
                // Logout and delete send the bare account form to their URLs.
                return UserInfoTask.post(kind == TASK_LOGOUT ? AppConfig.logoutUrl : AppConfig.deleteAccountUrl, form);
            }
        }, new UserInfoTask.Reply() {
            @Override
            public void on(JSONObject reply) throws Exception {
                busy = false;
                // A null reply, or any status other than "ok", keeps the screen open and shows the
                // message built from the reply.
                if (reply == null || !reply.optString("status").equals("ok")) {
                    messageText.setText(UserInfoTask.messageFor(reply));
                } else if (kind == TASK_SAVE) {
                    AppConfig.nickname = value;
                    // The new nickname is written to AppConfig and to the "app_members"
                    // preferences together.
                    getSharedPreferences("app_members", Context.MODE_PRIVATE).edit().putString("app_nickname", value).apply();
                    nicknameEdit.setText("");
                    showAccount();
                    messageText.setText("Your nickname has been saved");
                } else if (kind == TASK_ACTIVATE) {
                    // The reply's "user" object is stored as the account before the caller is told
                    // that it is activated.
                    UserInfoTask.storeAccount(FragmentWall_Nickname.this, reply.getJSONObject("user"));
                    finishWith("activated");
                } else if (kind == TASK_LOGOUT) {
                    UserInfoTask.clearAccount(FragmentWall_Nickname.this);
                    finishWith("logout");
                } else {
                    // the same state NicknameTask's "{deleted}" reply leaves
                    getSharedPreferences("app_members", Context.MODE_PRIVATE).edit()
                            .putString("app_ustatus", "deleted").putInt("app_uactivated", 0)
                            .putBoolean("app_uloggedin", false).putString("app_nickname", "").apply();
                    // Memory is updated to match the saved values, so code that reads AppConfig
                    // sees the deleted state at once.
                    AppConfig.nickname = "";
                    AppConfig.isLoggedIn = false;
                    AppConfig.userStatus = "deleted";
                    finishWith("logout");
                }
            }
        }).execute();
    }

    /**
     * Every result of this screen carries "action", so the caller can branch on that single extra.
     */
    void finishWith(String action) {
        Intent data = new Intent();
        data.putExtra("action", action);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
