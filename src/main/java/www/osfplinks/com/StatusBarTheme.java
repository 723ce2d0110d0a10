/*
 * Colours the activity's status bar with AppConfig.colorBackground when dark and with the
 * colorPrimaryDark resource otherwise. Below Lollipop it does nothing, because setStatusBarColor
 * needs API 21.
 */
package www.osfplinks.com;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

import androidx.core.content.ContextCompat;

import zalvirex.api.AppConfig;

// colours the status bar for the dark or the light theme
public class StatusBarTheme {

    public static void apply(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            if (dark)
                window.setStatusBarColor(AppConfig.colorBackground);
            else
                window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }
}
