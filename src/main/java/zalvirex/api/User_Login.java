/*
 * One activity switches between four forms by mode. setMode shows the fields and labels of a mode,
 * send builds and posts that mode's form through UserInfoTask.post, and replied reacts to the
 * answer using the mode current at that moment. Register leads into activate, and forgot leads
 * back to log in. Only a successful log in or activation ends the screen with a result, and the
 * busy flag keeps one request in flight at a time.
 */
package zalvirex.api;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import www.osfplinks.com.MyApplicationVariables;


/**
 * Log in, register (then activate with the emailed code) and forgotten password, on one screen
 * (AppConfig.loginRequestCode). A log in or a completed activation stores the account and
 * returns RESULT_OK.
 */
public class User_Login extends AppCompatActivity {

    static final int MODE_LOGIN = 0, MODE_REGISTER = 1, MODE_ACTIVATE = 2, MODE_FORGOT = 3;
    int mode = MODE_LOGIN;

    TextView titleText, messageText;
    EditText unameEdit, passEdit, emailEdit, codeEdit;
    Button mainButton, registerButton, forgotButton, backButton;

    /**
     * Set by send and cleared first thing in replied, which always runs because a failed call
     * still delivers a null reply.
     */
    boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        titleText = findViewById(R.id.logintitle);
        messageText = findViewById(R.id.loginmessage);
        unameEdit = findViewById(R.id.loginuname);
        passEdit = findViewById(R.id.loginupass);
        emailEdit = findViewById(R.id.loginemail);
        codeEdit = findViewById(R.id.logincode);
        mainButton = findViewById(R.id.loginbutton);
        registerButton = findViewById(R.id.loginregister);
        forgotButton = findViewById(R.id.loginforgot);
        backButton = findViewById(R.id.loginback);

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(MODE_REGISTER);
            }
        });
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(MODE_FORGOT);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In log in mode the screen closes with no result set; in any other mode it
                // returns to the log in form.
                if (mode == MODE_LOGIN) finish();
                else setMode(MODE_LOGIN);
            }
        });

        if (AppConfig.darkMode) {
            findViewById(R.id.loginmasterlayout).setBackgroundColor(AppConfig.colorBackground);
            titleText.setTextColor(Color.WHITE);
            messageText.setTextColor(Color.LTGRAY);
            unameEdit.setTextColor(Color.LTGRAY);
            passEdit.setTextColor(Color.LTGRAY);
            emailEdit.setTextColor(Color.LTGRAY);
            codeEdit.setTextColor(Color.LTGRAY);
        }
        // Called last so the listeners and dark colours are in place before the first form is laid
        // out.
        setMode(MODE_LOGIN);
    }

    void setMode(int newMode) {
        mode = newMode;
        // Every switch clears the message, so callers that want one, like replied in forgot mode,
        // set it after calling setMode.
        messageText.setText("");
        unameEdit.setVisibility(mode == MODE_ACTIVATE ? View.GONE : View.VISIBLE);
        // Password shows only for log in and register, email only for register, and code only for
        // activate. Forgot keeps just the user name field.
        passEdit.setVisibility(mode == MODE_LOGIN || mode == MODE_REGISTER ? View.VISIBLE : View.GONE);
        emailEdit.setVisibility(mode == MODE_REGISTER ? View.VISIBLE : View.GONE);
        codeEdit.setVisibility(mode == MODE_ACTIVATE ? View.VISIBLE : View.GONE);
        registerButton.setVisibility(mode == MODE_LOGIN ? View.VISIBLE : View.GONE);
        forgotButton.setVisibility(mode == MODE_LOGIN ? View.VISIBLE : View.GONE);
        backButton.setText(mode == MODE_LOGIN ? "Cancel" : "Back to log in");
        if (mode == MODE_LOGIN) {
            titleText.setText("Log in");
            unameEdit.setHint("User name");
            mainButton.setText("Log in");
        } else if (mode == MODE_REGISTER) {
            titleText.setText("Create an account");
            unameEdit.setHint("User name");
            mainButton.setText("Register");
        } else if (mode == MODE_ACTIVATE) {
            titleText.setText("Activate your account");
            messageText.setText("Enter the activation code we sent to your email");
            mainButton.setText("Activate");
        } else {
            titleText.setText("Forgot your password?");
            unameEdit.setHint("User name or email");
            mainButton.setText("Send me a new password");
        }
    }

    // sends the form of the current mode
    void send() {
        // A second tap while a request is running is ignored.
        if (busy) return;
        if (!AppUtils.isOnline(this)) {
            messageText.setText("Please go online to perform this action");
            return;
        }
        String uname = unameEdit.getText().toString().trim();
        // Every mode sends key, os and deviceid; the branches below pick the mode's url and add
        // its own fields.
        final Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("key", AppConfig.appKey)
                .appendQueryParameter("os", "1")
                .appendQueryParameter("deviceid", AppUtils.getUniqueDeviceId(this));
        final String url;
        if (mode == MODE_LOGIN) {
            url = AppConfig.authenticateUrl;
            form.appendQueryParameter("uname", uname).appendQueryParameter("upass", passEdit.getText().toString());
        } else if (mode == MODE_REGISTER) {
            url = AppConfig.registerUrl;
            form.appendQueryParameter("uname", uname).appendQueryParameter("upass", passEdit.getText().toString())
                    .appendQueryParameter("email", emailEdit.getText().toString().trim());
        } else if (mode == MODE_ACTIVATE) {
            url = AppConfig.activateUrl;
            // Activation sends the uname and utoken that replied stored after registration, read
            // from AppConfig rather than from the form.
            form.appendQueryParameter("uname", AppConfig.userId).appendQueryParameter("utoken", AppConfig.userToken)
                    .appendQueryParameter("code", codeEdit.getText().toString().trim());
        } else {
            url = AppConfig.forgotPassUrl;
            form.appendQueryParameter(uname.contains("@") ? "email" : "uname", uname);
        }
        messageText.setText("Please wait...");
        // busy is set only after the checks above, so an offline tap leaves the screen ready for
        // another try.
        busy = true;
        UserInfoTask.post(url, form, new UserInfoTask.Reply() {
            @Override
            public void on(JSONObject reply) throws Exception {
                replied(reply);
            }
        });
    }

    // a log in or a completed activation returns the stored account; a registration waits for its code
    void replied(JSONObject reply) throws Exception {
        // Cleared before anything that can throw, so a failing storeAccount does not lock the
        // form.
        busy = false;
        // No reply, or any status but "ok", shows the message from messageFor and keeps the
        // current mode so the user can retry.
        if (reply == null || !reply.optString("status").equals("ok")) {
            messageText.setText(UserInfoTask.messageFor(reply));
        } else if (mode == MODE_FORGOT) {
            setMode(MODE_LOGIN);
            messageText.setText("A new password has been sent to your email");
        } else {
            // Log in, register and activate replies carry a user object. It is stored here so that
            // activate mode can send its uname and utoken.
            UserInfoTask.storeAccount(this, reply.getJSONObject("user"));
            if (mode == MODE_REGISTER) {
                // A registration is not finished until it is activated, so no result is returned
                // yet.
                setMode(MODE_ACTIVATE);
                return;
            }
            // The display name prefers the nickname and falls back to the user name when the
            // nickname is empty.
            MyApplicationVariables.displayName = AppConfig.nickname.equals("") ? AppConfig.userId : AppConfig.nickname;
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
