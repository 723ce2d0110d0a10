/*
 * Shows a wall user's public profile in two steps. onCreate first fills the nickname and username
 * from the uid, uname and nname extras, then starts UserTask, which asks the nickname endpoint for
 * the same user in the background. On return, the names are replaced with the server's, the
 * verified badge and star rating are shown when set, and a joined/posts/likes/reputation summary
 * is written in English or Greek. The running task is kept in userTask so onDestroy can cancel it.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * A wall user's public info. Extras uid, uname and nname name the user; the rest comes from
 * AppConfig.wallNicknameUrl with viewuid.
 */
public class ViewUser extends AppCompatActivity {
    TextView nickText, unameText, infoText;
    ImageView verifiedView;
    WallStars stars;
    /**
     * These start empty, and each is overwritten only by a non-null extra, so a missing extra is
     * sent to the server as an empty parameter.
     */
    String uid = "", uname = "", nname = "";
    UserTask userTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewuser);
        if (getIntent().getStringExtra("uid") != null) uid = getIntent().getStringExtra("uid");
        if (getIntent().getStringExtra("uname") != null) uname = getIntent().getStringExtra("uname");
        if (getIntent().getStringExtra("nname") != null) nname = getIntent().getStringExtra("nname");
        nickText = findViewById(R.id.viewusernick);
        unameText = findViewById(R.id.viewuseruname);
        infoText = findViewById(R.id.viewuserinfo);
        verifiedView = findViewById(R.id.viewuserverified);
        stars = findViewById(R.id.viewuserstars);
        nickText.setText(nname);
        unameText.setText(uname);
        // Dark mode sets every text colour explicitly. Light mode only tints the nickname with the
        // primary colour and leaves the rest as the layout has them.
        if (AppConfig.darkMode) {
            findViewById(R.id.viewusermainlayout).setBackgroundColor(AppConfig.colorBackground);
            nickText.setTextColor(Color.WHITE);
            unameText.setTextColor(Color.LTGRAY);
            infoText.setTextColor(Color.WHITE);
        } else {
            nickText.setTextColor(AppConfig.colorPrimary);
        }
        findViewById(R.id.viewuserclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        userTask = new UserTask(this);
        userTask.execute();
    }

    private class UserTask extends AsyncTask<Void, Void, JSONObject> {
        Context context;

        UserTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Each user value is URL-encoded through WallFragment.enc. Any exception, from the
                // network or from parsing, turns into null, which onPostExecute reports as an
                // error.
                return new ApiClient().fetchJson(AppConfig.wallNicknameUrl + "&vcode=" + AppConfig.versionCode + "&viewuid=" + WallFragment.enc(uid)
                        + "&uname=" + WallFragment.enc(uname) + "&nname=" + WallFragment.enc(nname), AppConfig.clientSecret);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Cleared first so onDestroy won't cancel a task that has already finished.
            userTask = null;
            try {
                // A missing status key throws and lands in the catch below, giving the same error
                // text as a null reply or a status other than ok.
                if (json == null || !json.getString("status").equals("ok")) {
                    infoText.setText("Error retrieving user info. Please try again");
                    return;
                }
                nickText.setText(json.getString("nname"));
                unameText.setText(json.getString("uname"));
                if (json.getString("isverified").equals("1")) {
                    // The badge is tinted white on dark backgrounds and in the primary colour
                    // otherwise. It is only made visible when isverified is exactly 1.
                    verifiedView.setColorFilter(AppConfig.darkMode ? Color.WHITE : AppConfig.colorPrimary, PorterDuff.Mode.SRC_ATOP);
                    verifiedView.setVisibility(View.VISIBLE);
                }
                // mystar is parsed as an integer, so a non-numeric value skips the rest of the
                // update through the catch. A value of 0 or less leaves the stars hidden.
                int star = Integer.parseInt(json.getString("mystar"));
                if (star > 0) {
                    stars.setStars(star, Color.parseColor(json.getString("mystarclr")), false);
                    stars.setVisibility(View.VISIBLE);
                }
                // Any language other than en gets the Greek labels; the likes label is the same in
                // both.
                boolean en = AppConfig.language.equals("en");
                infoText.setText((en ? "Member since: " : "Μέλος από: ") + json.getString("joined") + "\n"
                        + (en ? "Posts: " : "Αναρτήσεις: ") + json.getString("posts") + "\n"
                        + (en ? "Likes: " : "Likes: ") + json.getString("likes") + "\n"
                        + (en ? "Reputation: " : "Φήμη: ") + json.getString("rep"));
            } catch (Exception e) {
                infoText.setText("Error retrieving user info. Please try again");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userTask != null) userTask.cancel(true);
    }
}
