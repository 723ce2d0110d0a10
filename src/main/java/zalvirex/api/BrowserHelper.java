/*
 * Passes no package list, so the Custom Tabs library chooses from all installed browsers that
 * support the service and prefers the default one.
 */
package zalvirex.api;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

// finds the browser package that offers Custom Tabs, or null when none is installed
public class BrowserHelper {

    public static String getCustomTabsPackage(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }
}
