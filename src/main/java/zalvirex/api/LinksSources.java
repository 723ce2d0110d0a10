/*
 * Hosts the sources list for the links page: it titles and colours the screen for the current
 * language and theme, then adds a SourcesFragment to the container. Returning the result is left
 * to that fragment.
 */
package zalvirex.api;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The links settings screen: which sources page 0 shows. Its list is a SourcesFragment; the result
 * is RESULT_OK once a choice has changed (MainActivity then reloads page 0).
 */
public class LinksSources extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_sources);
        TextView title = findViewById(R.id.linkssourcestitle);
        // Any language other than "en" gets the Greek title.
        title.setText(AppConfig.language.equals("en") ? "Sources" : "Πηγές");
        if (AppConfig.darkMode) {
            // Only dark mode changes the background; light mode keeps the layout's own colour.
            findViewById(R.id.linkssourcesroot).setBackgroundColor(AppConfig.colorBackground);
        }
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.linkssourcescontainer, new SourcesFragment())
                    .commit();
        }
    }
}
