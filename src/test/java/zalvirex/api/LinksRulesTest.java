/*
 * Checks what the links screens do when a load fails or the device is offline, and how the
 * page-preview task and the bitmap loader treat good and failing addresses. Each test either
 * points one AppConfig address at NOWHERE or takes the network away, then waits in
 * LinksTabTest.settle for the background work before it reads views, toasts or files. AppConfig
 * addresses are static, so each test restores the one it changed in a finally block and later
 * tests reach the backend again.
 */
package zalvirex.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;
import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalvirex.api.LinksTabTest.loaded;
import static zalvirex.api.LinksTabTest.page0;
import static zalvirex.api.LinksTabTest.settle;

/** The rules the links jobs rest on: failures and offline paths, image transforms, the timeline marker, page previews, logos. */
@Config(qualifiers = "w411dp-h891dp")
public class LinksRulesTest extends AppTestBase {

    /**
     * Loopback port 1: the tests count on nothing answering there, so every request sent to it
     * fails and takes the error path.
     */
    private static final String NOWHERE = "http://127.0.0.1:1/";

    /**
     * Runs before each test. It sets English so the string checks match, picks the first source
     * and clears the push token, since these statics would otherwise carry over from earlier
     * tests.
     */
    @Before
    public void english() {
        prefs().edit().putString("applang", "en").commit();
        AppConfig.selectedSourcePosition = 0;
        AppConfig.pushToken = "";
    }

    /**
     * Removes the shadow ConnectivityManager's active network, so code that checks for a
     * connection finds none for the rest of this test.
     */
    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * A first load succeeds and saves the feed. The reload then fails, so the tab must fall back
     * to the saved list, show the offline banner with the saved date and raise the error toast.
     */
    @Test
    public void feedFallsBackToTheSavedListWhenTheServerFails() {
        MainActivity a = startMain();
        loaded(a, "1001");
        String latest = AppConfig.latestUrl;
        try {
            // Only the latest-links address is redirected; the finally block puts it back even
            // when an assertion fails.
            AppConfig.latestUrl = NOWHERE + "mobile_json_latest.aspx?key=x&os=android";
            page0(a).reloadLinks(false, true);
            // loadingLinks turns false only once the failed request has been handled, so the
            // checks below see the fallback and not a half-finished load.
            settle("the failed load", () -> !page0(a).loadingLinks);
            TextView banner = a.findViewById(R.id.offlinetext);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals("Offline mode, last updated: 12/03 10:15", banner.getText().toString());
            assertEquals("Error retrieving latest links. Check your internet connection and click refresh to try again", ShadowToast.getTextOfLatestToast());
            assertTrue(LinksTabTest.position(a, "1001") >= 0); // from latestFile
        } finally {
            AppConfig.latestUrl = latest;
        }
    }

