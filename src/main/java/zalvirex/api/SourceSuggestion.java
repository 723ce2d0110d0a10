/*
 * Collects a source's name and web address and hands them to a mail app as a prefilled message.
 * When no mail app answers, it opens a web page in a browser instead. onCreate wires the send
 * button to send, which checks the input, starts the first intent the device can resolve and then
 * closes the screen.
 */
package zalvirex.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Suggest a news source: its name and web address go to the support address through the
 * device's mail app, as the drawer's contact entry does (or to the support web page when no mail
 * app is there).
 */
public class SourceSuggestion extends AppCompatActivity {

    private EditText nameText;
    private EditText urlText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_activity_source_suggestion);

        nameText = findViewById(R.id.suggestsourcename);
        urlText = findViewById(R.id.suggestsourceurl);
        Button sendButton = findViewById(R.id.suggestsend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Both fields are trimmed first, so input of only spaces counts as empty and keeps the screen
     * open with a toast.
     */
    void send() {
        String name = nameText.getText().toString().trim();
        String url = urlText.getText().toString().trim();
        if (name.equals("") || url.equals("")) {
            AppUtils.showToast("Please fill in the name and the web address of the source", this);
            return;
        }
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; resolveActivity is
        // checked before each startActivity so an intent with no handler is never started.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " - Source suggestion");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Source: " + name + "\nWeb address: " + url);
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/?page=support"));
            if (webIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(webIntent);
            }
        }
        // Runs after any non-empty input, even when neither intent found an app, so the screen
        // closes either way.
        finish();
    }
}
