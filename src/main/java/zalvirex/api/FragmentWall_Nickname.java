package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * The account and nickname screen (AppConfig.nicknameRequestCode, which is
 * MyApplicationVariables.profileRequestCode). It returns RESULT_OK with the String extra "action":
 * "gotologin" (a guest asks to log in), "activated" (a pending account entered its code) or
 * "logout" (logged out, or the account was deleted).
 */
public class FragmentWall_Nickname extends AppCompatActivity {

    static final int TASK_SAVE = 0, TASK_ACTIVATE = 1, TASK_LOGOUT = 2, TASK_DELETE = 3;

    TextView accountText, nicknameText, messageText;
    EditText nicknameEdit, codeEdit;
    Button saveButton, activateButton, loginButton, logoutButton, deleteButton, closeButton;

    private ProfileTask task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        accountText = (TextView) findViewById(R.id.nickaccount);
        nicknameText = (TextView) findViewById(R.id.nickcurrent);
        messageText = (TextView) findViewById(R.id.nickmessage);
        nicknameEdit = (EditText) findViewById(R.id.nickedit);
        codeEdit = (EditText) findViewById(R.id.nickcode);
        saveButton = (Button) findViewById(R.id.nicksave);
        activateButton = (Button) findViewById(R.id.nickactivate);
        loginButton = (Button) findViewById(R.id.nicklogin);
        logoutButton = (Button) findViewById(R.id.nicklogout);
        deleteButton = (Button) findViewById(R.id.nickdelete);
        closeButton = (Button) findViewById(R.id.nickclose);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = nicknameEdit.getText().toString().trim();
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
                start(TASK_ACTIVATE, codeEdit.getText().toString().trim());
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                AlertDialog.Builder builder = AppConfig.darkMode
                        ? new AlertDialog.Builder(FragmentWall_Nickname.this, R.style.Darkmodethemestyle)
                        : new AlertDialog.Builder(FragmentWall_Nickname.this);
                builder.setTitle("Delete account");
                builder.setMessage("Your account and your nickname will be deleted. This cannot be undone.");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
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
            ((LinearLayout) findViewById(R.id.nickmasterlayout)).setBackgroundColor(AppConfig.colorBackground);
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
        if (AppConfig.guestName.equals("verified")) state = "Verified";
        else if (AppConfig.guestName.equals("pending_new")) state = "Waiting for activation";
        else if (AppConfig.guestName.equals("deleted")) state = "Deleted";
        else state = "Guest";
        accountText.setText("Account: " + (AppConfig.isLoggedIn ? AppConfig.userId : "not logged in") + " (" + state + ")");
        nicknameText.setText(AppConfig.countryCode.equals("") ? "You have not set a nickname yet" : "Nickname: " + AppConfig.countryCode);

        boolean pending = AppConfig.isLoggedIn && AppConfig.guestName.equals("pending_new");
        codeEdit.setVisibility(pending ? View.VISIBLE : View.GONE);
        activateButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(AppConfig.isLoggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(AppConfig.isLoggedIn ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(AppConfig.isLoggedIn ? View.VISIBLE : View.GONE);
    }

    void start(int kind, String value) {
        if (task != null) return;
        if (!AppUtils.isOnline(this)) {
            messageText.setText("Please go online to perform this action");
            return;
        }
        messageText.setText("Please wait...");
        task = new ProfileTask(this, kind, value);
        task.execute();
    }

    void finishWith(String action) {
        Intent data = new Intent();
        data.putExtra("action", action);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Runs one account call: a nickname check followed by its save, an activation, a logout or a
     * deletion.
     */
    private class ProfileTask extends AsyncTask<Void, Void, JSONObject> {

        Context context;
        int kind;
        String value;

        ProfileTask(Context context, int kind, String value) {
            this.context = context;
            this.kind = kind;
            this.value = value;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                Uri.Builder form = UserInfoTask.accountForm(context);
                if (kind == TASK_SAVE) {
                    // the nickname is saved only once the check finds it free
                    JSONObject check = new ApiClient().request(AppConfig.nicknameCheckUrl + "&vcode=" + AppConfig.sessionName
                            + "&nname=" + URLEncoder.encode(value, "UTF-8"), AppConfig.clientSecret, AppConfig.timeZone);
                    if (!check.getString("status").equals("free")) return check;
                    return UserInfoTask.post(AppConfig.saveUserUrl, form.appendQueryParameter("nickname", value));
                }
                if (kind == TASK_ACTIVATE)
                    return UserInfoTask.post(AppConfig.activateUrl, form.appendQueryParameter("uname", AppConfig.userId)
                            .appendQueryParameter("code", value));
                if (kind == TASK_LOGOUT)
                    return UserInfoTask.post(AppConfig.logoutUrl, form);
                return UserInfoTask.post(AppConfig.deleteAccountUrl, form);
            } catch (Exception e) {
                Log.i("nickname", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            task = null;
            try {
                String status = reply.getString("status");
                if (status.equals("ok")) {
                    if (kind == TASK_SAVE) {
                        AppConfig.countryCode = value;
                        getSharedPreferences("app_members", Context.MODE_PRIVATE).edit().putString("app_nickname", value).apply();
                        nicknameEdit.setText("");
                        showAccount();
                        messageText.setText("Your nickname has been saved");
                    } else if (kind == TASK_ACTIVATE) {
                        UserInfoTask.storeAccount(context, reply.getJSONObject("user"));
                        finishWith("activated");
                    } else if (kind == TASK_LOGOUT) {
                        UserInfoTask.clearAccount(context);
                        finishWith("logout");
                    } else {
                        // the same state NicknameTask's "{deleted}" reply leaves
                        getSharedPreferences("app_members", Context.MODE_PRIVATE).edit()
                                .putString("app_ustatus", "deleted").putInt("app_uactivated", 0)
                                .putBoolean("app_uloggedin", false).putString("app_nickname", "").apply();
                        AppConfig.countryCode = "";
                        AppConfig.isLoggedIn = false;
                        AppConfig.guestName = "deleted";
                        finishWith("logout");
                    }
                } else if (status.equals("taken")) {
                    messageText.setText("This nickname is already in use. Please choose another one");
                } else if (status.equals("invalid")) {
                    messageText.setText("This nickname is not valid");
                } else if (status.equals("banned")) {
                    messageText.setText("This nickname is not allowed");
                } else if (status.equals("wrongcode")) {
                    messageText.setText("The activation code is not correct");
                } else {
                    messageText.setText("The action could not be completed. Please try again");
                }
            } catch (Exception e) {
                messageText.setText("Error connecting to the server. Please try again");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) task.cancel(true);
        task = null;
    }
}
