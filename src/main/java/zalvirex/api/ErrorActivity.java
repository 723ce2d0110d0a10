/*
 * Displays a crash report passed in three string extras, any of which may be missing. The title is
 * the app name plus a fixed suffix, the report is rendered as HTML, and the address row is hidden
 * when no address came. The only action closes the screen.
 */
package zalvirex.api;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the crash report CrashReporter hands over after the app has stopped: the app's name, the
 * report ("error") and the app's address. The fourth extra, teamselector, is the app's secret and
 * is not shown. Close ends the screen.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_activity_error);

        String error = getIntent().getStringExtra("error");
        String appName = getIntent().getStringExtra("appname");
        String appUrl = getIntent().getStringExtra("appurl");

        TextView titleView = findViewById(R.id.errortitle);
        TextView reportView = findViewById(R.id.errorreport);
        TextView urlView = findViewById(R.id.errorappurl);
        Button closeButton = findViewById(R.id.errorclose);

        // A missing name leaves only the suffix " has stopped".
        titleView.setText((appName != null ? appName : "") + " has stopped");
        // The report separates its sections with <br> and its lines with \n.
        reportView.setText(Html.fromHtml(error != null ? error.replace("\n", "<br>") : ""));
        // Null and empty are treated alike: both hide the row instead of showing a blank line.
        if (appUrl != null && !appUrl.equals(""))
            urlView.setText(appUrl);
        else
            urlView.setVisibility(View.GONE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
