/*
 * Shows links fetched as JSON from the server in a RecyclerView, with latest, popular and videos
 * tabs, a search popup, a sources pane in the two-pane layout, pull-to-refresh and a cached copy
 * for offline use. Tabs, source clicks, swipe refresh and reloadLinks each rewrite the shared
 * linksUrl field and then start a LinksLoadTask, which fetches that URL, filters the rows and
 * installs a LinkAdapter. A tapped row goes through openLink, which dispatches on the row type;
 * type "1" resolves the address in LinkOpenTask and then opens it. Read, hidden and per-source
 * state lives in static AppConfig maps that onActivityCreated loads from files and the handlers
 * save back on each change.
 */
package zalvirex.api;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state sits in fields shared by the UI callbacks and the AsyncTask subclasses below. A task
 * reads linksUrl, pendingLinkMode and pendingPosition when it runs, not when it is created, so a
 * later change to these fields affects a load that has not finished yet.
 */
public class LatestLinksFragment extends Fragment {
    private RecyclerView linksRecycler;
    private ListView sourcesList;
    /**
     * Holds the running LinkOpenTask. Its onPostExecute sets this back to null, and onDestroy
     * cancels the task if it is still running.
     */
    LinkOpenTask linkOpenTask;
    /**
     * Set only on the offline path of reloadLinks; the online path starts its LinksLoadTask
     * without storing it. Each LinksLoadTask that completes sets this to null in onPostExecute,
     * and onDestroy cancels the stored task if it is still running.
     */
    LinksLoadTask offlineLinksTask;
    SourcesLoadTask sourcesTask;
    UserSourcesTask userSourcesTask;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    /**
     * Built from AppConfig at construction, with a fixed limit of 40 and no &dm. onActivityCreated
     * replaces linksUrl, and defaultLinksUrl is the base for "&lr" reloads.
     */
    private String linksUrl = AppConfig.latestUrl + "&limit=40&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType;
    /**
     * This field is also updated after each load that completes outside pending-link mode, so it
     * tracks the last URL that loaded normally.
     */
    private String defaultLinksUrl = AppConfig.latestUrl + "&limit=40&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType;
    /**
     * Set to true by openLink for type "-1". While it is true, a load neither saves nor reads
     * latestFile and merges its rows into the current adapter at pendingPosition instead of
     * replacing the adapter. Every load that completes sets it back to false.
     */
    boolean pendingLinkMode = false;
    /**
     * Reset to "" when each load starts. It then takes the date of the first row whose type is "1"
     * or "2", is shown in the offline banner and is saved under "last_update".
     */
    String lastUpdated = "";
    LinearLayout toolbarLayout;
    LinearLayout sourcesLayout;
    private Context context = null;
    /**
     * Holds "yes" or "no" and is appended to link URLs as the &dm parameter. applyTheme and
     * onActivityCreated keep it in step with AppConfig.darkMode.
     */
    String darkMode = "no";
    Button latestButton = null;
    Button popularButton = null;
    Button videosButton = null;
    Button searchButton = null;
    ImageButton settingsButton = null;
    int checkIcon = 0;
    TextView offlineText = null;
    TextView sourcesHeader = null;
    /**
     * 1 in the two-pane layout and 0 otherwise. sourcesLayout and sourcesHeader are looked up only
     * in the two-pane layout, so every access to them is guarded by this flag. Swipe refresh also
     * reads it to decide whether the &source part of the URL is kept.
     */
    int sourcesVisible = 0;
    Drawable latestIcon = null;
    Drawable popularIcon = null;
    Drawable videosIcon = null;
    Drawable searchIcon = null;
    /**
     * 1 for latest, 2 for popular and 3 for videos. A source click picks latestUrl only when this
     * is 1.
     */
    int selectedTab = 1;
    /**
     * "0" means all sources. Any other value is a source id, and the tab buttons then add it to
     * the URL as &source.
     */
    String selectedSource = "0";
    /**
     * The list position of the row last opened, or -1 when the link was opened from outside the
     * list. A pending-link load passes it to replaceItems and then sets it back to -1.
     */
    int pendingPosition = -1;
    /**
     * True from a LinksLoadTask's onPreExecute until its onPostExecute. setMenuVisibility will not
     * start a pendingRefresh reload while it is true.
     */
    boolean loadingLinks = false;
    int linkCount = 0;
    int visibleCount = 6;
    OnChangeDisplayTypeListener changeDisplayListener;
    OnNotifyCountersListener notifyCountersListener;
    OnGoToTabListener goToTabListener;
    OnCheckPendingLinkListener pendingLinkListener;
    JSONArray linksArray = null;
    /**
     * 0 means the load succeeded, 1 means an exception was thrown, and 2 means the online fetch
     * returned null and the cached file was used instead. It is reset at the start of each fetch
     * and read in onPostExecute.
     */
    private int linksErrorState = 0;
    /**
     * Each Custom Tab open replaces this connection after unbinding the previous one, and
     * onDestroy unbinds whatever connection is still held.
     */
    CustomTabsServiceConnection customTabsConnection;
    CustomTabsClient customTabsClient;
    /**
     * Set only by the connection callback once the service connects. The builders in LinkOpenTask
     * read it at build time.
     */
    CustomTabsSession customTabsSession;
    CustomTabsIntent customTabsIntent;
    /**
     * 1 when the last load read latestFile because the device was offline, and 0 otherwise.
     * onPostExecute shows the offline banner when it is 1.
     */
    private int offlineState = 0;
    /**
     * Both source URLs are rebuilt just before each task starts, so a change of AppConfig.language
     * made after construction still reaches the request.
     */
    private String sourcesUrl = AppConfig.baseUrl + "mobile_json_sources.aspx?key=" +AppConfig.appKey+"&lang="+AppConfig.language;
    private String userSourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key=" +AppConfig.appKey+"&lang="+AppConfig.language;
    /**
     * Both SourcesLoadTask and UserSourcesTask overwrite this field with the "sources" array they
     * parse.
     */
    JSONArray sourcesJson = null;
    private int sourcesErrorState = 0;
    private int userSourcesErrorState = 0;

    /**
     * Declares no methods, yet onAttach still throws unless the host implements it.
     */
    public interface OnChangeDisplayTypeListener {
    }

    public interface OnNotifyCountersListener {
        /**
         * Called at the end of every LinksLoadTask.onPostExecute, after the list and the banner
         * are updated.
         */
        void onNotifyCounters();
    }

    public interface OnGoToTabListener {
        /**
         * Receives the data string of a type "300" row, and is called only when that string is not
         * empty.
         */
        void onGoToTab(String str);
    }

