/*
 * Drives the links tab of MainActivity end to end against the backend the base class runs: feeds
 * and paging, row styles, tap actions, sources, search, info tags, offline start, push links and
 * ad rows. The static helpers find the tab fragment and its RecyclerView, locate rows by link id,
 * tap rows with real touch events and pull started intents off the shadow application;
 * LinksRulesTest reuses several of them. Loads run in background tasks, so every check first waits
 * in settle, which moves the main looper on until a condition holds. The query parameters the
 * backend received are read back by page name.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page 0, the links tab: one test per job, run from MainActivity against the backend stand-in. */
@Config(qualifiers = "w411dp-h891dp")
public class LinksTabTest extends AppTestBase {

    /**
     * Sets English and the first source, clears the push token, and registers a test browser
     * activity for http and https VIEW intents. Opening a link then resolves to an activity and
     * shows up as a started intent instead of failing.
     */
    @Before
    public void englishAndABrowser() throws Exception {
        prefs().edit().putString("applang", "en").commit();
        AppConfig.selectedSourcePosition = 0;
        AppConfig.pushToken = "";
        ComponentName browser = new ComponentName("test.browser", "test.browser.Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    // ---- helpers ----

    /** Main looper work, with the clock moving on (the taps open after 220 ms, ViewLink after 150 ms). */
    static void settle(String what, BooleanSupplier condition) {
        // A 15-second wall-clock deadline. Background threads run in real time, so each turn moves
        // the looper on by 50 ms of shadow time and also sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + 15000;
        boolean done;
        while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // done holds the result of the last check, so it is false only when the deadline came
        // first, and the message names what was awaited.
        assertTrue("timed out waiting for " + what, done);
    }

    static LatestLinksFragment page0(MainActivity a) {
        // The tag FragmentPagerAdapter gives the fragment at pager position 0; this returns null
        // until the pager has created page 0.
        return (LatestLinksFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rvlinks);
    }

    static LinkAdapter adapter(Activity a) {
        return (LinkAdapter) list(a).getAdapter();
    }

    /** Waits for a finished load whose rows include the given id. */
    static void loaded(MainActivity a, String id) {
        // The adapter check comes before position so early polls don't read a missing adapter, and
        // the id check keeps a finished but older list from passing.
        settle("links with row " + id, () -> !page0(a).loadingLinks && adapter(a) != null && position(a, id) >= 0);
    }

    static int position(Activity a, String id) {
        // Linear search by link id; -1 means the row is absent, which tests use to show a row was
        // removed.
        List<LinkItem> items = adapter(a).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    static List<String> ids(Activity a) {
        List<String> ids = new ArrayList<>();
        for (LinkItem item : adapter(a).getItems()) ids.add(item.id);
        return ids;
    }

    static View row(RecyclerView rv, int pos) {
        // Scrolls and idles the looper first, because findViewByPosition returns null for a row
        // that has not been laid out.
        rv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    /** A finger tap on a row, as RecyclerItemClickListener sees it. */
    static void tap(RecyclerView rv, int pos) {
        // Presses the centre of the row, with down and up 40 ms apart, which reads as a single
        // tap. Then 300 ms of looper time passes, past the 220 ms open delay noted on settle.
        View v = row(rv, pos);
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void tapId(MainActivity a, String id) {
        tap(list(a), position(a, id));
    }

    /** The next started activity that matches, waiting for background tasks. */
    static Intent started(String what, Predicate<Intent> match) {
        // An array slot lets the lambda hand the match out of settle.
        final Intent[] found = new Intent[1];
        settle(what, () -> {
            Intent i;
            // Drains the started-activity queue on every poll and drops intents that don't match,
            // so an earlier, unrelated start is never taken for the awaited one.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (match.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Not null here, because settle fails the test when nothing matched.
        return found[0];
    }

    static Predicate<Intent> opens(Class<?> screen) {
        // Matches explicit intents by component class name; an implicit intent has no component
        // and never matches.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
    }

    static Predicate<Intent> views(String url) {
        // String.valueOf turns a missing data Uri into "null", so an intent without data never
        // equals a real url.
        return i -> Intent.ACTION_VIEW.equals(i.getAction()) && String.valueOf(i.getData()).equals(url);
    }

    /**
     * Empties the started-activity queue so the next started call sees only intents from later
     * actions.
     */
    static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /**
     * The query parameters of every request the backend received for that page, in arrival order.
     */
    List<Map<String, String>> requests(String page) {
        return backend.received(page);
    }

    Map<String, String> lastRequest(String page) {
        List<Map<String, String>> r = requests(page);
        // The newest request; get(-1) throws when the page was never requested, which fails the
        // test.
        return r.get(r.size() - 1);
    }

    static void goOffline() {
        // No active network for the rest of this test, as in LinksRulesTest.goOffline.
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    String base() {
        return backend.baseUrl();
    }

    // ---- 1. feeds ----

    @Test
    public void feedsLatestPopularVideosLoadMoreAndRefresh() throws Exception {
        // A page size of 6 is sent as limit=6, and the last row of the page is the load-more row
        // of type -1.
        prefs().edit().putString("applinksdisplay", "6").commit();
        MainActivity a = startMain();
        loaded(a, "1001");
        // a page of 6 rows ends in the load-more row, which shows its text
        List<LinkItem> items = adapter(a).getItems();
        LinkItem more = items.get(items.size() - 1);
        assertEquals("-1", more.type);
        TextView moreText = row(list(a), items.size() - 1).findViewById(R.id.linksource);
        assertEquals("Load more", moreText.getText().toString());
        assertEquals("6", lastRequest("mobile_json_latest.aspx").get("limit"));

        int before = items.size();
        // Tapping the load-more row asks for the next page with lr set to that row's id; the
        // merged list loses the marker row and gains the next page, which includes 1011.
        tap(list(a), before - 1);
        settle("the next page merged", () -> !page0(a).loadingLinks && adapter(a).getItemCount() > before);
        assertEquals(more.id, lastRequest("mobile_json_latest.aspx").get("lr"));
        assertEquals(-1, position(a, more.id));
        assertTrue(ids(a).contains("1011"));

        // Counts taken before the clicks, so each wait below looks for exactly one new request to
        // its feed.
        int popular = requests("mobile_json_popular.aspx").size();
        int videos = requests("mobile_json_videos.aspx").size();
        a.findViewById(R.id.popularlink).performClick();
        settle("popular", () -> requests("mobile_json_popular.aspx").size() == popular + 1 && !page0(a).loadingLinks);
        assertEquals("1004", adapter(a).getItem(0).id); // most viewed first

        a.findViewById(R.id.videoslink).performClick();
        settle("videos", () -> requests("mobile_json_videos.aspx").size() == videos + 1 && !page0(a).loadingLinks);
        // Only the two video rows remain: switching feeds replaces the list and does not merge
        // into it.
        assertEquals(List.of("1004", "1014"), ids(a));

        // pull to refresh reloads the current list without any &lr
        SwipeRefreshLayout swipe = a.findViewById(R.id.mSwipeRefreshLayout);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly, as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // videos + 2 counts one request from the button and one from the refresh.
        settle("refreshed", () -> requests("mobile_json_videos.aspx").size() == videos + 2 && !page0(a).loadingLinks);
        assertFalse(lastRequest("mobile_json_videos.aspx").containsKey("lr"));
    }

    @Test
    public void rowsDrawnInListCardAndTimelineStyles() {
        // Style 0 is the plain list: rows have no card wrapper and show a loaded image.
        prefs().edit().putString("linkslistdisplaytypeview", "0").commit();
        MainActivity a = startMain();
        loaded(a, "1001");
        View article = row(list(a), position(a, "1001"));
        assertNull(article.findViewById(R.id.card_view));
        assertEquals(View.VISIBLE, article.findViewById(R.id.linkimg).getVisibility());
        assertNotNull(((android.widget.ImageView) article.findViewById(R.id.linkimg)).getDrawable());
        // the date flag: "5 min|1" is drawn in the title colour, "30 min|0" in grey
        TextViewTimeline fresh = article.findViewById(R.id.linkprettydate);
        assertEquals("5 min", fresh.getText().toString());
        assertEquals(AppConfig.colorPrimary, fresh.getCurrentTextColor());
        TextViewTimeline older = row(list(a), position(a, "1002")).findViewById(R.id.linkprettydate);
        assertEquals(0xff808080, older.getCurrentTextColor());
        assertEquals(0, older.timelineMode);
        // Tears the activity down before the style changes, so the next startMain builds its rows
        // from the new preference.
        controller.pause().stop().destroy();

        prefs().edit().putString("linkslistdisplaytypeview", "1").commit();
        a = startMain();
        loaded(a, "1001");
        assertTrue(row(list(a), position(a, "1001")).findViewById(R.id.card_view) instanceof CardView);
        controller.pause().stop().destroy();

        prefs().edit().putString("linkslistdisplaytypeview", "2").commit();
        a = startMain();
        loaded(a, "1001");
        // The timeline style also reaches the server, as dt=2 on the latest request.
        assertEquals("2", lastRequest("mobile_json_latest.aspx").get("dt"));
        TextViewTimeline marker = row(list(a), position(a, "1001")).findViewById(R.id.linkprettydate);
        assertEquals(1, marker.timelineMode);
        // An ordinary row in timeline mode draws its marker (hideMarker 0); the header and the
        // type 600 row hide it.
        assertEquals(0, marker.hideMarker);
        assertEquals("0", adapter(a).getItem(0).type); // the "Top stories" header
        TextViewTimeline header = row(list(a), 0).findViewById(R.id.linkprettydate);
        assertEquals(1, header.hideMarker);
        TextViewTimeline tagRow = row(list(a), position(a, "1010")).findViewById(R.id.linkprettydate);
        assertEquals(1, tagRow.hideMarker); // type 600 rows have no marker
    }

    // ---- 2. tap actions ----

    @Test
    public void tapActionsByRowType() {
        MainActivity a = startMain();
        loaded(a, "1001");
        clearStarted();
        // Counted before the tap, so the article tap can be shown to add exactly one viewlinkAsync
        // request.
        int resolves = requests("viewlinkAsync.aspx").size();

        // An article row opens ViewLink with its id and title, reports the open to viewlinkAsync
        // with link=1001 and marks the row dimmed.
        tapId(a, "1001");
        Intent viewLink = started("ViewLink for an article", opens(ViewLink.class));
        assertEquals("1001", viewLink.getStringExtra("item"));
        assertEquals("Coach names squad for the derby", viewLink.getStringExtra("title"));
        assertEquals(resolves + 1, requests("viewlinkAsync.aspx").size());
        assertEquals("1001", lastRequest("viewlinkAsync.aspx").get("link"));
        assertEquals(1, adapter(a).getItem(position(a, "1001")).dimmed);
        // the dimmed row's holder, bound again to a row that is never dimmed, shows it at full opacity
        RecyclerView.ViewHolder dimmed = list(a).findViewHolderForAdapterPosition(position(a, "1001"));
        // The model is changed in place without a notify, and onBindViewHolder is called by hand
        // on the old holder, so only the bind code can reset the alpha.
        adapter(a).getItem(position(a, "1011")).dimmable = "2";
        adapter(a).onBindViewHolder(dimmed, position(a, "1011"));
        assertEquals(255, ((ImageView) dimmed.itemView.findViewById(R.id.linkimg)).getImageAlpha());

        // Types 2, 100, 200 and 500 all end in a VIEW intent for the test browser; each wait
        // drains the queue up to its own url.
        tapId(a, "1002");
        started("type 2 in the browser", views(base() + "article.aspx?id=1002"));
        tapId(a, "1003");
        started("type 100 through AppUtils.openUrl", views(base() + "article.aspx?id=1003"));
        tapId(a, "1004");
        started("type 200 in the browser", views(base() + "article.aspx?id=1004"));
        tapId(a, "1009");
        started("type 500 with a tap action in the browser", views(base() + "adclick.aspx?adid=2"));

        tapId(a, "1006");
        started("type 400: the help screen", opens(User_Help.class));
        assertEquals(-1, position(a, "1006")); // singletaphide: gone
        // The hidden id is kept in AppConfig.hiddenTapActions, which the restart check below
        // depends on.
        assertTrue(AppConfig.hiddenTapActions.containsKey("1006"));

        tapId(a, "1005");
        ViewPager pager = a.findViewById(R.id.pager);
        // Type 300 starts no activity; it moves the pager to page 1.
        settle("type 300: the wall tab", () -> pager.getCurrentItem() == 1);

        // the read row stays dimmed and the hidden row gone after a restart
        controller.pause().stop().destroy();
        // Emptying the in-memory maps before the restart makes the new activity read the read and
        // hidden state from storage, so a row still dimmed and one still gone prove both were
        // saved.
        AppConfig.readLinks = new java.util.HashMap<>();
        AppConfig.hiddenTapActions = new java.util.HashMap<>();
        MainActivity b = startMain();
        loaded(b, "1001");
        assertEquals(-1, position(b, "1006"));
        assertEquals(1, adapter(b).getItem(position(b, "1001")).dimmed);
        assertEquals(0, adapter(b).getItem(position(b, "1011")).dimmed);
        TextView title = row(list(b), position(b, "1001")).findViewById(R.id.linktitle);
        // Read rows draw their title in this dimmed colour.
        assertEquals(0xffa1a1a1, title.getCurrentTextColor());
    }

    @Test
    public void articleOpensInExternalBrowserOrCustomTab() throws Exception {
        prefs().edit().putString("openlinksin", "external").commit();
        MainActivity a = startMain();
        loaded(a, "1001");
        clearStarted();
        tapId(a, "1011");
        started("the resolved article in the browser", views(base() + "article.aspx?id=1011"));

        // a browser that offers Custom Tabs takes the link whatever openlinksin says
        ComponentName tabs = new ComponentName("test.browser", "test.browser.Tabs");
        shadowOf(context().getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(context().getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // (no real browser answers the binding here)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        assertEquals("test.browser", BrowserHelper.getCustomTabsPackage(a));
        tapId(a, "1013");
        Intent tab = started("a custom tab", views(base() + "article.aspx?id=1013"));
        // The custom-tab intent names the browser package, carries a session extra and colours the
        // toolbar with the app's bar colour.
        assertEquals("test.browser", tab.getPackage());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(context().getColor(R.color.bar), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    }

    // ---- 3. sources ----

    @Test
    public void firstRunUserSourcesLeaveOutUncheckedSources() {
        // On the first run the source that is off by default is stored as "0" in memory and in
        // userSavedSourcesFile and sent as uexsources=5, so its row 1017 never appears.
        MainActivity a = startMain();
        loaded(a, "1001");
        assertEquals("0", AppConfig.sourceStates.get("5"));
        assertEquals("0", AppUtils.loadMap(a, AppConfig.userSavedSourcesFile).get("5"));
        assertEquals("5", lastRequest("mobile_json_latest.aspx").get("uexsources"));
        assertFalse(ids(a).contains("1017")); // Rival Watch
    }

    @Test
    public void linksSourcesSavesChoicesAndPage0Reloads() {
        MainActivity a = startMain();
        loaded(a, "1004");
        // The settings button starts LinksSources for a result with sourcesRequestCode; the test
        // then builds that screen from the recorded intent.
        a.findViewById(R.id.linkssettings).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LinksSources.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(AppConfig.sourcesRequestCode, request.requestCode);

        LinksSources screen = Robolectric.buildActivity(LinksSources.class, request.intent).setup().get();
        ListView sources = screen.findViewById(R.id.linkssourceslist);
        // Five sources; the one at index 1 starts on and the one at index 4 starts off.
        settle("the sources list", () -> sources.getAdapter() != null && sources.getAdapter().getCount() == 5);
        Switch clubTv = (Switch) sources.getAdapter().getView(1, null, sources);
        assertEquals("Club TV", clubTv.getText().toString());
        assertTrue(clubTv.isChecked());
        assertFalse(((Switch) sources.getAdapter().getView(4, null, sources)).isChecked()); // Rival Watch, off

        // Turning a source off updates sourceStates, the saved file and both the checked and
        // unchecked lists at once, and sets RESULT_OK so the caller reloads.
        clubTv.setChecked(false);
        assertEquals("0", AppConfig.sourceStates.get("2"));
        assertEquals("0", AppUtils.loadMap(screen, AppConfig.userSavedSourcesFile).get("2"));
        assertTrue(AppConfig.uncheckedSources.contains("2"));
        assertFalse(AppConfig.checkedSources.contains("2"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // reloadContent shows the saved choice
        SourcesFragment fragment = (SourcesFragment) screen.getSupportFragmentManager().findFragmentById(R.id.linkssourcescontainer);
        fragment.reloadContent(false, true);
        // sourcesTask is null again once the reload finishes, so the list now shows the saved
        // choice.
        settle("the reloaded list", () -> fragment.sourcesTask == null);
        assertFalse(((Switch) sources.getAdapter().getView(1, null, sources)).isChecked());

        screen.finish();
        int loads = requests("mobile_json_latest.aspx").size();
        // Hands the result back to MainActivity with receiveResult. Page 0 must then reload with
        // source 2 in uexsources and drop that source's rows 1003 and 1004.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle("page 0 reloaded", () -> requests("mobile_json_latest.aspx").size() > loads && !page0(a).loadingLinks && position(a, "1001") >= 0);
        assertTrue(lastRequest("mobile_json_latest.aspx").get("uexsources").contains("2"));
        assertEquals(-1, position(a, "1004")); // Club TV rows are gone
        assertEquals(-1, position(a, "1003"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void twoPaneSourcesListFiltersTheFeed() {
        MainActivity a = startMain();
        assertTrue(AppUtils.isTwoPaneLayout(R.layout.fragment_latest, a));
        loaded(a, "1001");
        ListView sources = a.findViewById(R.id.listView0);
        settle("the sources pane", () -> sources.getAdapter() != null && sources.getAdapter().getCount() == 6);
        SourceItem clubTv = (SourceItem) sources.getAdapter().getItem(2);
        assertEquals("Club TV", clubTv.title);
        assertNotNull(clubTv.logo); // downloaded from logos/
        View selected = sources.getAdapter().getView(0, null, sources);
        assertEquals(View.VISIBLE, selected.findViewById(R.id.menuitemcheck).getVisibility());

        // Clicking entry 2 reloads the feed with source=2 and lang=en, stores 2 in
        // AppConfig.selectedSourcePosition and moves the check mark from entry 0 to entry 2.
        sources.performItemClick(sources.getAdapter().getView(2, null, sources), 2, 2);
        settle("Club TV only", () -> !page0(a).loadingLinks && position(a, "1001") < 0 && position(a, "1004") >= 0);
        assertEquals("2", lastRequest("mobile_json_latest.aspx").get("source"));
        assertEquals("en", lastRequest("mobile_json_latest.aspx").get("lang"));
        assertEquals(2, AppConfig.selectedSourcePosition);
        assertEquals(View.VISIBLE, sources.getAdapter().getView(2, null, sources).findViewById(R.id.menuitemcheck).getVisibility());
        assertEquals(View.GONE, sources.getAdapter().getView(0, null, sources).findViewById(R.id.menuitemcheck).getVisibility());
    }

    // ---- 4. search ----

    @Test
    public void searchListsMatchingLinksAndOpensThem() {
        // A two-character query is refused with a toast and starts nothing. A longer one opens
        // SearchableActivity with the query, which fetches results from mobile_json_search with
        // squery.
        MainActivity a = startMain();
        loaded(a, "1001");
        clearStarted();
        a.findViewById(R.id.searchlink).performClick();
        // The search button shows a PopupWindow; the shadow application keeps the latest one,
        // which gives access to its views.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText text = popup.getContentView().findViewById(R.id.linkssearchtext);
        text.setText("de");
        popup.getContentView().findViewById(R.id.linksdosearch).performClick();
        assertEquals("Please enter more than 2 characters for your search", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        text.setText("derby");
        popup.getContentView().findViewById(R.id.linksdosearch).performClick();
        Intent search = started("the search screen", opens(SearchableActivity.class));
        assertEquals("derby", search.getStringExtra(SearchManager.QUERY));

        SearchableActivity screen = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        RecyclerView results = screen.findViewById(R.id.linkssearchresults);
        settle("results", () -> results.getAdapter() != null);
        assertEquals("derby", lastRequest("mobile_json_search.aspx").get("squery"));
        List<String> titles = new ArrayList<>();
        for (LinkItem item : ((LinkAdapter) results.getAdapter()).getItems()) titles.add(item.title);
        assertEquals(List.of("Coach names squad for the derby", "Rovers fans plan a march before the derby"), titles);

        // A search result taps like a feed article and opens ViewLink.
        tap(results, 0);
        Intent viewLink = started("ViewLink", opens(ViewLink.class));
        assertEquals("1001", viewLink.getStringExtra("item"));
    }

    // ---- 5. info tags ----

    @Test
    public void infoTagRowOpensTheTagPage() {
        // The info tag row 1010 queries mobile_json_infotags with btag and then opens WallBotView
        // with the tag's id and hashtag. That page loads with bid=1 and lists three links.
        MainActivity a = startMain();
        loaded(a, "1010");
        clearStarted();
        tapId(a, "1010");
        Intent tag = started("WallBotView", opens(WallBotView.class));
        assertEquals("#transfers", lastRequest("mobile_json_infotags.aspx").get("btag"));
        assertEquals("1", tag.getStringExtra("item"));
        assertEquals("#transfers", tag.getStringExtra("htag"));

        WallBotView page = Robolectric.buildActivity(WallBotView.class, tag).setup().get();
        RecyclerView links = page.findViewById(R.id.wallbotviewlinks);
        settle("the tag's page", () -> links.getAdapter() != null);
        assertEquals("1", lastRequest("mobile_json_infotags_view.aspx").get("bid"));
        assertTrue(((TextView) page.findViewById(R.id.wallbotviewtext)).getText().toString().startsWith("Who comes, who goes"));
        assertEquals(3, links.getAdapter().getItemCount()); // 1010, 1011, 1014 carry #transfers
    }

    @Test
    public void infoTagsListSearchesAndOpensTags() {
        MainActivity a = startMain();
        loaded(a, "1001");
        clearStarted();
        // Calls the options handler directly with a test menu item instead of opening the menu.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.minfotags));
        Intent open = started("WallBot", opens(WallBot.class));
        assertEquals(1, open.getIntExtra("actiontype", 0));

        WallBot screen = Robolectric.buildActivity(WallBot.class, open).setup().get();
        ListView tags = screen.findViewById(R.id.wallbotlist);
        settle("the info tags", () -> tags.getAdapter() != null && tags.getAdapter().getCount() == 3);
        EditText search = screen.findViewById(R.id.wallbotsearch);
        search.setText("tick");
        // Fires the search as the keyboard's search key would; the list narrows to one tag.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle("the search result", () -> tags.getAdapter().getCount() == 1);
        assertEquals("tick", lastRequest("mobile_json_infotags.aspx").get("squery"));

        // Tickets is a mode 2 tag: its link is resolved and opened in the browser
        tags.performItemClick(tags.getAdapter().getView(0, null, tags), 0, 0);
        started("the tag's link", views(base() + "article.aspx?id=1002"));
        // The tag's link comes from getinfotaglinkAsync, with the tag id sent as bid.
        assertEquals("2", lastRequest("getinfotaglinkAsync.aspx").get("bid"));
    }

    // ---- 6. offline ----

    @Test
    public void offlineShowsTheSavedFeedWithItsDate() {
        // The online run saves the feed. The second start, with no network, shows that feed with
        // the offline banner and an " (offline)" title suffix, and a tap gives a toast instead of
        // opening the row.
        MainActivity a = startMain();
        loaded(a, "1001");
        controller.pause().stop().destroy();

        goOffline();
        MainActivity b = startMain();
        loaded(b, "1001");
        TextView banner = b.findViewById(R.id.offlinetext);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Offline mode, last updated: 12/03 10:15", banner.getText().toString());
        assertTrue(b.getTitle().toString().endsWith(" (offline)"));
        // a later start shows the feed buttons' icons too
        for (int id : new int[]{R.id.latestlink, R.id.popularlink, R.id.videoslink}) {
            assertNotNull(((TextView) b.findViewById(id)).getCompoundDrawables()[0]);
        }
        clearStarted();
        tapId(b, "1001");
        assertEquals(b.getString(R.string.off_en), ShadowToast.getTextOfLatestToast());
        // Lets 500 ms pass, beyond the open delays, so a delayed start would already be queued
        // before the queue is checked for none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- 7. a link from a push ----

    @Test
    public void pushLinkOpensTheArticleOnceAndMarksItSeen() {
        // The pushed link comes from the linkid and linktitle preferences plus the "fragment"
        // extra. Startup opens it in ViewLink, marks it read and sets linkid to "", so it opens
        // only once.
        acceptFirstRun();
        prefs().edit().putString("linkid", "1011").putString("linktitle", "Injury update").commit();
        Intent push = new Intent(context(), MainActivity.class).putExtra("fragment", "links");
        // Builds MainActivity from the push intent and keeps its controller in the inherited
        // field.
        controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        MainActivity a = controller.get();
        Intent viewLink = started("the pushed article", opens(ViewLink.class));
        assertEquals("1011", viewLink.getStringExtra("item"));
        assertEquals("Injury update", viewLink.getStringExtra("title"));
        assertTrue(AppConfig.readLinks.containsKey("1011"));
        assertEquals("", prefs().getString("linkid", "x"));

        page0(a).markLinkSeen("1011", "Injury update"); // a second delivery opens nothing
        // Waits so that a delayed open would show in the queue before the check that nothing
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- 8. ad rows ----

    @Test
    public void nativeAdRowAndSponsoredRows() throws Exception {
        // Counted before the start, so the waits below look for exactly one new impression.
        int impressions = requests("adimp.aspx").size();
        MainActivity a = startMain();
        loaded(a, "1001");
        int pos = -1;
        for (int i = 0; i < adapter(a).getItemCount(); i++) {
            // View type 20 is the native banner slot; the loop keeps the last such position.
            if (adapter(a).getItemViewType(i) == 20) pos = i;
        }
        assertTrue(pos >= 0);
        assertEquals("IMG_16_9_APP_INSTALL#000000000000000_0000000000000000", adapter(a).placementId);
        // Scrolling the row in binds its holder, which requests a native banner ad; the ad field
        // is private, so reflection reads it.
        row(list(a), pos);
        RecyclerView.ViewHolder holder = list(a).findViewHolderForAdapterPosition(pos);
        assertTrue(holder instanceof LinkAdapter.NativeBannerAdViewHolder);
        Field ad = LinkAdapter.NativeBannerAdViewHolder.class.getDeclaredField("nativeBannerAd");
        ad.setAccessible(true);
        assertNotNull(ad.get(holder)); // requested; no ad network answers here

        // the feed's sponsored row (its "ad" object): impression once, url2 on a tap
        int adPos = position(a, "1018");
        // Row 1018 is a sponsored row of view type 2; binding it sends one impression to
        // adimp.aspx with imp=yes, adid=4 and no tc.
        assertEquals(2, adapter(a).getItemViewType(adPos));
        row(list(a), adPos);
        settle("the impression", () -> requests("adimp.aspx").size() == impressions + 1);
        assertEquals("yes", lastRequest("adimp.aspx").get("imp"));
        assertEquals("4", lastRequest("adimp.aspx").get("adid"));
        assertNull(lastRequest("adimp.aspx").get("tc")); // the secret stays out of the ad's address
        // Rebinding the same row and waiting in both looper and real time must not send a second
        // impression.
        adapter(a).notifyItemChanged(adPos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        assertEquals(impressions + 1, requests("adimp.aspx").size());

        clearStarted();
        View adRow = row(list(a), adPos);
        TextView title = adRow.findViewById(R.id.linktitle);
        assertEquals("Away kit pre-order", title.getText().toString());
        // A tap on the title opens the ad's url2, the adclick address for adid 4, in the browser.
        title.performClick();
        started("url2", views(base() + "adclick.aspx?adid=4"));
    }
}
