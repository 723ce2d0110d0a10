/*
 * Shows the first-run screen with three buttons. Two of them open the terms or privacy page
 * through PolicyTask, using a URL built from baseUrl, the current AppConfig.language and a tc
 * value of clientSecret with "links" appended. The third calls accept, which writes the default
 * preferences, mirrors the acceptance time into AppConfig.welcomeTermsAccepted and ends the
 * screen. The screen's only output is its result code, which the caller acts on.
 */
package www.osfplinks.com;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import zalvirex.api.AppConfig;
import zalvirex.api.PolicyTask;

/**
 * First-run screen: what the app offers and its terms. Accepting records the acceptance and
 * returns RESULT_OK (MainActivity then registers the device); leaving with back returns
 * RESULT_CANCELED and MainActivity closes.
 */
public class Welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_activity_welcome);

        Button termsButton = findViewById(R.id.welcometerms);
        Button privacyButton = findViewById(R.id.welcomeprivacy);
        Button acceptButton = findViewById(R.id.welcomeaccept);

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For language "en" the URL is baseUrl followed by
                // "policies/appsterms.aspx?lang=en&tc=" and the tc value; the PolicyTask object is
                // not kept.
                new PolicyTask(Welcome.this, MyApplicationVariables.baseUrl + "policies/appsterms.aspx?lang="
                        + AppConfig.language + "&tc=" + MyApplicationVariables.clientSecret + "links");
            }
        });
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PolicyTask(Welcome.this, MyApplicationVariables.baseUrl + "policies/appsprivacy.aspx?lang="
                        + AppConfig.language + "&tc=" + MyApplicationVariables.clientSecret + "links");
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
    }

    /**
     * whats_new_920 false keeps this screen from showing again; welcometermsaccepted holds the
     * time of acceptance, and pushes are shown only once it is set.
     */
    void accept() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Milliseconds since the epoch, stored as text.
        String accepted = String.valueOf(System.currentTimeMillis());
        prefs.edit().putBoolean("whats_new_920", false).putString("welcometermsaccepted", accepted).apply();
        // The in-memory copy is updated too, so the running app sees the acceptance without
        // reading the preferences again.
        AppConfig.welcomeTermsAccepted = accepted;
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen with the cancel result rather than leaving it open.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
