/*
 * Runs when a next-game widget is placed: it reads the widget id from the launching intent and
 * offers a radio group of themes. The choice is stored in a private preferences file under
 * "theme_" plus the id. It then broadcasts an update for that one id to NextGameWidget and returns
 * RESULT_OK carrying the id. getTheme is the read side, using the same file and key, so the two
 * must change together. The theme is written before the broadcast, so the first drawing already
 * finds it.
 */
package www.osfplinks.com;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The next-game widget's configure screen: the look of the new widget (default, light, dark or
 * clear) is chosen, stored under its id, and the widget is drawn for the first time.
 */
public class NextGameWidgetConfigure extends AppCompatActivity {

    private static final String PREFS_NAME = "next_game_widget";
    private static final String THEME_KEY = "theme_";

    /**
     * Starts invalid, so a launch without the extra is caught by the check below.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without a choice cancels the widget.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.screens_activity_widget_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // With no id there is nothing to configure; the activity ends with the cancel result set
        // above, and the host then discards the widget.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        final RadioGroup themeGroup = findViewById(R.id.widgetthemegroup);
        Button addButton = findViewById(R.id.widgetadd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays "def" when no button, or a button other than the three checked here, is
                // selected.
                String theme = "def";
                int checked = themeGroup.getCheckedRadioButtonId();
                if (checked == R.id.widgetthemelight)
                    theme = "light";
                else if (checked == R.id.widgetthemedark)
                    theme = "dark";
                else if (checked == R.id.widgetthemeclear)
                    theme = "clear";
                saveTheme(theme);
            }
        });
    }

    void saveTheme(String theme) {
        // For widget id 42 the key is "theme_42". apply writes to disk later, but the in-memory
        // value is visible at once, so getTheme called during the broadcast below already reads
        // it.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(THEME_KEY + appWidgetId, theme).apply();

        // The host leaves the first drawing of a configured widget to this screen.
        Intent update = new Intent(this, NextGameWidget.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Only this widget's id is listed, so other placed instances are not redrawn.
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        sendBroadcast(update);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The result must carry the same id for the host to keep the widget; it is set before
        // finish so it is what the host receives.
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * The look chosen for a widget: "def", "light", "dark" or "clear"; "def" when none was.
     */
    public static String getTheme(Context context, int appWidgetId) {
        // An id that was never configured, for example a widget placed before this screen existed,
        // gets "def".
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(THEME_KEY + appWidgetId, "def");
    }
}