    /**
     * Each screen first runs online so it saves its data. Search must then report an error against
     * a dead address, and the sources and info-tag screens must fill their lists from the saved
     * files once offline.
     */
    @Test
    public void screensWithoutTheServerShowSavedDataOrAnError() {
        MainActivity a = startMain();
        loaded(a, "1001"); // the first run saved the user sources
        // WallBot with actiontype 1 lists info tags and writes infoTagsFile; the offline check at
        // the end of this test reads that file.
        Robolectric.buildActivity(WallBot.class, new Intent().putExtra("actiontype", 1)).setup();
        settle("info tags saved", () -> new File(context().getFilesDir(), AppConfig.infoTagsFile).exists());

        String search = AppConfig.searchUrl;
        try {
            AppConfig.searchUrl = NOWHERE + "mobile_json_search.aspx?key=x&os=android";
            SearchableActivity s = Robolectric.buildActivity(SearchableActivity.class,
                    new Intent().putExtra(android.app.SearchManager.QUERY, "derby")).setup().get();
            TextView info = s.findViewById(R.id.linkssearchinfo);
            // The info text becomes visible only after the failed search is handled, so waiting on
            // visibility waits for the error path.
            settle("the search error", () -> info.getVisibility() == View.VISIBLE);
            assertEquals(s.getString(R.string.links_search_error), info.getText().toString());
        } finally {
            AppConfig.searchUrl = search;
        }

        // No network from here on, so LinksSources and WallBot can only build their lists from the
        // files saved earlier.
        goOffline();
        LinksSources sources = Robolectric.buildActivity(LinksSources.class).setup().get();
        ListView list = sources.findViewById(R.id.linkssourceslist);
        settle("the saved sources", () -> list.getAdapter() != null);
        // Five saved sources; each row is a Switch whose text is the source title.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Daily Sport", ((Switch) list.getAdapter().getView(0, null, list)).getText().toString());
        TextView sourcesInfo = sources.findViewById(R.id.linkssourcesinfo);
        assertEquals(sources.getString(R.string.links_sources_offline), sourcesInfo.getText().toString());

        WallBot tags = Robolectric.buildActivity(WallBot.class, new Intent().putExtra("actiontype", 1)).setup().get();
        ListView tagList = tags.findViewById(R.id.wallbotlist);
        settle("the saved info tags", () -> tagList.getAdapter() != null);
        // Three tags, as the online WallBot run saved them.
        assertEquals(3, tagList.getAdapter().getCount());
    }

    /**
     * Runs LinkPreviewTask against a backend page and then against NOWHERE. The callback must run
     * exactly once per task: with parsed fields on success and with null on failure.
     */
    @Test
    public void linkPreviewTaskReadsAPage() {
        // Java URL connections send the http.agent system property as the User-Agent, so this
        // makes the request look like one from a device.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)"); // as on a device
        // Slot 0 takes the good preview and slot 1 the failed one; calls counts callbacks across
        // both tasks, so each settle waits for its own callback.
        final LinkPreview[] result = new LinkPreview[2];
        final int[] calls = {0};
        LinkPreviewTask task = new LinkPreviewTask();
        task.setCallback(lp -> {
            result[0] = lp;
            calls[0]++;
        });
        task.execute(backend.baseUrl() + "viewlink.aspx?os=android&link=1001&tc=" + BackendServer.DEFAULT_SECRET);
        settle("the preview", () -> calls[0] == 1);
        assertNotNull(result[0]);
        assertEquals("Coach names squad for the derby", result[0].title); // no og:site_name: the page title
        // When the page has no image and no site name, both fields come back as empty strings, not
        // null.
        assertEquals("", result[0].imageUrl);
        assertEquals("", result[0].siteName);

        LinkPreviewTask failing = new LinkPreviewTask();
        failing.setCallback(lp -> {
            result[1] = lp;
            calls[0]++;
        });
        failing.execute(NOWHERE + "page.html");
        settle("the failed preview", () -> calls[0] == 2);
        // A failed fetch still reaches the callback, but with null instead of a LinkPreview.
        assertNull(result[1]);
    }

    /**
     * The first load fetches the logo and writes it to the cache directory under the given name.
     * The second load uses the same name with a dead address, so it can only succeed from that
     * cached file. A missing logo gives null and leaves no cache file behind.
     */
    @Test
    public void bitmapLoaderKeepsALogoAndGivesNullForAMissingOne() {
        Bitmap logo = BitmapLoader.loadBitmap(backend.baseUrl() + "logos/daily.png", "daily.png", context());
        assertNotNull(logo);
        assertTrue(new File(context().getCacheDir(), "daily.png").exists());
        // kept: no request needed the second time
        assertNotNull(BitmapLoader.loadBitmap(NOWHERE + "logos/daily.png", "daily.png", context()));

        assertNull(BitmapLoader.loadBitmap(backend.baseUrl() + "logos/none.png", "none.png", context()));
        assertFalse(new File(context().getCacheDir(), "none.png").exists());
    }
}
