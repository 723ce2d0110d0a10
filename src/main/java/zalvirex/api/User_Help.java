/*
 * Shows a fixed help text on a screen whose only action is to close it; no data is loaded.
 */
package zalvirex.api;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// the help screen (links rows of type "400")
public class User_Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_help);
        findViewById(R.id.linkshelpclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView text = findViewById(R.id.linkshelptext);
        // Only language "en" picks links_help_text; any other setting shows links_help_text_gr.
        text.setText(AppConfig.language.equals("en") ? R.string.links_help_text : R.string.links_help_text_gr);
        // Dark mode swaps the root background and the text colour; light mode keeps the layout's
        // colours.
        if (AppConfig.darkMode) {
            findViewById(R.id.linkshelproot).setBackgroundColor(AppConfig.colorBackground);
            text.setTextColor(Color.LTGRAY);
        }
    }
}