    public interface OnCheckPendingLinkListener {
        /**
         * Called early in onActivityCreated, after prefs is set but before the saved maps are
         * loaded and linksUrl is rebuilt.
         */
        void onCheckPendingLink();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 23 the fragment's getContext is used, and on older versions the host activity
        // is used. The field is the context for every later call, and onDestroy sets it to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = getActivity();
        }
    }

    /**
     * Recolours the toolbar, the offline banner and, in the two-pane layout, the sources pane.
     * With colorsOnly false it also recolours the spinner, reloads links from the latest tab and
     * reloads the sources list.
     */
    public void applyTheme(boolean colorsOnly)
    {
        if (AppConfig.darkMode)
        {
            toolbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
            offlineText.setBackgroundColor(AppConfig.colorCard);
            // sourcesVisible is set in onActivityCreated, so a call made before that leaves the
            // sources pane uncoloured.
            if (sourcesVisible == 1)
            {
                sourcesLayout.setBackgroundColor(AppConfig.colorCard);
            }
            offlineText.setTextColor(AppConfig.colorDivider);
            if (sourcesVisible == 1)
            {
                sourcesHeader.setTextColor(Color.GRAY);
            }
            // Later URL builds append this string as &dm, so the next reload requests the matching
            // theme.
            darkMode = "yes";
        }
        else
        {
            toolbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            if (sourcesVisible == 1)
            {
                sourcesLayout.setBackgroundColor(Color.parseColor("#fafafa"));
            }
            offlineText.setBackgroundColor(Color.WHITE);
            offlineText.setTextColor(Color.DKGRAY);
            if (sourcesVisible == 1)
            {
                sourcesHeader.setTextColor(Color.BLACK);
            }
            darkMode = "no";
        }

        // onActivityCreated calls this with true, so the first theming does not start a second
        // load or a second sources fetch.
        if (colorsOnly) {
            return;
        }

        if (AppConfig.darkMode)
        {
            swipeRefresh.setColorSchemeColors(AppConfig.colorBackground);
        }
        else
        {
            swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        }
        // resetSource=true rebuilds linksUrl with the new &dm value and returns to the latest tab,
        // so any popular, videos or source selection is dropped.
        reloadLinks(false, true);
        loadSources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_latest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views are bound here and used first in onActivityCreated, which the framework
        // calls after this method. Most of them are dereferenced there without a null check.
        linksRecycler = view.findViewById(R.id.rvlinks);
        swipeRefresh = view.findViewById(R.id.mSwipeRefreshLayout);
        sourcesList = view.findViewById(R.id.listView0);
        offlineText = view.findViewById(R.id.offlinetext);
        latestButton = view.findViewById(R.id.latestlink);
        popularButton = view.findViewById(R.id.popularlink);
        videosButton = view.findViewById(R.id.videoslink);
        searchButton = view.findViewById(R.id.searchlink);
        // The latest tab starts out bold, which matches selectedTab starting at 1.
        latestButton.setTypeface(Typeface.DEFAULT_BOLD);
        settingsButton = view.findViewById(R.id.linkssettings);
        toolbarLayout = view.findViewById(R.id.newslinkstoolbar);
        if (AppUtils.isTwoPaneLayout(R.layout.fragment_latest, context)) {
            sourcesLayout = view.findViewById(R.id.sourceslistlayout);
            sourcesHeader=view.findViewById(R.id.textView1);
        }
    }

    /**
     * Sets the same three labels as onActivityCreated, each behind a null check: English for "en"
     * and the Greek text for any other language. searchButton is not relabelled.
     */
    public void applyTabLabels()
    {
        if (latestButton!=null) {
            if (AppConfig.language.equals("en")) {
                latestButton.setText("Latest");
            } else {
                latestButton.setText("Tελευταία");
            }
        }
        if (popularButton!=null) {
            if (AppConfig.language.equals("en")) {
                popularButton.setText("Popular");
            } else {
                popularButton.setText("Δημοφιλέστερα");
            }
        }
        if (videosButton!=null) {
            if (AppConfig.language.equals("en")) {
                videosButton.setText("Videos");
            } else {
                videosButton.setText("Βίντεο");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prefs must be ready before linksUrl is rebuilt below, because the limit comes from
        // "applinksdisplay" with a default of "40".
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        pendingLinkListener.onCheckPendingLink();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        linksRecycler.setLayoutManager(layoutManager);
        // Fixed size tells the RecyclerView that content changes do not resize the view itself, so
        // it can skip a full layout pass on each adapter update.
        linksRecycler.setHasFixedSize(true);
        linksRecycler.addItemDecoration(new DividerDecoration(context));

        // Taps dim or hide the row and then open it. Long presses are ignored.
        linksRecycler.addOnItemTouchListener(new RecyclerItemClickListener(context, linksRecycler, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, final int position) {
                try {
                    // Offline, a tap only shows a toast, and no map or row is changed.
                    if (AppUtils.isOnline(context)) {
                        // The adapter stays null until the first LinksLoadTask finishes, and a tap
                        // before that does nothing.
                        final LinkAdapter adapter = (LinkAdapter) linksRecycler.getAdapter();
                        if (adapter != null) {
                            final LinkItem linkItem = adapter.getItem(position);
                            if (linkItem.tapAction.equals("singletaphide")) {
                                // hiddenTapActions may still be null here. Creating it keeps the put
                                // below from failing.
                                if (AppConfig.hiddenTapActions == null) {
                                    AppConfig.hiddenTapActions = new HashMap<>();
                                }
                                // For singletaphide the id is stored once in hiddenTapActions and saved
                                // to tapActionsFile. Only the key matters; the value is null.
                                // Later loads skip the row. The removal is posted before the open
                                // below with the same 220 ms delay, so it runs first. A second tap
                                // on an id that is already stored removes nothing.
                                if (AppConfig.hiddenTapActions != null && !AppConfig.hiddenTapActions.containsKey(linkItem.id)) {
                                    AppConfig.hiddenTapActions.put(linkItem.id, null);
                                    AppUtils.saveMap(AppConfig.hiddenTapActions, context, AppConfig.tapActionsFile);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.removeItem(position);
                                        }
                                    }, 220);
                                }
                            } else {
                                // dimmable is "1" while AppConfig.dimReadLinks is on and "2"
                                // otherwise.
                                if (AppConfig.dimReadLinks) {
                                    linkItem.dimmable="1";
                                }
                                else {
                                    linkItem.dimmable="2";
                                }
                                // Type "500" rows are never marked seen, recorded in readLinks
                                // or dimmed.
                                if (!linkItem.type.equals("500")) {
                                    linkItem.dimmed=1;
                                }
                                if (AppConfig.readLinks == null) {
                                    AppConfig.readLinks = new HashMap<>();
                                }
                                if (AppConfig.readLinks != null && !AppConfig.readLinks.containsKey(linkItem.id) && !linkItem.type.equals("500")) {
                                    AppConfig.readLinks.put(linkItem.id, null);
                                    AppUtils.saveMap(AppConfig.readLinks, context, AppConfig.linksFile);
                                }
                            }
                            // position is the index at tap time. If the list is replaced during
                            // the 220 ms delay, the open still uses the captured linkItem, but
                            // dimItem marks whatever row is then at that position.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    openLink(linkItem.id, linkItem.pigi, linkItem.title, linkItem.type, linkItem.extra, position, true);
                                    // Rows that were removed and type "500" rows are not dimmed.
                                    if (adapter != null && !linkItem.tapAction.equals("singletaphide") && !linkItem.type.equals("500")) {
                                        adapter.dimItem(position);
                                    }
                                }
                            }, 220);
                        }
                    } else {
                        if (AppConfig.language.equals("en")) {
                            AppUtils.showToast(getResources().getString(R.string.off_en), getActivity());
                        } else {
                            AppUtils.showToast(getResources().getString(R.string.off_gr), getActivity());
                        }
                    }
                } catch (Exception e) {
                }
            }
            @Override public void onItemLongClick(View view, int position) {
            }
        }));

        if (AppConfig.darkMode)
        {
            swipeRefresh.setColorSchemeColors(AppConfig.colorBackground);
        }
        else
        {
            swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Worked example: "...&dt=1&source=7&dm=no&lr=42" first loses "&lr=42". In the
                // single-pane layout it is then cut at "&source", which leaves "...&dt=1" and here
                // also drops &dm=no. A result of 0 from indexOf cannot occur, since every URL
                // starts with the base address.
                int i = linksUrl.indexOf("&lr");
                if (i > 0) {
                    linksUrl = linksUrl.substring(0, i);
                }
                if (sourcesVisible == 0) {
                    i = linksUrl.indexOf("&source");
                    if (i > 0) {

                        linksUrl = linksUrl.substring(0, i);
                    }
                }
                // showAlert=false means no offline toast, and resetSource=false keeps the current
                // tab and source.
                reloadLinks(false, false);
            }
        });

        // The three maps are loaded before linksUrl is built, because usources and uexsources are
        // derived from sourceStates.
        AppConfig.hiddenTapActions = AppUtils.loadMap(context, AppConfig.tapActionsFile);
        // loadMap is expected to return a map or null, and the click handlers and markLinkSeen
        // create an empty map when they find null.
        AppConfig.readLinks = AppUtils.loadMap(context, AppConfig.linksFile);
        AppConfig.sourceStates = AppUtils.loadMap(context, AppConfig.userSavedSourcesFile);

        // For example, sourceStates {"3":"1","5":"0","7":"1"} gives checkedSources from keys 3 and 7 and
        // uncheckedSources from key 5.
        AppConfig.checkedSources = AppUtils.joinKeysWithValue(AppConfig.sourceStates, "1");
        AppConfig.uncheckedSources = AppUtils.joinKeysWithValue(AppConfig.sourceStates, "0");

        // Derived here from AppConfig.darkMode, before applyTheme runs, because the linksUrl built
        // next needs it.
        darkMode = (AppConfig.darkMode)? "yes" : "no";
        // This is the first URL that carries the user's limit and &dm. defaultLinksUrl keeps its
        // constructor value until the first normal load completes.
        linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType + "&dm=" + darkMode;

        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LinksSources.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // startActivityForResult is called on the activity, so the result goes to the
                    // activity's onActivityResult rather than to this fragment.
                    getActivity().startActivityForResult(intent, AppConfig.sourcesRequestCode);
                }
            });
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Point displaySize = new Point();
                    displaySize.x=100;
                    displaySize.y=100;
                    showSearchPopup(v.getContext(), displaySize);
                }
            });
        }

        // Any exception while loading or tinting the icons is swallowed, and the rest of this
        // block is then skipped.
        try {
            latestIcon = ContextCompat.getDrawable(context, R.drawable.sub_latest_24dp);
            popularIcon = ContextCompat.getDrawable(context, R.drawable.sub_popular_24dp);
            videosIcon = ContextCompat.getDrawable(context, R.drawable.sub_video_24dp);
            searchIcon = ContextCompat.getDrawable(context, R.drawable.ic_search_black_24dp);

            // setCompoundDrawables uses each drawable's current bounds, so the bounds must be set
            // before the drawables are attached to the buttons.
            latestIcon.setBounds(0, 0, latestIcon.getMinimumWidth(), latestIcon.getMinimumHeight());
            popularIcon.setBounds(0, 0, popularIcon.getMinimumWidth(), popularIcon.getMinimumHeight());
            videosIcon.setBounds(0, 0, videosIcon.getMinimumWidth(), videosIcon.getMinimumHeight());
            searchIcon.setBounds(0, 0, videosIcon.getMinimumWidth(), videosIcon.getMinimumHeight());
            // The colour rule used by every tab switch: in dark mode the selected tab gets
            // subtabfade3 and the others get subtab. In light mode the selected tab gets subtab,
            // the other texts get subtabfade and the other icons get subtabfade3.
            if (AppConfig.darkMode) {
                latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
            } else {
                latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception e) {}

        checkIcon = R.drawable.ic_done_grey600_18dp;

        if (latestButton != null) {
            if (AppConfig.language.equals("en")) {
                latestButton.setText("Latest");
            } else {
                latestButton.setText("Tελευταία");
            }
            latestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedTab changes before the online check, so an offline tap still records
                    // the tab even though nothing reloads.
                    selectedTab = 1;
                    if (AppUtils.isOnline(context)) {

                        // With all sources the URL carries the usources and uexsources lists, and
                        // with a single source it also adds &source=<id>.
                        if (selectedSource.equals("0")) {
                            linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType + "&dm=" + darkMode;
                        } else {
                            linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType + "&source=" + selectedSource  + "&dm=" + darkMode;
                        }
                        // showAlert=true has no effect here because this branch only runs when
                        // online, and resetSource=false keeps the URL just built.
                        reloadLinks(true, false);
                        if (AppConfig.darkMode) {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        }
                        // The drawables are reattached after recolouring so that each button shows
                        // its newly filtered icon.
                        latestButton.setCompoundDrawables(latestIcon, null, null, null);
                        popularButton.setCompoundDrawables(popularIcon, null, null, null);
                        videosButton.setCompoundDrawables(videosIcon, null, null, null);
                        latestButton.setTypeface(Typeface.DEFAULT_BOLD);
                        popularButton.setTypeface(Typeface.DEFAULT);
                        videosButton.setTypeface(Typeface.DEFAULT);
                    } else {
                        AppUtils.showToast("Please go online to view latest links", context);
                    }
                }
            });
        }

        if (popularButton != null) {
            if (AppConfig.language.equals("en")) {
                popularButton.setText("Popular");
            } else {
                popularButton.setText("Δημοφιλέστερα");
            }
            popularButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTab = 2;
                    if (AppUtils.isOnline(context)) {
                        if (selectedSource.equals("0")) {
                            // Popular URLs carry no usources or uexsources. The single-source form
                            // also has no vcode.
                            linksUrl = AppConfig.popularUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType+ "&dm=" + darkMode;
                        } else {
                            linksUrl = AppConfig.popularUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType + "&source=" + selectedSource  + "&dm=" + darkMode;
                        }
                        reloadLinks(true, false);
                        if (AppConfig.darkMode) {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        }
                        latestButton.setCompoundDrawables(latestIcon, null, null, null);
                        popularButton.setCompoundDrawables(popularIcon, null, null, null);
                        videosButton.setCompoundDrawables(videosIcon, null, null, null);
                        latestButton.setTypeface(Typeface.DEFAULT);
                        popularButton.setTypeface(Typeface.DEFAULT_BOLD);
                        videosButton.setTypeface(Typeface.DEFAULT);
                    } else {
                        AppUtils.showToast("Please go online to view popular links", context);
                    }
                }
            });
        }

        if (videosButton != null) {
            if (AppConfig.language.equals("en")) {
                videosButton.setText("Videos");
            } else {
                videosButton.setText("Βίντεο");
            }
            videosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTab = 3;
                    if (AppUtils.isOnline(context)) {
                        if (selectedSource.equals("0")) {
                            // Videos URLs follow the same pattern as popular ones, but use
                            // videosUrl.
                            linksUrl = AppConfig.videosUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType+ "&dm=" + darkMode;
                        } else {
                            linksUrl = AppConfig.videosUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType + "&source=" + selectedSource  + "&dm=" + darkMode;
                        }
                        reloadLinks(true, false);
                        if (AppConfig.darkMode) {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        }
                        latestButton.setCompoundDrawables(latestIcon, null, null, null);
                        popularButton.setCompoundDrawables(popularIcon, null, null, null);
                        videosButton.setCompoundDrawables(videosIcon, null, null, null);
                        latestButton.setTypeface(Typeface.DEFAULT);
                        popularButton.setTypeface(Typeface.DEFAULT);
                        videosButton.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        AppUtils.showToast("Please go online to view videos", context);
                    }
                }
            });
        }

        // Reset before the check, so the flag matches the current layout each time the fragment's
        // activity is created.
        sourcesVisible = 0;
        if (AppUtils.isTwoPaneLayout(R.layout.fragment_latest, context))
        {
            sourcesVisible = 1;
            if(isAdded()) {
                if (sourcesHeader!=null) {
                    if (AppConfig.language.equals("en")) {
                        sourcesHeader.setText("Sources");
                    } else {
                        sourcesHeader.setText("Πηγές");
                    }
                }
                sourcesUrl = AppConfig.baseUrl + "mobile_json_sources.aspx?key=" + AppConfig.appKey + "&lang=" + AppConfig.language;
                // Unlike loadSources, this task is not kept in sourcesTask.
                new SourcesLoadTask(getActivity()).execute();
              }
        }

        // This is what starts the first links load: loadUserSources loads either at once or after
        // the user sources arrive.
        loadUserSources();

        // colorsOnly=true, because loadUserSources has already started the load.
        applyTheme(true);
    }

    /**
     * Saved sourceStates are used as they are. The server list is fetched only when none are
     * saved, and its onPostExecute then reloads the links. If the fragment is not added, nothing
     * loads. If an exception is thrown, the links load anyway with the current URL.
     */
    private void loadUserSources()
    {
        try {
            if (AppConfig.sourceStates != null && AppConfig.sourceStates.size() > 0)
            {
                reloadLinks(true, false);
            }
            else
            {
                if (isAdded()) {
                    userSourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key=" + AppConfig.appKey + "&lang=" + AppConfig.language;
                    userSourcesTask = new UserSourcesTask(context);
                    userSourcesTask.execute();
                }
           }
        }
        catch (Exception e)
        {
            reloadLinks(true, false);
        }
    }

    /**
     * Only the two-pane layout has a sources list, so in other layouts this does nothing. The task
     * is kept in sourcesTask so that onDestroy can cancel it.
     */
    public void loadSources()
    {
        if (AppUtils.isTwoPaneLayout(R.layout.fragment_latest, context))
        {
            sourcesUrl = AppConfig.baseUrl + "mobile_json_sources.aspx?key=" +AppConfig.appKey+"&lang="+AppConfig.language;

            sourcesTask = new SourcesLoadTask(getActivity());
            sourcesTask.execute();
        }
    }

    /**
     * Opens a link by uid once. The first call records uid in readLinks with value "" and opens
     * it as type "1" outside the list (position -1, openedFromList false). Later calls with the
     * same uid do nothing, and a null or empty uid is ignored.
     */
    public void markLinkSeen(String uid, String title) {
        try {
            if (uid != null && !uid.equals("")) {

                if (AppConfig.readLinks == null) {
                    AppConfig.readLinks = new HashMap<>();
                }
                if (AppConfig.readLinks != null && !AppConfig.readLinks.containsKey(uid)) {
                    // Only the keys are ever checked, so storing "" here instead of null changes
                    // nothing for later loads or taps.
                    AppConfig.readLinks.put(uid, "");
                    AppUtils.saveMap(AppConfig.readLinks, context, AppConfig.linksFile);
                    // LinkOpenTask falls back to ViewLink only when the title is non-null, so a
                    // null title becomes "".
                    if (title == null) {
                        title = "";
                    }
                    // A position of -1 means no row is dimmed and a later pending-link merge has
                    // no position to use.
                    openLink(uid, "", title, "1", "", -1, false);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Dispatches on type and always returns true, even for an unknown type, which only updates
     * pendingPosition and the two link flags. Types "100", "200", "300", "500" and "600" do
     * nothing when data is empty.
     */
    public boolean openLink(String id, String pigi, String title, String type, String data, int curPosition, boolean openedFromList) {
        // These three assignments happen for every type, before the dispatch below.
        pendingPosition = curPosition;
        AppConfig.linkOpenedFromList = openedFromList;
        AppConfig.linkViewClosed = false;
        // When the fragment is not added, nothing opens, but the method still returns true. The
        // request URL carries the id and clientSecret, and clientSecret is also passed as the
        // second task parameter.
        if (type.equals("1")) {
            if(isAdded()){
                linkOpenTask = new LinkOpenTask(context, id, pigi, title);
                linkOpenTask.execute(AppConfig.baseUrl + "viewlinkAsync.aspx?os=android&link=" + id + "&tc=" + AppConfig.clientSecret, AppConfig.clientSecret);
            }
            return true;
        } else if (type.equals("-1")) {
            pendingLinkMode = true;
            // Type "-1" reloads from the last normal URL with "&lr=<id>" appended, e.g.
            // "...&dm=no&lr=42". It builds on defaultLinksUrl, not linksUrl, so repeated opens
            // never stack several &lr parameters.
            linksUrl = defaultLinksUrl + "&lr=" + id;
            reloadLinks(false, false);
            return true;
        } else if (type.equals("2")) {
            Uri webpage = Uri.parse(data);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // resolveActivity returns null when no installed app handles the URI, and in that case
            // nothing is started and no exception is thrown.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(intent);
            }
            return true;
        } else if (type.equals("100")) {
            // An empty data string skips the open, and the method still returns true.
            if (data.length() > 0) {
                AppUtils.openUrl(data, context, false);
            }
            return true;
        } else if (type.equals("200")) {
            if (data.length() > 0) {
                Uri webpage = Uri.parse(data);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        } else if (type.equals("300")) {
            // The data string is passed to the host as a tab name through goToTabListener.
            if (data.length() > 0) {
                goToTabListener.onGoToTab(data);
            }
            return true;
        } else if (type.equals("400")) {
            // Type "400" always counts as opened from the list, whatever openedFromList was.
            AppConfig.linkOpenedFromList=true;
            startActivity(new Intent(context, User_Help.class));
            return true;
        } else if (type.equals("500")) {
            if (data.length() > 0) {
                Uri webpage = Uri.parse(data);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        } else if (type.equals("600")) {
            if (data.length() > 0) {
                String infoUrl;
                try {
                    // Worked example: data "a b" is sent as "&btag=a+b", because URLEncoder turns
                    // a space into "+". UTF-8 is a charset every Java platform must support, so
                    // the unencoded fallback is not expected to run.
                    infoUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&btag=" + URLEncoder.encode(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    infoUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&btag=" + data;
                    e.printStackTrace();
                }
                TagFetcher.TagTask tagTask = new TagFetcher.TagTask(context, infoUrl);
                // The tag request runs in TagFetcher.TagTask, so this method returns at once.
                tagTask.execute();
            }
            return true;
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChangeDisplayTypeListener) {
            changeDisplayListener = (OnChangeDisplayTypeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChangeDisplayTypeListener");
        }
        if (context instanceof OnNotifyCountersListener) {
            notifyCountersListener = (OnNotifyCountersListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnNotifyCountersListener");
        }
        if (context instanceof OnGoToTabListener) {
            goToTabListener = (OnGoToTabListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnGoToTabListener");
        }
        if (context instanceof OnCheckPendingLinkListener) {
            pendingLinkListener = (OnCheckPendingLinkListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCheckPendingLinkListener");
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible) {
            if (context != null) {
                if (!loadingLinks && !AppConfig.pendingRefresh.equals("0")) {
                    reloadLinks(true, true);
                }
                if (offlineText != null && offlineText.getVisibility() == View.VISIBLE && AppUtils.isOnline(context)) {
                    reloadLinks(true, true);
                }
            }
        }
        super.setMenuVisibility(visible);
    }

    /**
     * showAlert matters only offline, where it adds a toast. resetSource returns to the latest tab
     * and rebuilds its URL with AppConfig.pushToken as the source; an empty token gives "&source=".
     * Either way a LinksLoadTask runs, and offline it reads the cached latestFile.
     */
    public void reloadLinks(boolean showAlert, boolean resetSource) {
        if (AppUtils.isOnline(context)) {
            // LinksLoadTask.onPreExecute reads this flag to decide whether the "Links from" banner
            // is shown.
            AppConfig.offlineMode=false;

            if (resetSource) {
                selectedTab = 1;
                // After a pushToken load, LinksLoadTask.onPostExecute clears pushToken and
                // rebuilds the URL, so a token affects only one load.
                linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType + "&source=" + AppConfig.pushToken  + "&dm=" + darkMode;
                // Recolours as the latest-tab click does, and also recolours the search button.
                if (AppConfig.darkMode) {
                    latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                    popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                    popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                    videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                    searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                } else {
                    latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                    videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                    searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                    latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                    popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                    videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                    searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                }
                latestButton.setCompoundDrawables(latestIcon, null, null, null);
                popularButton.setCompoundDrawables(popularIcon, null, null, null);
                videosButton.setCompoundDrawables(videosIcon, null, null, null);
                latestButton.setTypeface(Typeface.DEFAULT_BOLD);
                popularButton.setTypeface(Typeface.DEFAULT);
                videosButton.setTypeface(Typeface.DEFAULT);
            }

            // The title loses any " (offline)" suffix that the offline branch added.
            getActivity().setTitle(getResources().getString(R.string.app_name));

            if (!pendingLinkMode) {
                offlineText.setVisibility(View.GONE);
            }


            // onDestroy sets context to null, so a reload after destruction starts no task. This
            // online task is not stored in offlineLinksTask.
            if(isAdded()) {
                if (context != null) {
                    new LinksLoadTask(context).execute();
                }
            }

        } else {
            AppConfig.offlineMode=true;
            if (resetSource) {
                linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType + "&source=" + AppConfig.pushToken  + "&dm=" + darkMode;
            }
            if(isAdded()){
                getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
            }
            if (AppConfig.language.equals("en")) {
                // The text uses the lastUpdated of the previous load. The task's onPreExecute then
                // resets lastUpdated, and onPostExecute rewrites the banner in English with the
                // new date.
                offlineText.setText("Offline mode, last updated: " + lastUpdated);
            } else {
                offlineText.setText("Εκτός σύνδεσης, τελευταία ενημέρωση: " + lastUpdated);
            }

            // execute below runs onPreExecute at once, and that hides the banner again. It becomes
            // visible again in onPostExecute because offlineState is 1.
            offlineText.setVisibility(View.VISIBLE);
            if (showAlert) {
                if (AppConfig.language.equals("en")) {
                    AppUtils.showToast(getResources().getString(R.string.offalert_en), context);
                } else {
                    AppUtils.showToast(getResources().getString(R.string.offalert_gr), context);
                }
            }
            if(isAdded()) {
                offlineLinksTask = new LinksLoadTask(context);
                offlineLinksTask.execute();
            }
        }
    }

    /**
     * The popup fills the window and is focusable, so the keyboard can type into it. It is shown
     * centred with no offset, and it is dismissed only by its close button, by back or by an
     * outside touch.
     */
    private void showSearchPopup(Context context, Point p) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView;
        if (AppConfig.darkMode) {
            popupView = layoutInflater.inflate(R.layout.searchpopup_dark_mode, null);
        } else {
            popupView = layoutInflater.inflate(R.layout.searchpopup, null);
        }
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(popupView);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        // A background drawable is set because older PopupWindow versions dismiss on back or
        // outside touches only when one is present.
        popup.setBackgroundDrawable(new BitmapDrawable());
        ImageButton close = popupView.findViewById(R.id.linksclosesearch);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        final EditText text = popupView.findViewById(R.id.linkssearchtext);
        text.setSingleLine(true);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both search paths share the same rules: online only, and at least three
                // characters. For example, "ab" is refused and "abc" is searched. Returning false
                // on a refusal leaves the keyboard open, and a true return consumes the action.
                // The popup stays open after the search starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!AppUtils.isOnline(v.getContext())) {
                        AppUtils.showToast("Cannot perform a search request in offline mode. Please go online", v.getContext());
                        return false;
                    }
                    if (text.getText().toString().length()<3) {
                        AppUtils.showToast("Please enter more than 2 characters for your search", v.getContext());
                        return false;
                    }
                    Intent intent = new Intent(v.getContext(), SearchableActivity.class);
                    intent.putExtra(SearchManager.QUERY, text.getText().toString());
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        ImageButton doSearchButton = popupView.findViewById(R.id.linksdosearch);
        // Applies the same rules as the keyboard search action, without a return value.
        doSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (!AppUtils.isOnline(v.getContext())) {
                    AppUtils.showToast("Cannot perform a search request in offline mode. Please go online", v.getContext());
                    return;
                }
                if (text.getText().toString().length()<3) {
                    AppUtils.showToast("Please enter more than 2 characters for your search", v.getContext());
                    return;
                }
                Intent intent = new Intent(v.getContext(), SearchableActivity.class);
                intent.putExtra(SearchManager.QUERY, text.getText().toString());
                startActivity(intent);
            }
        });
        popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            if (linkOpenTask != null && linkOpenTask.getStatus()== AsyncTask.Status.RUNNING) {
                linkOpenTask.cancel(true);
            }
            linkOpenTask = null;
            if (offlineLinksTask != null && offlineLinksTask.getStatus()== AsyncTask.Status.RUNNING) {
                offlineLinksTask.cancel(true);
            }
            offlineLinksTask = null;
            if (userSourcesTask != null && userSourcesTask.getStatus()== AsyncTask.Status.RUNNING) {
                userSourcesTask.cancel(true);
            }
            userSourcesTask = null;
            if (sourcesTask != null && sourcesTask.getStatus()== AsyncTask.Status.RUNNING) {
                sourcesTask.cancel(true);
            }
            sourcesTask = null;
            if (customTabsConnection != null)
                context.unbindService(customTabsConnection);
            context = null;
            }catch (Exception e) {
        }
    }

    /**
     * Resolves the link through AdImpressionTracker off the UI thread, then opens it. It uses a
     * Custom Tab when a provider package is found; otherwise the external browser when openLinksIn
     * is "external", else ViewLink. A Custom Tab failure falls back to ViewLink.
     */
    private class LinkOpenTask extends AsyncTask<String, Void, String> {
        /**
         * Shadows the fragment's context field, so the task keeps its own reference even after
         * onDestroy clears the fragment's.
         */
        private Context context;
        String item = "";
        String pigi = "";
        String title = "";

        public LinkOpenTask(Context cx, String item, String pigi, String title) {
            context = cx;
            this.item = item;
            this.pigi = pigi;
            this.title = title;
        }

        protected String doInBackground(String... params) {
            // params[0] is the viewlinkAsync URL and params[1] the client secret. An empty result
            // sends onPostExecute to the branch that builds a viewlink.aspx address itself.
            return AdImpressionTracker.resolveUrl(params[0], params[1]);
        }

        protected void onPostExecute(String url) {
            // Cleared first, so onDestroy will not try to cancel a task that has already finished.
            linkOpenTask = null;
            if (!url.equals("")) {
                // Custom Tabs are tried only from API 15. Older devices go straight to the
                // openLinksIn choice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    String packageName = BrowserHelper.getCustomTabsPackage(context);
                    // A null package means no browser that supports Custom Tabs was found.
                    if (packageName == null) {
                        if (AppConfig.openLinksIn.equals("external")) {
                            Uri weblink = Uri.parse(url);
                            Intent openlink = new Intent(Intent.ACTION_VIEW, weblink);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                openlink.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            }
                            if (openlink.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(openlink);
                            }
                        } else {
                            if (isAdded()) {
                                try {
                                    // ViewLink starts 150 ms later and only if item, pigi and
                                    // title are all non-null. An empty title is accepted.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (item != null && pigi != null && title != null) {
                                                try {
                                                    Intent openviewlink = new Intent(context, ViewLink.class);
                                                    openviewlink.putExtra("item", item);
                                                    openviewlink.putExtra("pigi", pigi);
                                                    openviewlink.putExtra("title", title);
                                                    openviewlink.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    startActivity(openviewlink);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }, 150);
                                } catch (Exception ce) {

                                }
                            }
                        }
                    } else {
                        // Binding is asynchronous and customTabsSession is set only when the
                        // service connects, after this method has moved on. The builder below
                        // therefore gets whatever session an earlier connection left, which is
                        // null on the first open.
                        // Only the latest binding is kept: the one an earlier open made is released.
                        if (customTabsConnection != null)
                            context.unbindService(customTabsConnection);
                        customTabsConnection = new CustomTabsServiceConnection() {
                            @Override
                            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsServiceClient) {
                                customTabsClient = customTabsServiceClient;
                                // warmup(0L) asks the browser to start its process early.
                                // newSession(null) opens a session with no navigation callback.
                                customTabsClient.warmup(0L);
                                customTabsSession = customTabsClient.newSession(null);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                // Only the client is cleared on disconnect. customTabsSession
                                // keeps its old value.
                                customTabsClient = null;
                            }
                        };

                        try {
                            CustomTabsClient.bindCustomTabsService(context, packageName, customTabsConnection);

                            if (AppConfig.darkMode) {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain))
                                        .setShowTitle(true)
                                        .addDefaultShareMenuItem()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            } else {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.bar))
                                        .setShowTitle(true)
                                        .addDefaultShareMenuItem()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            }

                            // The package is set on the intent so that the chosen Custom Tabs
                            // provider opens the link rather than a chooser.
                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            customTabsIntent.intent.setPackage(packageName);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            }

                            customTabsIntent.launchUrl(context, Uri.parse(url));
                        } catch (Exception e) {
                            // Any failure while binding, building or launching the Custom Tab
                            // falls back to ViewLink after the same 150 ms delay.
                            Log.i("customtaberr", e.toString());
                            if (isAdded()) {
                                try {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (item != null && pigi != null && title != null) {
                                                try {
                                                    Intent openviewlink = new Intent(context, ViewLink.class);
                                                    openviewlink.putExtra("item", item);
                                                    openviewlink.putExtra("pigi", pigi);
                                                    openviewlink.putExtra("title", title);
                                                    openviewlink.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    startActivity(openviewlink);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }, 150);
                                } catch (Exception ce) {

                                }
                            }
                        }
                    }
                } else {
                    // On devices below API 15, only the openLinksIn setting decides between the
                    // external browser and ViewLink.
                    if (AppConfig.openLinksIn.equals("external")) {
                        Uri weblink = Uri.parse(url);
                        Intent openlink = new Intent(Intent.ACTION_VIEW, weblink);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            openlink.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        }
                        if (openlink.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(openlink);
                        }
                    } else {
                        if (isAdded()) {
                            try {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (item != null && pigi != null && title != null) {
                                            Intent openviewlink = new Intent(context, ViewLink.class);
                                            openviewlink.putExtra("item", item);
                                            openviewlink.putExtra("pigi", pigi);
                                            openviewlink.putExtra("title", title);
                                            openviewlink.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(openviewlink);
                                        }
                                    }
                                }, 150);
                            } catch (Exception ce) {

                            }
                        }
                    }
                }
            } else {
                // With an empty resolved address the page is opened through viewlink.aspx instead.
                // For item "42" this is baseUrl + "viewlink.aspx?os=android&link=42&tc=" followed
                // by clientSecret and "&deviceID=" followed by appVersion.
                String packageName = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    packageName = BrowserHelper.getCustomTabsPackage(context);
                    if (packageName == null) {
                        if (AppConfig.openLinksIn.equals("external")) {
                            Uri weblink = Uri.parse(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + item + "&tc=" + AppConfig.clientSecret+"&deviceID="+AppConfig.appVersion);
                            Intent openlink = new Intent(Intent.ACTION_VIEW, weblink);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                openlink.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            }
                            if (openlink.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(openlink);
                            }
                        } else {
                            if (isAdded()) {
                                try {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (item != null && pigi != null && title != null) {
                                                Intent openviewlink = new Intent(context, ViewLink.class);
                                                openviewlink.putExtra("item", item);
                                                openviewlink.putExtra("pigi", pigi);
                                                openviewlink.putExtra("title", title);
                                                openviewlink.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                startActivity(openviewlink);
                                            }
                                        }
                                    }, 150);
                                } catch (Exception e) {

                                }
                            }
                        }
                    } else {
                        // Only the latest binding is kept: the one an earlier open made is released.
                        if (customTabsConnection != null)
                            context.unbindService(customTabsConnection);
                        customTabsConnection = new CustomTabsServiceConnection() {
                            @Override
                            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsServiceClient) {
                                customTabsClient = customTabsServiceClient;
                                customTabsClient.warmup(0L);
                                customTabsSession = customTabsClient.newSession(null);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                customTabsClient = null;
                            }
                        };

                        try {
                            CustomTabsClient.bindCustomTabsService(context, packageName, customTabsConnection);

                            if (AppConfig.darkMode) {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain))
                                        .setShowTitle(true)
                                        .addDefaultShareMenuItem()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            } else {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.bar))
                                        .setShowTitle(true)
                                        .addDefaultShareMenuItem()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            }

                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                // The parameter url is overwritten with the viewlink.aspx address
                                // before launch, so the Custom Tab opens that page.
                                url = AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + item + "&tc=" + AppConfig.clientSecret+"&deviceID="+AppConfig.appVersion;
                                customTabsIntent.intent.setPackage(packageName);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                                }

                                customTabsIntent.launchUrl(context, Uri.parse(url));
                            } catch(Exception e){
                                Log.i("customtaberr", e.toString());
                                if (isAdded()) {
                                    try {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (item != null && pigi != null && title != null) {
                                                    Intent openviewlink = new Intent(context, ViewLink.class);
                                                    openviewlink.putExtra("item", item);
                                                    openviewlink.putExtra("pigi", pigi);
                                                    openviewlink.putExtra("title", title);
                                                    openviewlink.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    startActivity(openviewlink);
                                                }
                                            }
                                        }, 150);
                                    } catch (Exception ce) {

                                    }
                                }
                            }
                    }
                } else {
                    // On devices below API 15, the same viewlink.aspx address is opened in the
                    // browser or in ViewLink.
                    if (AppConfig.openLinksIn.equals("external")) {
                        Uri weblink = Uri.parse(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + item + "&tc=" + AppConfig.clientSecret+"&deviceID="+AppConfig.appVersion);
                        Intent openlink = new Intent(Intent.ACTION_VIEW, weblink);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            openlink.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        }
                        if (openlink.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(openlink);
                        }
                    } else {
                        if (isAdded()) {
                            try {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (item != null && pigi != null && title != null) {
                                            Intent openviewlink = new Intent(context, ViewLink.class);
                                            openviewlink.putExtra("item", item);
                                            openviewlink.putExtra("pigi", pigi);
                                            openviewlink.putExtra("title", title);
                                            openviewlink.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(openviewlink);
                                        }
                                    }
                                }, 150);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the source list for the two-pane sources pane, caches it in sourcesFile and builds a
     * SourcesAdapter. Its onPostExecute installs the adapter and wires the click that narrows the
     * links to one source.
     */
    private class SourcesLoadTask extends AsyncTask<Void, Void, SourcesAdapter> {
        private Context context;

        public SourcesLoadTask(Context cx) {
            context = cx;
        }

        protected SourcesAdapter doInBackground(Void... params) {
            return fetchSources(params);
        }

        /**
         * Online it fetches and saves. Offline it reads sourcesFile. If fetchJson returns null,
         * toString throws, the error state becomes 1 and null is returned. A null adapter clears
         * the list when onPostExecute sets it.
         */
        protected SourcesAdapter fetchSources(Void... params) {
            ArrayList<SourceItem> itemArray = new ArrayList<>();
            ApiClient client = new ApiClient();
            JSONObject jsonObject = null;
            try {
                // Reset on each run, so a failure from an earlier run does not produce a toast
                // this time.
                sourcesErrorState = 0;
                if (AppUtils.isOnline(context)) {
                    jsonObject = client.fetchJson(sourcesUrl, AppConfig.clientSecret);
                    client.saveJson(jsonObject.toString(), context, AppConfig.sourcesFile);
                } else {
                    jsonObject = client.loadJson(context, AppConfig.sourcesFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                sourcesErrorState = 1;
            }

            if (jsonObject == null) {
                return null;
            }

            try {
                // If "sources" or a field of a row is missing, the JSONException ends the loop,
                // and the rows parsed so far still reach the adapter.
                sourcesJson = jsonObject.getJSONArray("sources");

                // looping through All SOURCES
                for (int i = 0; i < sourcesJson.length(); i++) {
                    JSONObject c = sourcesJson.getJSONObject(i);
                    String id = c.getString("id");
                    String title = c.getString("source");
                    String sourcelogo = c.getString("sourcelogo");
                    int logoResId = 0;
                    try {
                        // A bundled logo is found by name with ".png" removed. For example,
                        // "abc.png" looks up drawable "abc", and getIdentifier returns 0 when no
                        // such drawable exists.
                        logoResId=context.getResources().getIdentifier(sourcelogo.replace(".png",""), "drawable", context.getPackageName());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    SourceItem sourceItem;
                    if (logoResId == 0) {
                        // With no bundled drawable, the logo is loaded from baseUrl + "logos/" +
                        // sourcelogo. This runs inside doInBackground, off the UI thread.
                        Bitmap logoBitmap = BitmapLoader.loadBitmap(AppConfig.baseUrl + "logos/" + sourcelogo, sourcelogo, context);
                        sourceItem = new SourceItem(id, title, logoBitmap);
                    } else {
                        sourceItem = new SourceItem(id, title, logoResId);
                    }
                    Log.i("title", "" + logoResId);
                    itemArray.add(sourceItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new SourcesAdapter(context, R.layout.menu_item_row, itemArray);
        }

        protected void onPostExecute(SourcesAdapter adapter) {

            // Cleared first, so onDestroy does not cancel a task that has already finished.
            sourcesTask = null;

            // A source click records its position in AppConfig.selectedSourcePosition, sets selectedSource and
            // rebuilds linksUrl for the current tab.
            sourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The clicked position is stored globally and notifyDataSetChanged redraws the
                    // rows, so the adapter can mark the selected source.
                    SourceItem item = (SourceItem) sourcesList.getItemAtPosition(position);
                    AppConfig.selectedSourcePosition = position;
                    ((SourcesAdapter) sourcesList.getAdapter()).notifyDataSetChanged();

                    // A local prefs that hides the fragment's field, read here only for the
                    // "applinksdisplay" limit.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    selectedSource = item.id;
                    // Source id "0" means all sources, and its URL has no &source. selectedTab 1
                    // selects latestUrl; any other value selects popularUrl.
                    if (item.id.equals("0")) {

                        if (selectedTab == 1) {
                            linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType+ "&dm=" + darkMode;
                        } else {
                            linksUrl = AppConfig.popularUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType+ "&dm=" + darkMode;
                        }
                    }

                    else
                    {
                        if (selectedTab == 1) {
                            linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType + "&source=" + item.id+ "&dm=" + darkMode;
                        } else {
                            linksUrl = AppConfig.popularUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType + "&source=" + item.id+ "&dm=" + darkMode;
                        }
                    }
                    // resetSource=false keeps the URL just built, and showAlert=false avoids the
                    // offline toast.
                    reloadLinks(false, false);
                }
            });

            // AppConfig.selectedSourcePosition goes back to 0 whenever a new adapter is set.
            AppConfig.selectedSourcePosition = 0;
            sourcesList.setAdapter(adapter);
            // Single choice mode lets the list show one checked row at a time.
            sourcesList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // Only an exception sets state 1. A successful but empty answer shows an empty list
            // with no toast.
            if (sourcesErrorState == 1) {
                AppUtils.showToast("Error retrieving data. Click refresh to try again", context);
            }
        }
    }

    /**
     * Fetches the user's source choices, online from userSourcesUrl (saved to userSourcesFile) and
     * offline from that file. They are merged into sourceStates as id to "checked" value, and the
     * server value always replaces a stored one.
     */
    private class UserSourcesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the fragment's context, and is used for the online check and the file access.
         */
        private Context context;

        @Override
        protected Void doInBackground(Void... params) {
            return fetchUserSources(params);
        }

        /**
         * sourceStates must exist before the background loop writes to it.
         */
        protected void onPreExecute() {
            if (AppConfig.sourceStates == null) {
                AppConfig.sourceStates = new HashMap<>();
            }
        }

        public UserSourcesTask(Context cx) {
            context = cx;
        }

        /**
         * Online it fetches userSourcesUrl and saves the answer. Offline it reads userSourcesFile.
         * A null object also sets the error state, so onPostExecute then reloads with the current
         * URL.
         */
        protected Void fetchUserSources(Void... params) {

            ApiClient client = new ApiClient();
            JSONObject jsonObject = null;
            try {
                userSourcesErrorState = 0;
                if (AppUtils.isOnline(context)) {
                    jsonObject = client.fetchJson(userSourcesUrl, AppConfig.clientSecret);
                    client.saveJson(jsonObject.toString(), context, AppConfig.userSourcesFile);
                } else {
                    jsonObject = client.loadJson(context, AppConfig.userSourcesFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                userSourcesErrorState = 1;
            }

            if (jsonObject == null) {
                userSourcesErrorState = 1;
                return null;
            }

            try {
                // Overwrites the same sourcesJson field that SourcesLoadTask sets.
                sourcesJson = jsonObject.getJSONArray("sources");

                // looping through All SOURCES
                for (int i = 0; i < sourcesJson.length(); i++) {
                    JSONObject c = sourcesJson.getJSONObject(i);
                    String sourceid = c.getString("id");
                    String sourceLabel = c.getString("source");
                    String sourceStatus = c.getString("checked");

                    if (!AppConfig.sourceStates.containsKey(sourceid)) {
                        AppConfig.sourceStates.put(sourceid, sourceStatus);
                    } else {
                        AppConfig.sourceStates.put(sourceid, sourceStatus);
                    }
                }
            } catch (JSONException e) {
                // Entries merged before the failing row stay in sourceStates, but with the error
                // state set they are not saved to file.
                userSourcesErrorState = 1;
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            // Cleared first, so onDestroy does not cancel a task that has already finished.
            userSourcesTask = null;
            // On success the merged map is saved, checkedSources and uncheckedSources are rebuilt, and
            // links reload from the latest tab so the URL carries the new lists. On any error,
            // links still load with the current URL.
            if (userSourcesErrorState == 0) {

                AppUtils.saveMap(AppConfig.sourceStates, context, AppConfig.userSavedSourcesFile);

                AppConfig.checkedSources = AppUtils.joinKeysWithValue(AppConfig.sourceStates, "1");
                AppConfig.uncheckedSources = AppUtils.joinKeysWithValue(AppConfig.sourceStates, "0");
                reloadLinks(false, true);

            } else {
                reloadLinks(true, false);
            }
        }
    }


    /**
     * Loads the rows for linksUrl, online with a fallback to latestFile or offline from
     * latestFile, filters tap-action, header and ad rows, and builds a LinkAdapter. onPostExecute
     * installs or merges it and updates the banner, the refresh spinner and the counters.
     */
    private class LinksLoadTask extends AsyncTask<Void, Void, LinkAdapter> {
        private Context context;
        /**
         * The counters and adPlacementId are per task, and a new task is created for each load, so
         * they start at 0 and "" every time.
         */
        int nonZeroTypeCount = 0;
        int tapCount = 0;
        String adPlacementId = "";

        @Override
        protected LinkAdapter doInBackground(Void... params) {
            return fetchLinks(params);
        }

        /**
         * Runs on the UI thread during execute, before the fetch. It resets the per-load fields
         * and hides the banner, then shows the "Links from" banner when online with a pushToken
         * set.
         */
        protected void onPreExecute() {
            linkCount = 0;
            visibleCount = 6;
            loadingLinks = true;
            lastUpdated = "";
            // setRefreshing is posted so that it runs after any pending layout of the
            // SwipeRefreshLayout.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
            offlineState = 0;
            offlineText.setVisibility(View.GONE);

            if (!AppConfig.offlineMode && !AppConfig.pushToken.equals("")) {
                offlineText.setText("Links from " + AppConfig.fcmSenderId);
                offlineText.setVisibility(View.VISIBLE);
            }
        }

        public LinksLoadTask(Context cx) {
            context = cx;
        }

        /**
         * Worked cases. Online success saves to latestFile unless in pending mode. An online null
         * result reads latestFile instead, but not in pending mode, and sets error state 2.
         * Offline reads latestFile and sets offlineState 1. Any exception sets error state 1.
         */
        protected LinkAdapter fetchLinks(Void... params) {
            ArrayList<LinkItem> itemArray = new ArrayList<>();
            ApiClient client = new ApiClient();
            JSONObject jsonObject = null;
            try {
                linksErrorState = 0;
                if (AppUtils.isOnline(context)) {
                    jsonObject = client.fetchJson(linksUrl, AppConfig.clientSecret);

                    if (jsonObject != null) {
                        if (!pendingLinkMode) {
                            client.saveJson(jsonObject.toString(), context, AppConfig.latestFile);
                        }
                    } else {
                        if (!pendingLinkMode) {
                            jsonObject = client.loadJson(context, AppConfig.latestFile);
                        }
                        linksErrorState = 2;
                    }
                    // An online attempt counts as online even when it fell back to the cache; that
                    // case is reported through linksErrorState 2.
                    offlineState = 0;
                } else {

                    jsonObject = client.loadJson(context, AppConfig.latestFile);
                    offlineState = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                linksErrorState = 1;
            }

            // A null object yields a null adapter. In normal mode the current list then stays as
            // it is.
            if (jsonObject == null) {
                return null;
            }

            try {
                // Every field below is read with getString, so a row missing any of them throws,
                // ends the loop and keeps the rows added so far.
                linksArray = jsonObject.getJSONArray("links");

                // looping through Links
                for (int i = 0; i < linksArray.length(); i++) {
                    JSONObject c = linksArray.getJSONObject(i);
                    String id = c.getString("id");
                    String title = c.getString("title");
                    String src = c.getString("src");
                    String surl = c.getString("surl");
                    String slogo = c.getString("slogo");
                    String img = c.getString("img");
                    String date = c.getString("date");
                    String pdate = c.getString("pdate");
                    String type = c.getString("type");
                    String extra = c.getString("extra");
                    String tapaction = c.getString("tapaction");

                    // Only the first row of type "1" or "2" sets the date. If there is none,
                    // lastUpdated stays "".
                    if ((type.equals("1") || type.equals("2")) && (lastUpdated.equals(""))) {
                        lastUpdated = date;
                    }
                    // Worked example: src "Site" with surl "site.com" gives the source line "Site
                    // (site.com)". An empty surl leaves src unchanged.
                    if (!surl.equals("")) {
                        surl = " (" + surl + ")";
                    }
                    LinkItem item;
                    // Type "0" rows are built without an id, a source line, dates or a logo.
                    if (type.equals("0")) {
                        item = new LinkItem(1, "", title, "", "", "", 0, type, "", AppConfig.colorPrimary, AppConfig.colorDivider, img, 0, null, tapaction);
                    } else {
                        int logoResId = 0;
                        try {
                            logoResId = context.getResources().getIdentifier(slogo.replace(".png", ""), "drawable", context.getPackageName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        item = new LinkItem(1, id, title, src + surl, pdate, date, logoResId, type, extra, AppConfig.colorPrimary, AppConfig.colorDivider, img, 0, null, tapaction);
                    }
                    // A row with an "ad" object is a sponsored row, drawn from that object.
                    if (c.has("ad")) {
                        item.viewType = 2;
                        item.adData = c.getJSONObject("ad");
                    }

                    // Seen state from earlier opens is restored only while AppConfig.dimReadLinks is
                    // true.
                    if (AppConfig.readLinks != null && AppConfig.readLinks.containsKey(id) && AppConfig.dimReadLinks) {
                        item.dimmed = 1;
                    }

                    // An empty tapaction marks an ordinary row. A type "500" row becomes a
                    // view-type 20 item only when AppConfig.adConsent > -1, and its extra is kept for
                    // the adapter; if there are several such rows, the last one wins.
                    if (tapaction.equals("")) {
                        if (type.equals("500")) {
                            if (AppConfig.adConsent>-1) {
                                LinkItem nativeAdItem = new LinkItem(20, "", title, "", "", "", 0, type, "", AppConfig.colorPrimary, AppConfig.colorDivider, img, 0, null, "");
                                
                                adPlacementId = extra;
                                itemArray.add(nativeAdItem);
                            }
                        } else {
                            // A type "0" row titled "News" or "Ειδήσεις" is kept only when at
                            // least one tap-action row not yet in hiddenTapActions came before it in the
                            // array. For example, [tap row A, News, link] shows all three, but if
                            // A is already in hiddenTapActions the header is dropped.
                            if (type.equals("0") && (title.equals("News") || title.equals("Ειδήσεις"))) {
                                if (tapCount > 0) {
                                    itemArray.add(item);
                                }
                            } else {
                                itemArray.add(item);
                            }
                        }
                    } else if (tapaction.equals("singletaphide") || tapaction.equals("singletapstay")) {
                        // A tap-action row whose id is already in hiddenTapActions was hidden by an
                        // earlier tap. It is skipped and the increment is undone. A type "0" tap
                        // row needs a visible tap row of another type before it. While hiddenTapActions
                        // is null no tap-action row is added, and tapaction values other than
                        // these two are dropped.
                        tapCount += 1;
                        if (AppConfig.hiddenTapActions != null) {
                            if (!AppConfig.hiddenTapActions.containsKey(id)) {
                                if (!type.equals("0")) {
                                    nonZeroTypeCount += 1;
                                }
                                if (type.equals("0")) {
                                    if (nonZeroTypeCount > 0) {
                                        itemArray.add(item);
                                    }
                                } else {
                                    itemArray.add(item);
                                }
                            } else {
                                tapCount -= 1;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

            LinkAdapter adapter;
            // showLinkImages is passed through only when allowNewsImages is set; otherwise the adapter
            // always gets false.
            if (AppConfig.allowNewsImages) {
                adapter = new LinkAdapter(itemArray,AppConfig.linksDisplayType,AppConfig.showLinkImages, adPlacementId);
            } else {
                adapter = new LinkAdapter(itemArray,AppConfig.linksDisplayType,false,adPlacementId);
            }
            return adapter;
        }

        protected void onPostExecute(LinkAdapter adapter) {

            // Set to null for online loads too, even though those tasks were never stored in this
            // field.
            offlineLinksTask = null;
            if (!pendingLinkMode) {
                if (adapter != null) {
                    // The new adapter goes to AdapterRefresher with 0 as the previous size. The
                    // pending path passes the old item count instead.
                    linksRecycler.setAdapter(adapter);
                    new AdapterRefresher(adapter, 0);
                }
            } else {
                try {
                    // In pending mode the new rows go into the current adapter at pendingPosition.
                    // Any exception here, such as a null new adapter, is swallowed and the list
                    // stays as it is.
                    LinkAdapter oldAdapter = (LinkAdapter) linksRecycler.getAdapter();
                    if (oldAdapter != null) {
                        int oldSize = oldAdapter.getItemCount();
                        oldAdapter.replaceItems(adapter.getItems(), pendingPosition);
                        pendingPosition = -1;
                        new AdapterRefresher(oldAdapter, oldSize);
                    }
                } catch (Exception e) {

                }
            }

            // Posted for the same reason as in onPreExecute.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });

            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Saves the date shown in the banner. Any failure, out-of-memory included, is
                // ignored.
                prefs.edit().putString("last_update", lastUpdated).apply();
            } catch (OutOfMemoryError | Exception e) {

            }
            if (linksErrorState == 1) {
                AppUtils.showToast("Error retrieving data. Click refresh to try again", context);
            }
            // State 2 means the server gave no answer while the device was online. The cached rows
            // are shown with the offline banner and a toast.
            if (linksErrorState == 2) {
                if (AppConfig.language.equals("en")) {
                    offlineText.setText("Offline mode, last updated: " + lastUpdated);
                } else {
                    offlineText.setText("Εκτός σύνδεσης, τελευταία ενημέρωση: " + lastUpdated);
                }

                offlineText.setVisibility(View.VISIBLE);
                AppUtils.showToast("Error retrieving latest links. Check your internet connection and click refresh to try again", context);
            }

            notifyCountersListener.onNotifyCounters();
            loadingLinks = false;
            // Only normal loads update defaultLinksUrl, so a type "-1" URL such as "...&lr=42"
            // never becomes the base for the next "&lr" reload.
            if (!pendingLinkMode) {
                defaultLinksUrl = linksUrl;
            }
            pendingLinkMode = false;
            if (offlineState == 1) {
                offlineText.setVisibility(View.VISIBLE);
                // This banner text is set in English, whatever the language.
                offlineText.setText("Offline mode, last updated: " + lastUpdated);
            } else {
                // This check runs before pushToken is cleared below, so the "Links from" banner
                // stays visible after the load that used the token, as does the banner of state 2.
                if (AppConfig.pushToken.equals("") && linksErrorState != 2) {
                    offlineText.setVisibility(View.GONE);
                }
            }
            if (!AppConfig.pushToken.equals("")) {
                AppConfig.pushToken="";
                AppConfig.fcmSenderId="";
                // pushToken was cleared above, so the rebuilt URL ends in "&source=&dm=<yes|no>".
                // For example, with dark mode off it ends in "&source=&dm=no", and the next reload
                // shows the latest tab without the token's source.
                linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.deviceTimeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.checkedSources + "&uexsources=" + AppConfig.uncheckedSources + "&dt=" + AppConfig.linksDisplayType + "&source=" + AppConfig.pushToken  + "&dm=" + darkMode;
            }
        }
    }
}
