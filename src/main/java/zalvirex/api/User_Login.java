package zalvirex.api;

import android.app.Activity;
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

    private AccountTask task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        titleText = (TextView) findViewById(R.id.logintitle);
        messageText = (TextView) findViewById(R.id.loginmessage);
        unameEdit = (EditText) findViewById(R.id.loginuname);
        passEdit = (EditText) findViewById(R.id.loginupass);
        emailEdit = (EditText) findViewById(R.id.loginemail);
        codeEdit = (EditText) findViewById(R.id.logincode);
        mainButton = (Button) findViewById(R.id.loginbutton);
        registerButton = (Button) findViewById(R.id.loginregister);
        forgotButton = (Button) findViewById(R.id.loginforgot);
        backButton = (Button) findViewById(R.id.loginback);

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
                if (mode == MODE_LOGIN) finish();
                else setMode(MODE_LOGIN);
            }
        });

        if (AppConfig.darkMode) {
            ((LinearLayout) findViewById(R.id.loginmasterlayout)).setBackgroundColor(AppConfig.colorBackground);
            titleText.setTextColor(Color.WHITE);
            messageText.setTextColor(Color.LTGRAY);
            unameEdit.setTextColor(Color.LTGRAY);
            passEdit.setTextColor(Color.LTGRAY);
            emailEdit.setTextColor(Color.LTGRAY);
            codeEdit.setTextColor(Color.LTGRAY);
        }
        setMode(MODE_LOGIN);
    }

    void setMode(int newMode) {
        mode = newMode;
        messageText.setText("");
        unameEdit.setVisibility(mode == MODE_ACTIVATE ? View.GONE : View.VISIBLE);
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
        if (task != null) return;
        if (!AppUtils.isOnline(this)) {
            messageText.setText("Please go online to perform this action");
            return;
        }
        String uname = unameEdit.getText().toString().trim();
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("key", AppConfig.appKey)
                .appendQueryParameter("os", "1")
                .appendQueryParameter("deviceid", AppUtils.getUniqueDeviceId(this));
        String url;
        if (mode == MODE_LOGIN) {
            url = AppConfig.authenticateUrl;
            form.appendQueryParameter("uname", uname).appendQueryParameter("upass", passEdit.getText().toString());
        } else if (mode == MODE_REGISTER) {
            url = AppConfig.registerUrl;
            form.appendQueryParameter("uname", uname).appendQueryParameter("upass", passEdit.getText().toString())
                    .appendQueryParameter("email", emailEdit.getText().toString().trim());
        } else if (mode == MODE_ACTIVATE) {
            url = AppConfig.activateUrl;
            form.appendQueryParameter("uname", AppConfig.userId).appendQueryParameter("utoken", AppConfig.timeZone)
                    .appendQueryParameter("code", codeEdit.getText().toString().trim());
        } else {
            url = AppConfig.forgotPassUrl;
            form.appendQueryParameter(uname.contains("@") ? "email" : "uname", uname);
        }
        messageText.setText("Please wait...");
        task = new AccountTask(mode, url, form);
        task.execute();
    }

    /**
     * Posts one account form and acts on the reply's status.
     */
    private class AccountTask extends AsyncTask<Void, Void, JSONObject> {

        int taskMode;
        String url;
        Uri.Builder form;

        AccountTask(int taskMode, String url, Uri.Builder form) {
            this.taskMode = taskMode;
            this.url = url;
            this.form = form;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return UserInfoTask.post(url, form);
            } catch (Exception e) {
                Log.i("user login", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            task = null;
            try {
                String status = reply.getString("status");
                if (status.equals("ok")) {
                    if (taskMode == MODE_FORGOT) {
                        setMode(MODE_LOGIN);
                        messageText.setText("A new password has been sent to your email");
                        return;
                    }
                    JSONObject user = reply.getJSONObject("user");
                    UserInfoTask.storeAccount(User_Login.this, user);
                    if (taskMode == MODE_REGISTER) {
                        // the account waits for its emailed activation code
                        setMode(MODE_ACTIVATE);
                        return;
                    }
                    MyApplicationVariables.displayName = AppConfig.countryCode.equals("") ? AppConfig.userId : AppConfig.countryCode;
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (status.equals("wrongpass")) {
                    messageText.setText("The password is not correct");
                } else if (status.equals("notfound")) {
                    messageText.setText("No account was found for this user name");
                } else if (status.equals("deleted")) {
                    messageText.setText("This account has been deleted");
                } else if (status.equals("exists")) {
                    messageText.setText("This user name is already taken");
                } else if (status.equals("wrongcode")) {
                    messageText.setText("The activation code is not correct");
                } else {
                    messageText.setText("Please fill in every field");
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
