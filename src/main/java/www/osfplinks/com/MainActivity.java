package www.osfplinks.com;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.AdImpressionTracker;
import zalvirex.api.ApiClient;
import zalvirex.api.CrashReporter;
import zalvirex.api.DarkModeActivity;
import zalvirex.api.FragmentWall_Nickname;
import zalvirex.api.FriendsMessages;
import zalvirex.api.GoAheadAdBPlacement;
import zalvirex.api.LatestLinksFragment;
import zalvirex.api.LinksSources;
import zalvirex.api.NextGameBox;
import zalvirex.api.SaveNots;
import zalvirex.api.SlidingTabLayout;
import zalvirex.api.SourceSuggestion;
import zalvirex.api.User_Login;
import zalvirex.api.User_Whatsnew;
import zalvirex.api.WallBot;
import zalvirex.api.PolicyTask;
import zalvirex.api.TabHintHelper;
import zalvirex.api.UserInfoTask;
import zalvirex.api.FixturesFragment;
import zalvirex.api.LineupFragment;
import zalvirex.api.PollsFragment;
import zalvirex.api.StatsFragment;
import zalvirex.api.TeamFragment;
import zalvirex.api.StandingsFragment;
import zalvirex.api.SourcesFragment;
import zalvirex.api.WallFragment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The implemented listener interfaces let the fragments, the next-game box and
 * NetworkStateReceiver call back into this activity. Through them they switch pages, clear tab
 * badges, deliver a pending link and report connectivity changes.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        NextGameBox.OnTabRequestListener,
        LatestLinksFragment.OnChangeDisplayTypeListener,
        LatestLinksFragment.OnCheckPendingLinkListener,
        LatestLinksFragment.OnGoToTabListener,
        LatestLinksFragment.OnNotifyCountersListener,
        LineupFragment.OnLineupChangedListener,
        PollsFragment.OnPollsChangedListener,
        WallFragment.OnWallChangedListener,
        NetworkStateReceiver.ConnectionListener {
    /**
     * Start time in milliseconds of the last throttled message-count request from
     * refreshMessageCount. While it is 0 there is no throttle, and the startup and login requests
     * never set it.
     */
    long lastSyncTime;
    /**
     * True only while a consent form opened from the drawer is on screen. onConsentFormClosed
     * reads it to decide whether the notifications screen should follow, then clears it.
     */
    boolean consentRequested;
    /**
     * Set when a consent form opens and cleared when it closes. loadAds and requestConsentInfo
     * check it so they do not build a second form over the first.
     */
    boolean consentFormShown;
    /**
     * Holds the most recently built form. The loaded callback reads this field and not a local
     * variable, so a later showConsentForm call replaces the form that gets shown.
     */
    ConsentForm consentForm;
    /**
     * Fed from both dispatchTouchEvent and onTouchEvent so that SwipeGestureListener sees swipes
     * anywhere on the screen.
     */
    private GestureDetectorCompat gestureDetector;
    private SlidingTabLayout tabLayout;
    /**
     * Created in setupMainContent. It is registered there and on every resume, unregistered on
     * pause, and has this activity removed as its listener in onDestroy.
     */
    private NetworkStateReceiver networkReceiver;
    /**
     * Offline banner. onDisconnected shows it and onConnected hides it, but only while
     * allowNetworkAvailability is true. The settings result (request 5) recomputes its visibility.
     */
    LinearLayout noInternetLayout;
    ImageView noInternetIcon;
    TextView noInternetText;
    TextView titleText;
    TextView subtitleText;
    /**
     * Set to this in onCreate so that the anonymous listeners and Runnables can use the activity
     * as a Context.
     */
    Context context;
    NavigationView navigationView;
    Toolbar toolbar;
    LinearLayout fragmentContainer;
    /**
     * These three items stay null until onCreateOptionsMenu runs, so every method that changes an
     * icon or its visibility checks for null first.
     */
    MenuItem userMenuItem;
    MenuItem messagesMenuItem;
    MenuItem notificationsMenuItem;
    TabPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Stays false for the first 2000 ms after the language spinner is set up. During that time
     * onItemSelected ignores the selection events caused by setAdapter and setSelection during
     * setup.
     */
    boolean languageSpinnerReady;
    SharedPreferences prefs;
    /**
     * Time of the last next-game refresh, used by updateNextGame to throttle. A value of 0 means
     * never refreshed.
     */
    long lastNextGameUpdate;
    NextGameBox nextGameBox;
    /**
     * Time of the last banner load, used by loadAds to allow at most one load every 60 s.
     */
    long lastAdLoad;
    GoAheadAdBPlacement adPlacement;
    /**
     * Link id and title waiting for page 0's LatestLinksFragment to exist. An empty id means
     * nothing is pending, and onCheckPendingLink delivers the link and clears both fields.
     */
    String pendingLinkId = "";
    String pendingLinkTitle = "";

    /**
     * Registered with LocalBroadcastManager only between onResume and onPause. On each broadcast
     * it refreshes the tab counters, then redraws the message badge and the account icon from the
     * counts already stored in AppConfig.
     */
    private BroadcastReceiver updateTabsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTabs();
            // The badge is redrawn here only for a positive unread count and a verified user with
            // a nickname, so a count that falls to zero is not redrawn by this receiver.
            if (AppConfig.unreadMessageCount > 0) {
                if (AppConfig.isLoggedIn && AppConfig.userStatus.equals("verified") && !AppConfig.nickname.equals("")) {
                    updateMessageBadge();
                }
            }
            // A positive friend request count switches the account icon to its marked version.
            // updateMessageIcon returns at once when private chat is disabled.
            if (AppConfig.friendRequestCount > 0) {
                updateMessageIcon();
            }
        }
    };

    /**
     * Reloads the profile only when nicknameRequestPending is 1 and requestedNickname is non-empty and equals
     * userUid.
     */
    private BroadcastReceiver nicknameRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.nicknameRequestPending == 1) {
                if (!AppConfig.requestedNickname.equals("")) {
                    if (AppConfig.userUid.equals(AppConfig.requestedNickname)) {
                        loadUserProfile();
                    }
                }
            }
        }
    };

    /**
     * Called by NetworkStateReceiver. firstResume stays true until the first onResume finishes, so
     * a connect event during startup is ignored because setupMainContent is already loading
     * everything.
     */
    @Override
    public void onConnected() {
        // With the connectivity banner enabled, a reconnect also hides the banner and, if
        // allowAutoRefresh is set, reloads the visible page in the foreground. With the banner
        // disabled, only the message count is checked.
        if (AppConfig.allowNetworkAvailability) {
            if (!firstResume) {
                if (AppUtils.isOnline(this)) {
                    if (AppConfig.allowAutoRefresh) {
                        refreshCurrentFragment(false);
                    }
                    // refreshMessageCount applies its own msgCheckInterval throttle, so frequent
                    // reconnects do not each start a request.
                    refreshMessageCount();
                    if (noInternetLayout != null) {
                        noInternetLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (!firstResume) {
                if (AppUtils.isOnline(this)) {
                    refreshMessageCount();
                }
            }
        }
    }

    /**
     * Only shows the banner. Nothing is cancelled or reloaded when the connection drops.
     */
    @Override
    public void onDisconnected() {
        if (AppConfig.allowNetworkAvailability) {
            if (noInternetLayout != null) {
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called by LatestLinksFragment once it is ready. It delivers the link that openArticle stored
     * because page 0 had no fragment yet. The fields are cleared only after a successful delivery,
     * so the link stays pending while page 0 is missing or is not a LatestLinksFragment.
     */
    @Override
    public void onCheckPendingLink() {
        if (!pendingLinkId.equals("")) {
            // FragmentPagerAdapter tags each page fragment as "android:switcher:" + pager view id
            // + ":" + item id, and the item id defaults to the position. Page 0 is therefore the
            // links fragment.
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);
            if (currentFragment != null && currentFragment instanceof LatestLinksFragment) {
                ((LatestLinksFragment) currentFragment).markLinkSeen(pendingLinkId, pendingLinkTitle);
                pendingLinkId = "";
                pendingLinkTitle = "";
            }
        }
    }

    /**
     * Only the name "matches" is handled; it animates to page 3, the fixtures page in
     * TabPagerAdapter. Any other name does nothing.
     */
    @Override
    public void onNextGameTab(String tabName) {
        if (tabName.equals("matches")) {
            if (viewPager != null) {
                viewPager.setCurrentItem(3, true);
            }
        }
    }

    /**
     * Maps tab names to pager positions in the same order as TabPagerAdapter.getItem. For example,
     * "lineup" goes to 4 and so to LineupFragment. Unknown names are ignored. Pages 6 and 7
     * (stats, standings) have no name here, so they cannot be reached this way.
     */
    @Override
    public void onGoToTab(String tabName) {
        if (tabName.equals("links")) {
            if (viewPager != null) {
                viewPager.setCurrentItem(0, true);
            }
        }

        if (tabName.equals("wall")) {
            if (viewPager != null) {
                viewPager.setCurrentItem(1, true);
            }
        }

        if (tabName.equals("polls")) {
            if (viewPager != null) {
                viewPager.setCurrentItem(2, true);
            }
        }

        if (tabName.equals("matches")) {
            if (viewPager != null) {
                viewPager.setCurrentItem(3, true);
            }
        }

        if (tabName.equals("lineup")) {
            if (viewPager != null) {
                viewPager.setCurrentItem(4, true);
            }
        }

        if (tabName.equals("team")) {
            if (viewPager != null) {
                viewPager.setCurrentItem(5, true);
            }
        }
    }

    /**
     * Each of these four callbacks only clears the matching tab badge, and only when that fragment
     * is the visible page.
     */
    @Override
    public void onNotifyCounters() {
        refreshLinksBadge();
    }

    @Override
    public void onLineupChanged() {
        refreshLineupBadge();
    }

    @Override
    public void onPollsChanged() {
        refreshPollsBadge();
    }

    @Override
    public void onWallChanged() {
        refreshWallBadge();
    }


    /**
     * Recolors the offline banner, fragment container, toolbar, tab strip, drawer "Dark Mode"
     * title and status bar to match AppConfig.darkMode. With skipUiUpdate true (as
     * setupMainContent calls it), the method stops before refreshing the next-game box and
     * re-theming the fragments, and in light mode it also leaves the status bar unchanged.
     */
    void updateTheme(boolean skipUiUpdate) {
        if (AppConfig.darkMode) {
            // In dark mode both branches of nativeConnectivityColor set the same dark banner
            // colors. The flag makes a difference only in light mode.
            if (AppConfig.nativeConnectivityColor) {
                noInternetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.noconnectiondark));
                int darkTextColor = ContextCompat.getColor(this, R.color.noconnectiontextdark);
                noInternetText.setTextColor(darkTextColor);
                try {
                    Drawable rawDrawable = ContextCompat.getDrawable(this, R.drawable.baseline_wifi_black_18);
                    if (rawDrawable != null) {
                        // mutate() gives this drawable its own state, so the color filter tints
                        // only this icon and not other users of the same resource.
                        Drawable wrappedDrawable = rawDrawable.mutate();
                        wrappedDrawable.setColorFilter(darkTextColor, PorterDuff.Mode.SRC_ATOP);
                        noInternetIcon.setImageDrawable(wrappedDrawable);
                    }
                } catch (Exception e) {
                }
            } else {
                noInternetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.noconnectiondark));
                int darkTextColor = ContextCompat.getColor(this, R.color.noconnectiontextdark);
                noInternetText.setTextColor(darkTextColor);
                try {
                    Drawable rawDrawable = ContextCompat.getDrawable(this, R.drawable.baseline_wifi_black_18);
                    if (rawDrawable != null) {
                        Drawable wrappedDrawable = rawDrawable.mutate();
                        wrappedDrawable.setColorFilter(darkTextColor, PorterDuff.Mode.SRC_ATOP);
                        noInternetIcon.setImageDrawable(wrappedDrawable);
                    }
                } catch (Exception e) {
                }
            }
            fragmentContainer.setBackgroundColor(AppConfig.colorBackground);
            toolbar.setBackgroundColor(AppConfig.colorBackground);

            if (tabLayout != null) {
                tabLayout.setBackgroundColor(AppConfig.colorCard);
                tabLayout.setSelectedIndicatorColors(AppConfig.colorBackground);
                tabLayout.attachPager(viewPager);
            }

            try {
                if (navigationView != null) {
                    Menu navMenu = navigationView.getMenu();
                    if (navMenu != null) {
                        MenuItem nightModeItem = navMenu.findItem(R.id.nav_night_mode);
                        if (nightModeItem != null)
                            nightModeItem.setTitle("Dark Mode: On");
                    }
                }
            } catch (Exception e) {
            }

            // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep
            // their default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Window window = getWindow();
                    window.setStatusBarColor(AppConfig.colorBackground);
                } catch (Exception e) {
                }
            }

        } else {
            if (AppConfig.nativeConnectivityColor) {
                noInternetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.noconnection));
                noInternetText.setTextColor(MyApplicationVariables.primaryColor);
                try {
                    Drawable rawDrawable = ContextCompat.getDrawable(this, R.drawable.baseline_wifi_black_18);
                    if (rawDrawable != null) {
                        Drawable wrappedDrawable = rawDrawable.mutate();
                        wrappedDrawable.setColorFilter(MyApplicationVariables.primaryColor, PorterDuff.Mode.SRC_ATOP);
                        noInternetIcon.setImageDrawable(wrappedDrawable);
                    }
                } catch (Exception e) {
                }
            } else {
                noInternetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.fadegray));
                int lightTextColor = ContextCompat.getColor(this, R.color.noconnectiontext);
                noInternetText.setTextColor(lightTextColor);
                try {
                    Drawable rawDrawable = ContextCompat.getDrawable(this, R.drawable.baseline_wifi_black_18);
                    if (rawDrawable != null) {
                        Drawable wrappedDrawable = rawDrawable.mutate();
                        wrappedDrawable.setColorFilter(lightTextColor, PorterDuff.Mode.SRC_ATOP);
                        noInternetIcon.setImageDrawable(wrappedDrawable);
                    }
                } catch (Exception e) {
                }
            }
            // Light mode resets colorPrimary to the bar color. The dark branch does not touch
            // colorPrimary, so it keeps its last value.
            AppConfig.colorPrimary = ContextCompat.getColor(this, R.color.bar);

            fragmentContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.fragmentback));
            toolbar.setBackgroundColor(AppConfig.colorPrimary);

            if (tabLayout != null) {
                tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.bar));
                tabLayout.attachPager(viewPager);
            }

            try {
                if (navigationView != null) {
                    Menu navMenu = navigationView.getMenu();
                    if (navMenu != null) {
                        MenuItem nightModeItem = navMenu.findItem(R.id.nav_night_mode);
                        if (nightModeItem != null)
                            nightModeItem.setTitle("Dark Mode: Off");
                    }
                }
            } catch (Exception e) {
            }

            if (!skipUiUpdate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Window window = getWindow();
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Setup calls stop here because the next-game box and the fragments do not exist yet or
        // are just being created.
        if (skipUiUpdate)
            return;

        updateNextGame(true);

        // All eight applyTheme calls share one try. With the offscreen limit of 8 every page
        // normally exists. A page that has no fragment makes its call throw, and the pages after
        // it are not re-themed in this call.
        try {
            ((LatestLinksFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0)).applyTheme(false);
            ((WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1)).applyTheme(false);
            ((PollsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 2)).applyTheme(false);
            ((FixturesFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 3)).applyTheme(false);
            ((LineupFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 4)).applyTheme(false);
            ((TeamFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 5)).applyTheme(false);
            ((StatsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 6)).applyTheme(false);
            ((StandingsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 7)).applyTheme(false);
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    /**
     * The order matters: the debug check and crash handler come first, then views and the toolbar,
     * then consent and setupMainContent. Dark drawer styling comes last because AppConfig.darkMode
     * is only known after setupMainContent has loaded the preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the app is built debuggable, a report with a marker message goes through
        // CrashReporter before anything else runs.
        if (AppUtils.isDebuggable(this)) {
            CrashReporter reporter = new CrashReporter(this, getResources().getString(R.string.app_name), MyApplicationVariables.baseUrl, MyApplicationVariables.clientSecret);
            reporter.uncaughtException(Thread.currentThread(), new Throwable(" ***ATTEMPT TO DEBUG*** "));
        }
        super.onCreate(savedInstanceState);

        // Installs CrashReporter as the default handler for uncaught exceptions on every thread of
        // the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, getResources().getString(R.string.app_name), MyApplicationVariables.baseUrl, MyApplicationVariables.clientSecret));

        setContentView(R.layout.activity_main);
        // Stays 0 if reading the display metrics fails, which then selects the smaller toolbar
        // text sizes below.
        int screenWidth = 0;
        try {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {

        }

        fragmentContainer = findViewById(R.id.fragmentcontainerlayout);
        noInternetLayout = findViewById(R.id.nointernetinfo);
        noInternetIcon = findViewById(R.id.nointernetinfoicon);
        noInternetText = findViewById(R.id.nointernetinfotext);

        toolbar = findViewById(R.id.toolbar);
        titleText = toolbar.findViewById(R.id.textView0Bar);
        titleText.setText(getResources().getString(R.string.app_name_1));
        subtitleText = toolbar.findViewById(R.id.textView1Bar);
        subtitleText.setText(getResources().getString(R.string.app_name_2));
        // Toolbar text size depends on screen width in pixels. A 1080 px wide screen gets 11 and
        // 12, while a 480 px screen (not more than 480) gets 9 and 10.
        if (screenWidth > 480) {
            titleText.setTextSize(11f);
            subtitleText.setTextSize(12f);
        } else {
            titleText.setTextSize(9f);
            subtitleText.setTextSize(10f);
        }

        setSupportActionBar(toolbar);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle is linked to the toolbar, so it must come after setSupportActionBar.
        // syncState draws the drawer indicator for the current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        try {
            // The drawer header shows "v" plus the installed versionName. Any lookup failure
            // leaves the header text as it is.
            TextView versionText = navigationView.getHeaderView(0).findViewById(R.id.textViewVer);
            versionText.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {

        }
        gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener());
        // Ads are initialized before the consent check and before setupMainContent, which may
        // already call loadAds.
        AppConfig.initAds(this, "ca-app-pub-0000000000000000~0000000000");
        // The consent request runs asynchronously. Its callback may store adConsent or open the
        // consent form after setupMainContent has finished.
        requestConsentInfo(this);
        setupMainContent();
        if (AppConfig.darkMode) {
            styleNavigationView(true);
        }
    }

    /**
     * With dark mode on, the drawer always gets the dark background and white items, whatever
     * isInit is. With dark mode off, isInit true returns at once. The light colors are applied
     * only when isInit is false, when switching back from dark.
     */
    void styleNavigationView(boolean isInit) {
        if (AppConfig.darkMode) {
            if (navigationView != null) {
                navigationView.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
                try {
                    LinearLayout headerLayout = navigationView.getHeaderView(0).findViewById(R.id.naviheaderview);
                    headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
                } catch (Exception e) {

                }
            }
            // The unchecked, checked and default states all map to the same color, so drawer text
            // and icons look the same whether an item is checked or not.
            int[][] stateList = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };
            int[] colorList = new int[]{
                    Color.parseColor("#ffffff"),
                    Color.parseColor("#ffffff"),
                    Color.parseColor("#ffffff")
            };
            ColorStateList textColorStateList = new ColorStateList(stateList, colorList);
            navigationView.setItemTextColor(textColorStateList);
            navigationView.setItemIconTintList(textColorStateList);
            if (isInit)
                return;
        } else {
            if (isInit)
                return;
            if (navigationView != null) {
                navigationView.setBackgroundColor(Color.WHITE);
                try {
                    LinearLayout headerLayout = navigationView.getHeaderView(0).findViewById(R.id.naviheaderview);
                    headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bar));
                } catch (Exception e) {

                }
            }
            int[][] stateList = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };
            int[] colorList = new int[]{
                    Color.DKGRAY,
                    Color.DKGRAY,
                    Color.DKGRAY
            };
            ColorStateList textColorStateList = new ColorStateList(stateList, colorList);
            navigationView.setItemTextColor(textColorStateList);
            navigationView.setItemIconTintList(textColorStateList);
        }
    }

    /**
     * Every touch goes to the gesture detector before the normal dispatch, so a swipe that starts
     * over a child view is still seen. The detector's result is ignored and the super result is
     * returned, so child views still get the events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        gestureDetector.onTouchEvent(touchEvent);
        return super.onTouchEvent(touchEvent);
    }

    /**
     * Turns a horizontal swipe on page 0 into opening the link sources screen. Flings on any other
     * page are claimed and do nothing.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Only page 0 reacts; any other page returns true without acting.
            int currentPage = viewPager.getCurrentItem();
            if (currentPage != 0) {
                return true;
            }
            try {
                // Vertical travel over 150 px makes it a scroll rather than a swipe. For example,
                // a fling that moves 200 px down returns false.
                if (Math.abs(event1.getY() - event2.getY()) > 150f) {
                    return false;
                }
                // A swipe needs more than 120 px of horizontal travel and more than 200 px/s of
                // horizontal speed. Right-to-left swipes match the first branch and do nothing.
                if (event1.getX() - event2.getX() > 120f && Math.abs(velocityX) > 200f) {
                    // right-to-left swipes are ignored
                } else if (event2.getX() - event1.getX() > 120f && Math.abs(velocityX) > 200f) {
                    // left-to-right swipe opens the link sources
                    if (event1.getX() < 300f) {
                        // Swipes that start within 300 px of the left edge are ignored. For
                        // example, a swipe from x=250 to x=450 does nothing, while one from x=400
                        // to x=600 opens LinksSources.
                        return true;
                    }
                    // The request code is sourcesRequestCode. On RESULT_OK, onActivityResult
                    // reloads page 0's links and sources.
                    Intent in = new Intent(context, LinksSources.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(in, AppConfig.sourcesRequestCode);
                }
            } catch (Exception e) {

            }
            return true;
        }
    }

    /**
     * Keeps the three menu items in fields so that badges, login results and ConfigTask can change
     * their icons and visibility later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        userMenuItem = menu.findItem(R.id.menuuser);
        messagesMenuItem = menu.findItem(R.id.msginbox);
        notificationsMenuItem = menu.findItem(R.id.notifications);
        return true;
    }

    /**
     * A verified user with private chat allowed sees the inbox item instead of the notifications
     * item; everyone else sees the reverse. A logged-in user gets the filled account icon, but a
     * guest's icon is not reset here (resetToGuest does that).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AppConfig.isLoggedIn) {
            if (userMenuItem != null) {
                userMenuItem.setIcon(ContextCompat.getDrawable(this,
                        R.drawable.baseline_account_circle_white_24));
            }
            if (AppConfig.userStatus.equals("verified") && AppConfig.allowPrivateChat) {
                if (messagesMenuItem != null) {
                    messagesMenuItem.setVisible(true);
                }
                if (notificationsMenuItem != null) {
                    notificationsMenuItem.setVisible(false);
                }
            } else {
                if (messagesMenuItem != null) {
                    messagesMenuItem.setVisible(false);
                }
                if (notificationsMenuItem != null) {
                    notificationsMenuItem.setVisible(true);
                }
            }
        } else {
            if (messagesMenuItem != null) {
                messagesMenuItem.setVisible(false);
            }
            if (notificationsMenuItem != null) {
                notificationsMenuItem.setVisible(true);
            }
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menuuser:
                startNicknameFlow();
                return true;
            case R.id.minfotags:
                // InfoTags needs a connection; offline it only shows a toast.
                if (AppUtils.isOnline(this)) {
                    // Setting clearAdvertisingIdOnStop to false before the launch keeps
                    // AppConfig.advertisingId when this activity stops. onStop and onActivityResult
                    // set it back to true.
                    AppConfig.clearAdvertisingIdOnStop = false;
                    Intent in = new Intent(this, WallBot.class);
                    in.putExtra("actiontype", 1);
                    in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(in);
                } else {
                    AppUtils.showToast("Please go online to access InfoTags", this);
                }
                return true;
            case R.id.msginbox:
                // An empty nickname means no nickname yet, so messaging asks for one first.
                if (AppConfig.nickname.equals("")) {
                    showNicknameDialog();
                    return true;
                }
                Intent inbox = new Intent(this, FriendsMessages.class);
                inbox.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request 44 makes onActivityResult redraw the unread badge and possibly clear the
                // friend request marker.
                startActivityForResult(inbox, 44);
                return true;
            case R.id.notifications:
                Intent notificationsIntent = new Intent(this, SaveNots.class);
                // Request 4 is also used by the drawer item and after the consent form. On return,
                // the tab hints appear only if tooltipPending was set.
                startActivityForResult(notificationsIntent, 4);
                return true;
            case R.id.reloadall:
                // A foreground refresh, so the wall page reloads even within its
                // wallRefreshInterval.
                refreshCurrentFragment(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown when the inbox is tapped without a nickname. Only "Set nickname" continues, into
     * startNicknameFlow; the dialog uses the dark style while dark mode is on.
     */
    private void showNicknameDialog() {
        AlertDialog.Builder builder;
        if (AppConfig.darkMode)
            builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
        else
            builder = new AlertDialog.Builder(this);

        // Set alert appearance and display.
        builder.setCancelable(true);
        builder.setTitle("Private Messaging");
        String message;
        message = "You have to set a nickname before using Private Messaging";
        builder.setMessage(message);

        builder.setPositiveButton("Set nickname", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startNicknameFlow();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelled.
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startNicknameFlow() {
        // Without userId or the value loaded into userToken from app_utoken, the account is fetched
        // first. checkNickname(true) calls back into this method when UserInfoTask completes.
        // Users whose status is verified, deleted or pending_new reach the nickname screen only
        // when logged in, and the login screen otherwise. Any other status goes straight to the
        // nickname screen.
        if (AppConfig.userId.equals("") || AppConfig.userToken.equals("")) {
            if (AppUtils.isOnline(this)) {
                checkNickname(true);
            } else {
                AppUtils.showToast("Please go online to perform this action", this);
            }
            return;
        }
        if (!AppConfig.userStatus.equals("verified") && !AppConfig.userStatus.equals("deleted")
                && !AppConfig.userStatus.equals("pending_new")) {
            Intent in = new Intent(this, FragmentWall_Nickname.class);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(in, AppConfig.nicknameRequestCode);
        } else {
            if (AppConfig.isLoggedIn) {
                Intent in = new Intent(this, FragmentWall_Nickname.class);
                in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(in, AppConfig.nicknameRequestCode);
            } else {
                Intent in = new Intent(this, User_Login.class);
                in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(in, AppConfig.loginRequestCode);
            }
        }
    }

    /**
     * skipRefreshOnReturn stops the next onRestart from refreshing and clearing notifications.
     * clearAdvertisingIdOnStop false keeps advertisingId through the onStop this launch causes.
     */
    void showWhatsNew() {
        AppConfig.skipRefreshOnReturn = true;
        AppConfig.clearAdvertisingIdOnStop = false;
        Intent in = new Intent(this, User_Whatsnew.class);
        startActivity(in);
    }

    /**
     * Every item closes the drawer at the end except rate-us, which returns early. Items that open
     * a screen for a result pick the request code that onActivityResult handles.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.notificationsdrawer) {
            Intent in = new Intent(this, SaveNots.class);
            startActivityForResult(in, 4);
        } else if (id == R.id.nav_night_mode) {
            Intent in = new Intent(this, DarkModeActivity.class);
            // Request 144 makes onActivityResult apply the chosen dark mode type.
            startActivityForResult(in, 144);
        } else if (id == R.id.nav_settings) {
            Intent in = new Intent(this, Settings.class);
            // Request 5 makes onActivityResult re-read the settings keys and refresh the titles,
            // banner and theme.
            startActivityForResult(in, 5);
        } else if (id == R.id.nav_suggest) {
            // Same two flags as showWhatsNew, so returning from the suggestion screen skips the
            // restart refresh and keeps advertisingId.
            AppConfig.skipRefreshOnReturn = true;
            AppConfig.clearAdvertisingIdOnStop = false;
            Intent in = new Intent(context, SourceSuggestion.class);
            startActivity(in);
        } else if (id == R.id.nav_about) {
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                Time time = new Time();
                time.setToNow();
                AlertDialog.Builder builder;
                if (AppConfig.darkMode)
                    builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
                else
                    builder = new AlertDialog.Builder(this);

                builder.setCancelable(true);
                builder.setTitle(getResources().getString(R.string.app_name));
                String message = "Version: " + versionName + "\n\n© 2013 - " + time.year + " "
                        + getResources().getString(R.string.app_company) + "\n\n" + "www.company.example";
                message +=  "\n\n" + getResources().getString(R.string.linkswebsite);
                message += "\n\n" + "Material Design icons by Google - Creative Commons Attribution 4.0 International";
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setNegativeButton("Visit Website", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri webpage = Uri.parse("http://" + getResources().getString(R.string.linkswebsite));
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        if (webIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(webIntent);
                        }
                    }
                });
                builder.setNeutralButton("What's New", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showWhatsNew();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // AlertDialog creates its buttons only when it is shown, so setAllCaps can only be
                // called after show().
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_contacts) {
            String versionName = "";
            try {
                versionName = " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Opens a mail app through a mailto SENDTO intent with the version in the subject. If
            // no app handles it, a web support page opens instead, and if nothing handles that
            // either, nothing happens.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@company.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + versionName + " - Support request ");
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            } else {
                Uri supportPage = Uri.parse("http://www.company.example/?page=support");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, supportPage);
                if (webIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(webIntent);
                }
            }
        } else if (id == R.id.nav_terms) {
            AlertDialog.Builder builder;
            if (AppConfig.darkMode)
                builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
            else
                builder = new AlertDialog.Builder(this);
            // Not cancelable, so the dialog closes only when an item is chosen.
            builder.setCancelable(false);
            builder.setTitle("Terms & Privacy Policy");
            builder.setItems(R.array.termoptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The "which" argument contains the position of the selected item.
                    if (which == 0) {
                        // Item 0 is the terms page and item 1 the privacy page. Both URLs are
                        // built from baseUrl, the current language and clientSecret followed by
                        // "links", and both need a connection.
                        if (AppUtils.isOnline(context)) {
                            new PolicyTask(context,
                                    MyApplicationVariables.baseUrl + "policies/appsterms.aspx?lang=" + AppConfig.language
                                            + "&tc=" + AppConfig.clientSecret + "links");
                        } else {
                            Toast.makeText(context, "Please go online to access Terms of Use", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (which == 1) {
                        if (AppUtils.isOnline(context)) {
                            new PolicyTask(context,
                                    MyApplicationVariables.baseUrl + "policies/appsprivacy.aspx?lang=" + AppConfig.language
                                            + "&tc=" + AppConfig.clientSecret + "links");
                        } else {
                            Toast.makeText(context, "Please go online to access Privacy Policy", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == R.id.nav_consent) {
            // Marks the form as opened from the drawer, so closing it does not open the
            // notifications screen.
            consentRequested = true;
            showConsentForm(context);
        } else if (id == R.id.nav_shareus) {
            startActivity(Intent.createChooser(createShareIntent(), "Share " + getResources().getString(R.string.app_name)));
        } else if (id == R.id.nav_rateus) {
            // Tries the market: scheme first. If no store app is installed,
            // ActivityNotFoundException falls back to the store's web page.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            return true;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A plain-text share whose body is the store listing URL for this app's package name.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + getResources().getString(R.string.app_name) + " for Android");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                + getApplicationContext().getPackageName());
        return shareIntent;
    }

    /**
     * Called from onCreate and again from the settings result when app data was cleared, so each
     * call rebuilds the pager adapter, the language spinner and the network receiver. It loads
     * preferences and constants first, because the theme, the language, the ads and the user
     * checks all read what they set.
     */
    private void setupMainContent() {
        // Any failure while filling these globals is swallowed and leaves the earlier values, so
        // setup continues.
        try {
            //set up global constants
            MyApplicationVariables.versionCode = "" + getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
            MyApplicationVariables.deviceId = AppUtils.getDeviceId();
            MyApplicationVariables.primaryColor = ContextCompat.getColor(this, R.color.bar); // the primary color
            MyApplicationVariables.sourceColor = ContextCompat.getColor(this, R.color.sourcegray);
            AppConfig.colorAccent = ContextCompat.getColor(this, R.color.likecolor);
            AppConfig.colorWhite = ContextCompat.getColor(this, R.color.darkthemelightcolor);
            AppConfig.deviceModel = AppUtils.getDeviceModel();
        } catch (Exception e) {

        }

        // loadPreferences must come first: loadAppConstants copies MyApplicationVariables values
        // such as appLanguage and nickname into AppConfig.
        loadPreferences();
        loadAppConstants();

        // For the schedule type (2), loadPreferences has just forced darkMode to false, and here
        // it is turned back on when the current time is within quietStart and quietEnd.
        if (AppConfig.nightModeType == 2) {
            // Night mode is based on scheduled hours
            // Check current time if is in scheduled hours
            if (AppUtils.isInQuietHours(AppConfig.quietStart, AppConfig.quietEnd)) {
                AppConfig.darkMode = true;
            }
        }

        // Only the light banner colors are set here. Dark mode gets its colors from
        // updateTheme(true) at the end of this method.
        if (!AppConfig.darkMode) {
            if (AppConfig.nativeConnectivityColor) {
                noInternetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.noconnection));
                noInternetText.setTextColor(MyApplicationVariables.primaryColor);
                try {
                    Drawable notWifi = ContextCompat.getDrawable(this, R.drawable.baseline_wifi_black_18);
                    if (notWifi != null) {
                        notWifi = notWifi.mutate();
                        notWifi.setColorFilter(MyApplicationVariables.primaryColor, PorterDuff.Mode.SRC_ATOP);
                        noInternetIcon.setImageDrawable(notWifi);
                    }
                } catch (Exception e) {

                }
            } else {
                noInternetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.fadegray));
                int noConnectionTextColor = ContextCompat.getColor(this, R.color.noconnectiontext);
                noInternetText.setTextColor(noConnectionTextColor);
                try {
                    Drawable notWifi = ContextCompat.getDrawable(this, R.drawable.baseline_wifi_black_18);
                    if (notWifi != null) {
                        notWifi = notWifi.mutate();
                        notWifi.setColorFilter(noConnectionTextColor, PorterDuff.Mode.SRC_ATOP);
                        noInternetIcon.setImageDrawable(notWifi);
                    }
                } catch (Exception e) {

                }
            }
        }
        // configPending stays true until ConfigTask has parsed every key. Offline, no task starts
        // and the flag stays true, so onResume tries again once online.
        configPending = true;
        if (AppUtils.isOnline(this)) {
            configTask = new ConfigTask(this);
            configTask.execute();
        }
        // The spinner positions match the stored codes: position 0 is "en" and position 1 is "gr".
        String[] langList = {"English", "Ελληνικά"};
        if (navigationView != null) {
            languageSpinnerReady = false;
            final Spinner langSpin = (Spinner) navigationView.getMenu().findItem(R.id.nav_language).getActionView();
            langSpin.setAdapter(new ArrayAdapter<>(this, R.layout.spinnertext, langList));
            // Any stored language other than "en" or "gr" leaves the spinner at its default first
            // entry.
            if (AppConfig.language.equals("en"))
                langSpin.setSelection(0);
            if (AppConfig.language.equals("gr"))
                langSpin.setSelection(1);
            langSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    try {
                        // Recolors and resizes the text of the selected view. If the child is
                        // missing or not a TextView, the exception is swallowed.
                        TextView selectedTextView = (TextView) parentView.getChildAt(0);
                        selectedTextView.setTextColor(AppConfig.colorDivider);
                        selectedTextView.setTextSize(12);
                    } catch (Exception e) {

                    }
                    // Only a selection made after the ready flag is set is saved. The language is
                    // written to applang, copied to both globals, the tab titles are re-queried
                    // and pages 0 and 1 relabel themselves.
                    if (languageSpinnerReady) {
                        if (position == 0)
                            prefs.edit().putString("applang", "en").apply();
                        if (position == 1)
                            prefs.edit().putString("applang", "gr").apply();
                        MyApplicationVariables.appLanguage = prefs.getString("applang", "en");
                        AppConfig.language = MyApplicationVariables.appLanguage;
                        pagerAdapter.notifyDataSetChanged();
                        tabLayout.attachPager(viewPager);
                        ((LatestLinksFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0)).applyTabLabels();
                        ((WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1)).refreshLanguage();
                        DrawerLayout drawer = findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            // The 2000 ms delay lets the setup selection events pass before user choices are
            // accepted.
            final Handler langSpinnerHandler = new Handler();
            langSpinnerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    languageSpinnerReady = true;
                }
            }, 2000);
        }

        //set up the tabs
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // With eight pages and an offscreen limit of 8, every page fragment stays created, so the
        // tag lookups by position keep finding them.
        viewPager.setOffscreenPageLimit(8);
        try {
            tabLayout = findViewById(R.id.sliding_tabs);
            // The icon order must match the page order in TabPagerAdapter.getItem.
            tabLayout.setIconResourceArray(new int[]{R.drawable.tab_news_24dp, R.drawable.tab_forum_24dp, R.drawable.tab_polls_24dp,
                    R.drawable.tab_fixtures_24dp, R.drawable.tab_lineup_24dp_5, R.drawable.tab_team11_24dp,
                    R.drawable.tab_stats_24dp, R.drawable.tab_standings_24dp});
            tabLayout.setViewPager(viewPager);
            tabLayout.setDividerColors(ContextCompat.getColor(context, R.color.bar));
            tabLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            //set this back to primary color
            tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(context, R.color.bar));

        } catch (Exception e) {

        } catch (OutOfMemoryError e) {

        }

        // If consent is still unknown (-1), loadAds opens the consent form instead of loading a
        // banner.
        loadAds(MyApplicationVariables.adFrequency);
        updateNextGame(false);
        showWelcome();
        // The receiver reports to onConnected and onDisconnected. It is registered here and again
        // on every resume, and unregistered on every pause.
        networkReceiver = new NetworkStateReceiver(this);
        networkReceiver.addListener(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        try {
            StatusBarTheme.apply(this, AppConfig.darkMode);
        } catch (Exception e) {
            Log.d("dsafsdf", e.toString());
        }

        // The launch intent is handled only after the pager exists, because it selects pages.
        handleIntent(getIntent());

        //check user profile
        loadUserProfile();
        try {
            // The drawer header shows the nickname, or "User", followed by "(Guest)" or
            // "(Verified)". The drawer's notifications entry is visible only for a verified,
            // logged-in user.
            TextView userText = navigationView.getHeaderView(0).findViewById(R.id.textViewUser);
            if (!AppConfig.isLoggedIn) {
                if (!AppConfig.nickname.equals(""))
                    userText.setText(AppConfig.nickname + " (Guest)");
                else
                    userText.setText("User (Guest)");
                navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(false);
            } else {
                if (AppConfig.userStatus.equals("verified"))
                    navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(true);
                else
                    navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(false);
                if (!AppConfig.nickname.equals(""))
                    userText.setText(AppConfig.nickname + " (Verified)");
                else
                    userText.setText("User (Verified)");
            }
        } catch (Exception e) {

        }
        //check new messages
        if (AppConfig.isLoggedIn && AppConfig.userStatus.equals("verified")
                && !AppConfig.nickname.equals("") && AppConfig.allowPrivateChat) {
            // A startup count in mode 0. It runs outside refreshMessageCount, so it neither checks
            // nor sets lastSyncTime.
            if (AppUtils.isOnline(this)) {
                messageTask = new MessageCountTask(this, 0);
                messageTask.execute();
            }
        }
        clearNotifications();
        // Dark mode re-themes without touching the fragments (skipUiUpdate true). Light mode only
        // sets the drawer title, because the light colors were applied above.
        if (AppConfig.darkMode)
            updateTheme(true);
        else {
            try {
                if (navigationView != null) {
                    Menu navMenu = navigationView.getMenu();
                    if (navMenu != null) {
                        MenuItem nightModeItem = navMenu.findItem(R.id.nav_night_mode);
                        if (nightModeItem != null)
                            nightModeItem.setTitle("Dark Mode: Off");
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Cancels every notification this app has posted, but only when clear_notifications_on_enter
     * is on.
     */
    private void clearNotifications() {
        if (AppConfig.clearNotificationsOnEnter) {
            NotificationManager notificationManager
                    = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clear all notifications fired by the app.
            notificationManager.cancelAll();
        }
    }

    /**
     * Waits 500 ms so the layout is measured. The offset passed to TabHintHelper is screen height
     * minus content height; for example, 1920 − 1845 = 75 px. Only toolbar items that exist get a
     * tip, and nothing is shown if the activity is finishing or destroyed.
     */
    private void showTabHints() {
        try {
            Handler tabHintHandler = new Handler();
            tabHintHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View contentView = findViewById(android.R.id.content);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenHeight = displayMetrics.heightPixels;
                    int appHeight = contentView.getMeasuredHeight();
                    int offset = screenHeight - appHeight;
                    ArrayList<View> toolbarItems = new ArrayList<View>();
                    ArrayList<String> tips = new ArrayList<String>();
                    View targetButton;
                    targetButton = findViewById(R.id.minfotags);
                    if (targetButton != null) {
                        toolbarItems.add(targetButton);
                        tips.add("InfoTags");
                    }
                    targetButton = findViewById(R.id.notifications);
                    if (targetButton != null) {
                        toolbarItems.add(targetButton);
                        tips.add("Notifications");
                    }
                    targetButton = findViewById(R.id.menuuser);
                    if (targetButton != null) {
                        toolbarItems.add(targetButton);
                        tips.add("User");
                    }
                    // Activity.isDestroyed exists only from API 17, so older devices check
                    // isFinishing alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!isDestroyed() && !isFinishing())
                            TabHintHelper.get(context).show(titleText, offset, toolbarItems, tips);
                    } else {
                        if (!isFinishing())
                            TabHintHelper.get(context).show(titleText, offset, toolbarItems, tips);
                    }
                }
            }, 500);
        } catch (Exception e) {

        }
    }

    /**
     * Acts only when the singlelinkbrowser preference is on (the default) and the id is not null,
     * empty or "0". If page 0 exists as a LatestLinksFragment, the link is marked seen there at
     * once. If page 0 has no fragment yet, the link waits in pendingLinkId. A page 0 of another
     * type changes nothing.
     */
    void openArticle(final String id, final String title) {
        try {
            if (prefs == null) {

            } else {
                if (prefs.getBoolean("singlelinkbrowser", true)) {
                    if (id != null && !id.equals("") && !id.equals("0")) {
                        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);
                        if (currentFragment != null) {
                            if (currentFragment instanceof LatestLinksFragment) {
                                ((LatestLinksFragment) currentFragment).markLinkSeen(id, title);
                                pendingLinkId = "";
                                pendingLinkTitle = "";
                            }
                        } else {
                            pendingLinkId = id;
                            pendingLinkTitle = title;
                        }
                    }
                } else {
                    pendingLinkId = "";
                    pendingLinkTitle = "";
                }
            }
        } catch (Exception e) {
            Log.i("exe", e.toString());
        }
    }

    /**
     * The intent is handled before setIntent, so later getIntent() calls return this newest
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        setIntent(intent);
    }

    /**
     * The "fragment" extra chooses the page. "links" also cancels notification id 1 and opens the
     * link stored under linkid and linktitle. "lineup" switches after 1 s, and "dialog" shows the
     * freemsg text.
     */
    void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("fragment")) {
            String value = intent.getStringExtra("fragment");
            if (value.equals("links")) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(0, false);
                    try {
                        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notifManager.cancel(1); //clear by id
                    } catch (Exception e) {

                    }
                    if (prefs == null)
                        prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // opened from the app itself: just clear the stored link
                    if (intent.hasExtra("fromopenapp")) {
                        // When the intent says it came from the app itself ("yes"), the stored
                        // link is cleared and nothing opens.
                        String fromOpenApp = intent.getStringExtra("fromopenapp");
                        if (fromOpenApp.equals("yes")) {
                            prefs.edit().putString("linkid", "").apply();
                            prefs.edit().putString("linktitle", "").apply();
                            return;
                        }
                    }
                    String linkId = prefs.getString("linkid", "");
                    final String linkTitle = prefs.getString("linktitle", "");
                    // The stored link is cleared as soon as it is read, so it is handled only
                    // once.
                    if (!linkId.equals(""))  {
                        prefs.edit().putString("linkid", "").apply();
                        prefs.edit().putString("linktitle", "").apply();
                    }
                    // Both "0" and an empty id mean no link. The toast after 1 s and openArticle
                    // after 1.3 s run only when readLinks exists and does not already hold this
                    // id. If page 0 still has no fragment when openArticle runs, the link is kept
                    // in pendingLinkId for onCheckPendingLink.
                    if (linkId != null && !linkId.equals("") && !linkId.equals("0")) {
                        // A link already in readLinks is neither announced nor opened, and a null
                        // readLinks skips both.
                        try {
                            if (AppConfig.readLinks != null) {
                                if (!AppConfig.readLinks.containsKey(linkId)) {
                                    final Handler toastHandler = new Handler();
                                    toastHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtils.showToast("Loading article...", context);
                                        }
                                    }, 1000);
                                    final Handler openArticleHandler = new Handler();
                                    openArticleHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            openArticle(linkId, linkTitle);
                                        }
                                    }, 1300);
                                }
                            }
                        } catch (Exception e) {
                            pendingLinkId = "";
                            pendingLinkTitle = "";
                        }
                    } else {
                        pendingLinkId = "";
                        pendingLinkTitle = "";
                    }
                }
            }

            if (value.equals("wall")) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(1, false);
                }
            }

            if (value.equals("polls")) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(2, false);
                }
            }

            if (value.equals("lineup")) {
                if (viewPager != null) {
                    // The lineup page is selected 1000 ms later instead of at once.
                    viewPager.postDelayed(new Runnable() {
                        public void run() {
                            viewPager.setCurrentItem(4, false);
                        }
                    }, 1000);
                }
            }

            if (value.equals("dialog")) {
                try {
                    String msg = intent.getStringExtra("freemsg");
                    // Only a non-empty freemsg is shown.
                    if (msg != null && !msg.equals(""))
                        AppUtils.showMessage(msg, context, false, 8000);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Skipped while skipRefreshOnReturn is set. The counts are strings, so the tab counters are
     * refreshed only when at least one differs from "0".
     */
    public void refreshTabs() {
        if (AppConfig.skipRefreshOnReturn) {
            return;
        }
        if (!AppConfig.newLinksCount.equals("0") || !AppConfig.newPollsCount.equals("0") || !AppConfig.newForumCount.equals("0") ||
                !AppConfig.newWallCount.equals("0") || !AppConfig.newLineupCount.equals("0")) {
            tabLayout.refreshCounters();
        }
    }

    /**
     * Runs when the count is not "0" or the links badge still shows text. The badge is cleared
     * only if the visible page is a LatestLinksFragment that is on screen.
     */
    public void refreshLinksBadge() {
        if (!AppConfig.newLinksCount.equals("0") || !tabLayout.linksBadge.getText().equals("")) {
            try {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
                if (currentFragment instanceof LatestLinksFragment) {
                    if (currentFragment != null && currentFragment.isVisible()) {
                        tabLayout.clearLinksBadge();
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Same rule for polls: the badge is cleared only while a visible PollsFragment is the current
     * page.
     */
    public void refreshPollsBadge() {
        if (!AppConfig.newPollsCount.equals("0") || !tabLayout.pollsBadge.getText().equals("")) {
            try {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
                if (currentFragment instanceof PollsFragment) {
                    if (currentFragment != null && currentFragment.isVisible()) {
                        tabLayout.clearPollsBadge();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same rule for the wall: the badge is cleared only while a visible WallFragment is the
     * current page.
     */
    public void refreshWallBadge() {
        if (!AppConfig.newWallCount.equals("0") || !tabLayout.wallBadge.getText().equals("")) {
            try {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
                if (currentFragment instanceof WallFragment) {
                    if (currentFragment != null && currentFragment.isVisible()) {
                        tabLayout.clearWallBadge();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same rule for the lineup: the badge is cleared only while a visible LineupFragment is the
     * current page.
     */
    public void refreshLineupBadge() {
        if (!AppConfig.newLineupCount.equals("0") || !tabLayout.lineupBadge.getText().equals("")) {
            try {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
                if (currentFragment instanceof LineupFragment) {
                    if (currentFragment != null && currentFragment.isVisible()) {
                        tabLayout.clearLineupBadge();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * True until the end of the first onResume. onResume and onConnected skip their reload work
     * while it is true.
     */
    boolean firstResume = true;
    /**
     * Set before the notifications screen opens after a consent form. The request 4 result shows
     * the tab hints only when this is set.
     */
    boolean tooltipPending = false;
    boolean configPending = true; //initially set to true to load config values for first time
    /**
     * Non-null while a config request is in flight. onPostExecute clears it, and onDestroy cancels
     * it if it is running.
     */
    ConfigTask configTask = null;
    /**
     * True while the account icon shows the friend request marker. The inbox and profile results
     * switch the icon back only when this is set.
     */
    boolean hasNewRequests = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            // loadPreferences and loadAppConstants each add 1 to requestCount while it is below 2.
            // Once it reaches 2 (both have run with it at 0), this reload on resume is skipped.
            if (AppConfig.requestCount < 2) {
                Log.d("Cycle", "Resume" + AppConfig.requestCount);
                loadPreferences();
                loadAppConstants();
            }
            if (adPlacement != null) {
                adPlacement.onResume();
            }
            if (AppUtils.isOnline(this)) {
                refreshMessageCount();
                // A config fetch that failed or never started is retried on each online resume
                // until one succeeds.
                if (configPending) {
                    configTask = new ConfigTask(this);
                    configTask.execute();
                }
            }
            // For the schedule type, dark mode is switched on or off to match the quiet hours,
            // with a toast and a full re-theme. skipDarkScheduleCheck skips this check for one
            // resume and is reset right after.
            if (AppConfig.nightModeType == 2) {
                if (!AppConfig.skipDarkScheduleCheck) {
                    if (AppUtils.isInQuietHours(AppConfig.quietStart, AppConfig.quietEnd)) {
                        if (!AppConfig.darkMode) {
                            AppUtils.showLongToast("Enabling Dark Mode according to your Dark Mode schedule settings", this);
                            AppConfig.darkMode = true;
                            updateTheme(false);
                            styleNavigationView(false);
                        }
                    } else {
                        if (AppConfig.darkMode) {
                            AppUtils.showLongToast("Disabling Dark Mode according to your Dark Mode schedule settings", this);
                            AppConfig.darkMode = false;
                            updateTheme(false);
                            styleNavigationView(false);
                        }
                    }
                }
            }
            AppConfig.skipDarkScheduleCheck = false;
        }
        firstResume = false;
        try {
            // Local broadcasts from push handling update counters and may reload the profile. Both
            // receivers are registered on each resume and unregistered on each pause.
            LocalBroadcastManager.getInstance(this).registerReceiver(updateTabsReceiver,
                    new IntentFilter("push.not.received.updatetabs"));
            LocalBroadcastManager.getInstance(this).registerReceiver(nicknameRequestReceiver,
                    new IntentFilter("push.not.received.nicknamerequest"));
        } catch (Exception e) {

        }
        if (this.networkReceiver != null)
            this.registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Resuming here means no chat or thread screen is open, so the flags other screens read
        // are reset.
        AppConfig.chatOpen = false;
        AppConfig.threadsOpen = false;
        AppConfig.openChatUid = 0;
    }

    /**
     * The ad is paused before super.onPause(). Unregistering a receiver that is not registered
     * throws IllegalArgumentException, which the try swallows.
     */
    @Override
    protected void onPause() {
        if (adPlacement != null) {
            adPlacement.onPause();
        }
        try {
            if (this.networkReceiver != null)
                this.unregisterReceiver(this.networkReceiver);
        } catch (Exception e) {
        }
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTabsReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(nicknameRequestReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * advertisingId is cleared and the network listener removed before super.onDestroy(). After
     * it, the tasks still running are cancelled, and both task fields are set to null whatever
     * their state.
     */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adPlacement != null) {
            adPlacement.onDestroy();
        }
        // advertisingId is cleared whenever this activity is destroyed.
        AppConfig.advertisingId = "";
        try {
            if (this.networkReceiver != null) {
                this.networkReceiver.removeListener(this);
                this.unregisterReceiver(this.networkReceiver);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
        if (messageTask != null && messageTask.getStatus() == AsyncTask.Status.RUNNING) {
            messageTask.cancel(true);
        }
        messageTask = null;
        if (configTask != null && configTask.getStatus() == AsyncTask.Status.RUNNING) {
            configTask.cancel(true);
        }
        configTask = null;
    }

    @Override
    protected void onStop() {
        // advertisingId is cleared unless a launch just before this set clearAdvertisingIdOnStop to false.
        // The flag is set back to true on every stop.
        if (AppConfig.clearAdvertisingIdOnStop) {
            AppConfig.advertisingId = "";
        }
        AppConfig.clearAdvertisingIdOnStop = true;
        super.onStop();
    }

    /**
     * Runs when the activity comes back after being stopped, before onStart and onResume. If
     * offline, it shows a toast and sets offlineOnRestart. Otherwise, unless skipRefreshOnReturn
     * is set, it clears notifications and refreshes the visible page 500 ms later as a background
     * refresh, which throttles the wall.
     */
    @Override
    protected void onRestart() {
        Log.d("Cycle", "Restart");
        if (AppConfig.requestCount < 2) {
            Log.d("Cycle", "Restart" + AppConfig.requestCount);
            loadPreferences();
            loadAppConstants();
        }
        // Counters are refreshed before the online check. refreshTabs itself returns while
        // skipRefreshOnReturn is set.
        refreshTabs();
        if (!AppUtils.isOnline(this)) {
            AppUtils.showLongToast(this.getResources().getString(R.string.offalert_en), this);
            AppConfig.offlineOnRestart = true;
        }
        if (!AppConfig.skipRefreshOnReturn) {
            clearNotifications();
            if (!AppConfig.offlineOnRestart) {
                final Handler passHandler = new Handler();
                passHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrentFragment(true);
                    }
                }, 500);
            }
            Log.d("Cycle", "Restart comesback" + AppConfig.skipRefreshOnReturn);
            checkNickname(false);
        }
        // If an earlier restart found the device offline and it is online now, all fragments
        // reload and the flag is cleared. A restart that is still offline leaves the flag set.
        if (AppConfig.offlineOnRestart) {
            if (AppUtils.isOnline(this)) //check again
            {
                final Handler passHandler = new Handler();
                passHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshFragments();
                    }
                }, 500);
                AppConfig.offlineOnRestart = false;
            }
            checkNickname(false);
        }
        // Clearing the flag here means one showWhatsNew or suggestion launch skips only one
        // restart refresh.
        AppConfig.skipRefreshOnReturn = false;
        super.onRestart();
    }

    void loadPreferences() {
        try {
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The key strings are what is stored. Several are re-read for the settings result
            // (request 5) and rewritten by ConfigTask, so a changed key must change every place.
            AppConfig.darkMode = prefs.getBoolean("night_mode", false);
            AppConfig.nightModeType = prefs.getInt("night_mode_type", 0);
            AppConfig.quietStart = prefs.getString("night_mode_schedule_start_time", "19:00");
            AppConfig.quietEnd = prefs.getString("night_mode_schedule_end_time", "07:00");
            // The schedule type (2) always loads with dark mode off. The caller then switches it
            // on if the current time is within the quiet hours.
            if (AppConfig.nightModeType == 2)
                AppConfig.darkMode = false;
            // applang defaults to "gr" here. The spinner listener reads it with the default "en",
            // but it writes a value first.
            MyApplicationVariables.appLanguage = prefs.getString("applang", "gr");
            AppConfig.showLinkImages = prefs.getBoolean("showimagesinlinks", true);
            AppConfig.linksDisplayType = prefs.getString("linkslistdisplaytypeview", "0");
            AppConfig.blackTextLinks = prefs.getBoolean("blacktextlinks", false);
            MyApplicationVariables.openLinksIn = prefs.getString("openlinksin", "internal");
            AppConfig.dimReadLinks = prefs.getBoolean("dimreadlinks", true);
            AppConfig.newRepliesOnTop = prefs.getString("newrepliesontop", "1");
            AppConfig.boldNickname = prefs.getString("boldnickname", "1");
            AppConfig.showUserNames = prefs.getString("showusernames", "1");
            AppConfig.welcomeTermsAccepted = prefs.getString("welcometermsaccepted", "");
            AppConfig.hideNextMatchOnEmpty = prefs.getBoolean("hidenextmatchonempty", false);
            AppConfig.allowNetworkAvailability = prefs.getBoolean("allownetworkavailability", true);
            AppConfig.allowAutoRefresh = prefs.getBoolean("allowautorefresh", true);
            AppConfig.nativeConnectivityColor = prefs.getBoolean("use_nativecolor_for_connectivityinfo", false);
            AppConfig.checkVendorForFbAds = prefs.getBoolean("check_vendor_for_fb_ads", true);
            // ad_consent defaults to -1 (unknown), which makes loadAds offer the consent form.
            AppConfig.adConsent = prefs.getInt("ad_consent", -1);
            AppConfig.bannerAdUnitId = getResources().getString(R.string.banner_ad_unit_id);
            AppConfig.inChatAds = prefs.getBoolean("inChat_Ads", true);
            AppConfig.inChatAdsFrequency = prefs.getInt("inChat_Ads_Freq", 6);
            AppConfig.msgCheckInterval = prefs.getInt("check_msgs_interval", 5);
            AppConfig.wallRefreshInterval = prefs.getInt("restart_refresh_wall_interval", 3);
            AppConfig.showOgLinks = prefs.getBoolean("show_oglinks", true);
            AppConfig.allowPrivateChat = prefs.getBoolean("allow_private_chat", true);
            AppConfig.allowLineupBuild = prefs.getBoolean("allow_lineup_build", true);
            AppConfig.allowLineupBuildFieldBannerAd = prefs.getBoolean("allow_lineup_build_fieldbannerad", true);
            AppConfig.sponsoredLabel = prefs.getString("lineup_build_fieldbannerad_sponsored_text", "Sponsored");
            AppConfig.showLineupBuildPoweredBy = prefs.getBoolean("show_lineup_build_poweredby", true);
            AppConfig.poweredByPosition = prefs.getString("show_lineup_build_poweredby_pos", "middle");
            AppConfig.showLineupBuildWebsite = prefs.getBoolean("show_lineup_build_website", true);
            AppConfig.showLineupBuildBackground = prefs.getBoolean("show_lineup_build_background", true);
            AppConfig.lineupBuildShowCircleAdd = prefs.getBoolean("lineup_build_show_circle_add", true);
            AppConfig.lineupBuildShowFullNames = prefs.getBoolean("lineup_build_show_fullnames", true);
            AppConfig.lineupBuildUseGkShirt = prefs.getBoolean("lineup_build_use_gk_shirt", true);
            AppConfig.allowLineupBuildFieldBannerAdInSave = prefs.getBoolean("allow_lineup_build_fieldbannerad_insave", true);
            AppConfig.allowNewsImages = prefs.getBoolean("allow_news_images", true);
            AppConfig.clearNotificationsOnEnter = prefs.getBoolean("clear_notifications_on_enter", true);
            // Account data comes from the separate private "app_members" file, not the default
            // preferences. NicknameTask and the checkNickname callback write the same file.
            SharedPreferences members = getSharedPreferences("app_members", Context.MODE_PRIVATE);
            AppConfig.isLoggedIn = members.getBoolean("app_uloggedin", false);
            AppConfig.userStatus = members.getString("app_ustatus", "guest");
            MyApplicationVariables.nickname = members.getString("app_nickname", "");
            AppConfig.userId = members.getString("app_uname", "");
            AppConfig.userPassword = members.getString("app_upass", "");
            AppConfig.userToken = members.getString("app_utoken", "");
            AppConfig.userUid = members.getString("app_uid", "");
            AppConfig.pairedState = members.getInt("app_paired", 0);

            // A random UUID is made once and stored as unique_id. Later runs reuse the stored
            // value.
            if (prefs.getString("unique_id", "").equals("")) {
                UUID uuid = UUID.randomUUID();
                String myRandomId = uuid.toString();
                prefs.edit().putString("unique_id", myRandomId).apply();
                MyApplicationVariables.uniqueId = myRandomId;
            } else {
                MyApplicationVariables.uniqueId = prefs.getString("unique_id", "");
            }
            //update request count
            if (AppConfig.requestCount < 2)
                AppConfig.requestCount++;
        } catch (Exception e) {
            Log.d("load pref_dsafsdf", e.toString());
        }
    }

    void loadAppConstants() {
        //crashreporting
        if (MyApplicationVariables.baseUrl.equals("dg") || MyApplicationVariables.appKey.equals("dg")) {
            CrashReporter reporter = new CrashReporter(this, getResources().getString(R.string.app_name), MyApplicationVariables.baseUrl, MyApplicationVariables.clientSecret);
            reporter.uncaughtException(Thread.currentThread(), new Throwable(" ***ATTEMPT TO DEBUG*** "));
        }
        // Copies the MyApplicationVariables values into AppConfig. colorPrimary is set from
        // primaryColor here, and updateTheme changes it again in light mode.
        AppConfig.baseUrl = MyApplicationVariables.baseUrl;
        AppConfig.appKey = MyApplicationVariables.appKey;
        AppConfig.clientId = MyApplicationVariables.clientId;
        AppConfig.versionCode = MyApplicationVariables.versionCode;
        AppConfig.pendingAction = MyApplicationVariables.pendingAction;
        AppConfig.clientSecret = MyApplicationVariables.clientSecret;
        AppConfig.colorPrimary = MyApplicationVariables.primaryColor;
        AppConfig.colorDivider = MyApplicationVariables.sourceColor;
        AppConfig.language = MyApplicationVariables.appLanguage;
        AppConfig.openLinksIn = MyApplicationVariables.openLinksIn;
        AppConfig.nickname = MyApplicationVariables.nickname;
        AppConfig.startAppKey = getResources().getString(R.string.StartApp_key);
        AppConfig.interstitialAdUnitId = getResources().getString(R.string.interstitial_ad_unit_id);
        AppConfig.nativeAdUnitId = getResources().getString(R.string.native_ad_unit_id);
        AppConfig.bannerAdUnitId = getResources().getString(R.string.banner_ad_unit_id);
        AppConfig.newNativeAdUnitId = getResources().getString(R.string.new_native_ad_unit_id);
        AppConfig.packageName = getPackageName();
        AppConfig.isTabletDevice = AppUtils.isTablet(this);
        // FCM token registration starts only when advertisingId is empty and no registration is
        // already in progress.
        if (AppConfig.advertisingId.equals("") && !AppConfig.fcmRegistering) {
            // The stored fcmtoken is passed, or "" when prefs is not loaded yet.
            AppUtils.registerFcmToken(this, prefs != null ? prefs.getString("fcmtoken", "") : "");
        }
        AppConfig.init(MyApplicationVariables.baseUrl, MyApplicationVariables.appKey,
                MyApplicationVariables.clientId, MyApplicationVariables.clientSecret,
                AppUtils.getUniqueDeviceId(this), MyApplicationVariables.appChannel, MyApplicationVariables.adFrequency,
                getResources().getString(R.string.linkswebsite));
        // Fetches the account when userId or userToken is missing, without opening the nickname
        // screen afterwards.
        checkNickname(false);
        if (AppConfig.requestCount < 2)
            AppConfig.requestCount++;
    }

    void updateNextGame(boolean force) {
        // Throttled to one refresh per 30 s unless force is true. The gap is counted in whole
        // seconds, so 30.9 s counts as 30 and is skipped, while 31 s runs. A zero timestamp means
        // never updated, so there is no throttle.
        if (lastNextGameUpdate > 0) {
            long now = System.currentTimeMillis();
            long interval = (now - lastNextGameUpdate) / 1000;
            if (!force && interval <= 30)
                return;
        }
        // The view lookup is cached in nextGameBox. If the layout has no such view, the update is
        // skipped but the timestamp still moves.
        if (nextGameBox == null)
            nextGameBox = findViewById(R.id.nextgameboxview);
        if (nextGameBox != null)
            nextGameBox.update(AppConfig.hideNextMatchOnEmpty);
        lastNextGameUpdate = System.currentTimeMillis();
    }

    /**
     * Used after logout or account deletion. It sets the guest account icon, hides the inbox and
     * the drawer notifications entry, relabels the header as Guest, fetches the guest profile when
     * online, and reloads every fragment. An exception part way through skips the remaining steps,
     * refreshFragments included.
     */
    private void resetToGuest() {
        try {
            if (userMenuItem != null) {
                userMenuItem.setIcon(ContextCompat.getDrawable(this,
                        R.drawable.outline_account_circle_white_24));
            }
            if (messagesMenuItem != null) {
                messagesMenuItem.setVisible(false);
            }
            if (notificationsMenuItem != null) {
                notificationsMenuItem.setVisible(true);
            }
            if (navigationView != null) {
                navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(false);
            }
            TextView userText = navigationView.getHeaderView(0).findViewById(R.id.textViewUser);
            if (!AppConfig.nickname.equals(""))
                userText.setText(AppConfig.nickname + " (Guest)");
            else
                userText.setText("User (Guest)");
            // refresh the guest profile
            if (AppUtils.isOnline(this)) {
                if (!AppConfig.skipUserSync) {
                    UserInfoTask task = new UserInfoTask(this);
                    task.execute();
                }
            }
            refreshFragments();
        } catch (Exception e) {

        }
    }

    /**
     * Each request code is checked with its own if, not with else-if. A result passes through
     * every block, so two request codes sharing a value would both run. clearAdvertisingIdOnStop
     * is reset first, whatever the code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Set back to true so that the next stop clears advertisingId again.
        AppConfig.clearAdvertisingIdOnStop = true;
        // Request 144 applies the chosen night mode type: 0 forces dark off, 1 forces it on (both
        // stored in night_mode), and 2 stores night_mode false and follows the quiet hours. For
        // example, type 1 while darkMode is false turns dark on, saves true and re-themes.
        if(requestCode==144 && resultCode== Activity.RESULT_OK){
            if (AppConfig.nightModeType == 0 && AppConfig.darkMode) {
                // Night mode deactivated
                AppConfig.darkMode = false;
                prefs.edit().putBoolean("night_mode", false).apply();
                updateTheme(false);
                styleNavigationView(false);
            }
            if (AppConfig.nightModeType == 1 && !AppConfig.darkMode) {
                // Night mode activated
                AppConfig.darkMode = true;
                prefs.edit().putBoolean("night_mode", true).apply();
                updateTheme(false);
                styleNavigationView(false);
            }
            if (AppConfig.nightModeType == 2) {
                prefs.edit().putBoolean("night_mode", false).apply();
                if (AppUtils.isInQuietHours(AppConfig.quietStart, AppConfig.quietEnd)) {
                    if (!AppConfig.darkMode) {
                        AppUtils.showLongToast("Enabling Dark Mode according to your Dark Mode schedule settings", this);
                        AppConfig.darkMode = true;
                        updateTheme(false);
                        styleNavigationView(false);
                    }
                } else {
                    if (AppConfig.darkMode) {
                        AppUtils.showLongToast("Disabling Dark Mode according to your Dark Mode schedule settings", this);
                        AppConfig.darkMode = false;
                        updateTheme(false);
                        styleNavigationView(false);
                    }
                }
            }
        }
        // Returning from the inbox redraws the message badge. The account icon loses its marker
        // only once friendRequestCount is 0.
        if (requestCode == 44) {
            updateMessageBadge();
            if (AppConfig.isLoggedIn && AppConfig.userStatus.equals("verified") && AppConfig.friendRequestCount == 0) {
                if (hasNewRequests) {
                    hasNewRequests = false;
                    if (userMenuItem != null) {
                        userMenuItem.setIcon(ContextCompat.getDrawable(this,
                                R.drawable.baseline_account_circle_white_24));
                    }
                }
            }
        }
        // Returning OK from LinksSources reloads page 0's links and its source list.
        if (requestCode == AppConfig.sourcesRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);
                    if (currentFragment instanceof LatestLinksFragment) {
                        ((LatestLinksFragment) currentFragment).reloadLinks(false, true);
                        ((LatestLinksFragment) currentFragment).loadSources();
                    }
                } catch (Exception e) {

                }
            }
        }
        // Request 5000 comes from showWelcome. Cancelling the welcome screen closes the app, and
        // accepting it registers for push.
        if (requestCode == 5000) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
            if (resultCode == Activity.RESULT_OK) {
                // With no advertisingId yet, a fresh FCM registration starts. Otherwise the stored
                // token is sent again through registerDevice when the device is online.
                if (AppConfig.advertisingId.equals("")) {
                    if (!AppConfig.fcmRegistering)
                        AppUtils.registerFcmToken(this, prefs != null ? prefs.getString("fcmtoken", "") : "");
                } else {
                    if (AppUtils.isOnline(this)) {
                        if (prefs != null) {
                            String token = prefs.getString("fcmtoken", "");
                            if (!token.equals(""))
                                registerDevice(token);
                        }
                    }
                }
            }
        }
        // Request 4: the tab hints are shown after the notifications screen only when
        // tooltipPending was set and app data was not cleared. Both flags are reset either way.
        if (requestCode == 4) {
            if (tooltipPending) {
                if (!AppConfig.appDataCleared) {
                    showTabHints();
                }
                AppConfig.appDataCleared = false;
            }
            tooltipPending = false;
        }
        // A successful login shows the logged-in account icon and the inbox or notifications items
        // by status, and labels the header Verified. It then reloads all fragments after 2 s,
        // checks messages for a verified user with a nickname, and opens the nickname screen.
        if (requestCode == AppConfig.loginRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (userMenuItem != null) {
                        userMenuItem.setIcon(ContextCompat.getDrawable(this,
                                R.drawable.baseline_account_circle_white_24));
                    }
                    if (AppConfig.userStatus.equals("verified") && AppConfig.allowPrivateChat) {
                        if (messagesMenuItem != null) {
                            messagesMenuItem.setVisible(true);
                        }
                        if (notificationsMenuItem != null) {
                            notificationsMenuItem.setVisible(false);
                        }
                        if (navigationView != null) {
                            navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(true);
                        }
                    } else {
                        if (messagesMenuItem != null) {
                            messagesMenuItem.setVisible(false);
                        }
                        if (notificationsMenuItem != null) {
                            notificationsMenuItem.setVisible(true);
                        }
                        if (navigationView != null) {
                            navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(false);
                        }
                    }
                    TextView userText = navigationView.getHeaderView(0).findViewById(R.id.textViewUser);
                    if (!AppConfig.nickname.equals(""))
                        userText.setText(AppConfig.nickname + " (Verified)");
                    else
                        userText.setText("User (Verified)");
                } catch (Exception e) {

                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshFragments();
                    }
                }, 2000);
                //check new messages
                if (AppConfig.isLoggedIn && AppConfig.userStatus.equals("verified")
                        && !AppConfig.nickname.equals("") && AppConfig.allowPrivateChat) {
                    if (AppUtils.isOnline(this)) {
                        messageTask = new MessageCountTask(this, 0);
                        messageTask.execute();
                    }
                }
                //open nickname window
                Intent in = new Intent(this, FragmentWall_Nickname.class);
                in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(in, AppConfig.nicknameRequestCode);
            }
        }
        // Request 20 refreshes only when refreshPending is "1", and sets it back to "0" first.
        if (requestCode == 20) {
            if (MyApplicationVariables.refreshPending.equals("1")) {
                MyApplicationVariables.refreshPending = "0";
                refreshCurrentFragment(false);
            }
        }

        if (requestCode == MyApplicationVariables.refreshRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                refreshCurrentFragment(false);
            }
        }

        if (requestCode == MyApplicationVariables.welcomeRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.showToast("Dear " + MyApplicationVariables.displayName + ", welcome to " + getResources().getString(R.string.app_name), this);
                refreshCurrentFragment(false);
            }
        }

        if (requestCode == MyApplicationVariables.reloadRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                refreshCurrentFragment(false);
            }
        }

        // An OK from the wall screen refreshes the visible page. Any other result resets the wall
        // posts if the wall is the visible page.
        if (requestCode == MyApplicationVariables.wallRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                refreshCurrentFragment(false);
            } else {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
                if (currentFragment instanceof WallFragment) {
                    ((WallFragment) currentFragment).resetPosts();
                }
            }
        }

        //search hashtag
        if (requestCode == AppConfig.hashtagRequestCode) {
            // A hashtag from the search screen reloads the wall filtered by that tag, but only if
            // the wall is the visible page.
            if (resultCode == Activity.RESULT_OK && returnIntent.hasExtra("thehashtag")) {
                String hashtag = returnIntent.getStringExtra("thehashtag");
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
                if (currentFragment instanceof WallFragment) {
                    ((WallFragment) currentFragment).loadWall(false, hashtag);
                }
            }
        }

        // Request profileRequestCode: both a cancel and an OK clear the friend request marker once
        // the count is 0. An OK may also carry an "action" extra: "gotologin" opens the login
        // screen, "activated" shows the logged-in menu and opens the nickname screen, and "logout"
        // calls resetToGuest.
        if (requestCode == MyApplicationVariables.profileRequestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (AppConfig.isLoggedIn && AppConfig.userStatus.equals("verified") && AppConfig.friendRequestCount == 0) {
                    if (hasNewRequests) {
                        hasNewRequests = false;
                        if (userMenuItem != null) {
                            userMenuItem.setIcon(ContextCompat.getDrawable(this,
                                    R.drawable.baseline_account_circle_white_24));
                        }
                    }
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                if (AppConfig.isLoggedIn && AppConfig.userStatus.equals("verified") && AppConfig.allowPrivateChat && AppConfig.friendRequestCount == 0) {
                    if (hasNewRequests) {
                        hasNewRequests = false;
                        if (userMenuItem != null) {
                            userMenuItem.setIcon(ContextCompat.getDrawable(this,
                                    R.drawable.baseline_account_circle_white_24));
                        }
                    }
                }
                if (returnIntent != null && returnIntent.hasExtra("action")) {
                    String action = returnIntent.getStringExtra("action");
                    if (action != null && action.equals("gotologin")) {
                        Intent in = new Intent(this, User_Login.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(in, AppConfig.loginRequestCode);
                    }
                    if (action != null && action.equals("activated")) {
                        try {
                            if (userMenuItem != null) {
                                userMenuItem.setIcon(ContextCompat.getDrawable(this,
                                        R.drawable.baseline_account_circle_white_24));
                            }
                            if (AppConfig.userStatus.equals("verified") && AppConfig.allowPrivateChat) {
                                if (messagesMenuItem != null) {
                                    messagesMenuItem.setVisible(true);
                                }
                                if (notificationsMenuItem != null) {
                                    notificationsMenuItem.setVisible(false);
                                }
                                if (navigationView != null) {
                                    navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(true);
                                }
                            } else {
                                if (messagesMenuItem != null) {
                                    messagesMenuItem.setVisible(false);
                                }
                                if (notificationsMenuItem != null) {
                                    notificationsMenuItem.setVisible(true);
                                }
                                if (navigationView != null) {
                                    navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(false);
                                }
                            }
                            TextView userText = navigationView.getHeaderView(0).findViewById(R.id.textViewUser);
                            if (!AppConfig.nickname.equals("")) {
                                userText.setText(AppConfig.nickname + " (Verified)");
                            } else {
                                userText.setText("User (Verified)");
                            }
                        } catch (Exception e) {

                        }
                        Intent in = new Intent(this, FragmentWall_Nickname.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(in, AppConfig.nicknameRequestCode);
                    }
                    if (action != null && action.equals("logout")) {
                        resetToGuest();
                    }
                }
            }
        }

        // Request 5 (settings) re-reads only the display and connectivity keys, recomputes the
        // banner visibility from the current connection, and re-queries the tab titles.
        if (requestCode == 5) {
            //try to react to language change
            MyApplicationVariables.appLanguage = prefs.getString("applang", "gr");

            AppConfig.dimReadLinks = prefs.getBoolean("dimreadlinks", true);
            AppConfig.showLinkImages = prefs.getBoolean("showimagesinlinks", true);
            MyApplicationVariables.openLinksIn = prefs.getString("openlinksin", "internal");
            AppConfig.blackTextLinks = prefs.getBoolean("blacktextlinks", false);
            AppConfig.linksDisplayType = prefs.getString("linkslistdisplaytypeview", "0");
            AppConfig.hideNextMatchOnEmpty = prefs.getBoolean("hidenextmatchonempty", false);
            AppConfig.allowNetworkAvailability = prefs.getBoolean("allownetworkavailability", true);
            AppConfig.allowAutoRefresh = prefs.getBoolean("allowautorefresh", true);
            if (AppConfig.allowNetworkAvailability) {
                if (AppUtils.isOnline(this)) {
                    if (noInternetLayout != null) {
                        noInternetLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (noInternetLayout != null) {
                        noInternetLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (noInternetLayout != null) {
                    noInternetLayout.setVisibility(View.GONE);
                }
            }

            AppConfig.language = MyApplicationVariables.appLanguage;
            AppConfig.openLinksIn = MyApplicationVariables.openLinksIn;
            pagerAdapter.notifyDataSetChanged();
            tabLayout.attachPager(viewPager);
            try {
                ((LatestLinksFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0)).applyTabLabels();
                ((WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1)).refreshLanguage();
            } catch (Exception e) {

            }

            // When app data was cleared, the menu returns to the guest look, dark mode is turned
            // off and setupMainContent runs again. Otherwise only the next-game box is refreshed.
            if (AppConfig.appDataCleared) {
                try {
                    if (userMenuItem != null) {
                        userMenuItem.setIcon(ContextCompat.getDrawable(this,
                                R.drawable.outline_account_circle_white_24));
                    }
                    if (messagesMenuItem != null) {
                        messagesMenuItem.setVisible(false);
                    }
                    if (notificationsMenuItem != null) {
                        notificationsMenuItem.setVisible(true);
                    }
                    if (navigationView != null) {
                        navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(false);
                    }
                } catch (Exception e) {

                }
                AppConfig.darkMode = false;
                AppConfig.nightModeType = 0;
                updateTheme(false);
                styleNavigationView(false);
                setupMainContent();
            } else {
                updateNextGame(true);
            }
        }
    }

    /**
     * Reloads every page. Pages 3 to 7 reload only if their loaded flag is set, so a page never
     * opened does not fetch. A missing fragment stops the chain inside the try, but ads and the
     * next-game box still refresh after it.
     */
    private void refreshFragments() {
        try {
            MyApplicationVariables.deviceId = AppUtils.getDeviceId();
            ((LatestLinksFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0)).reloadLinks(false, true);
            ((WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1)).loadWall(true, "");
            ((PollsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 2)).refreshPolls();
            if (AppConfig.fixturesLoaded)
                ((FixturesFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 3)).reloadFixtures(true);
            if (AppConfig.lineupLoaded)
                ((LineupFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 4)).reloadLineup(true);
            if (AppConfig.teamLoaded)
                ((TeamFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 5)).reloadTeam(true);
            if (AppConfig.statsLoaded)
                ((StatsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 6)).refreshStats();
            if (AppConfig.standingsLoaded)
                ((StandingsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 7)).reloadStandings(true);
        } catch (Exception e) {
            Log.d("dsafsdf", e.toString());
        }
        loadAds(MyApplicationVariables.adFrequency);
        updateNextGame(false);
    }

    /**
     * Reloads whichever fragment is the current page. The deviceId values are refreshed first
     * because the reload requests use them. Ads and the next-game box refresh afterwards, unless a
     * throttled background wall refresh returned early.
     */
    private void refreshCurrentFragment(boolean inBackground) {
        MyApplicationVariables.deviceId = AppUtils.getDeviceId();
        AppConfig.deviceId = AppUtils.getDeviceId();
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
        if (currentFragment instanceof LatestLinksFragment)
            ((LatestLinksFragment) currentFragment).reloadLinks(false, true);
        if (currentFragment instanceof SourcesFragment)
            ((SourcesFragment) currentFragment).reloadContent(false, true);
        if (currentFragment instanceof StandingsFragment)
            ((StandingsFragment) currentFragment).reloadStandings(true);
        if (currentFragment instanceof StatsFragment)
            ((StatsFragment) currentFragment).refreshStats();
        if (currentFragment instanceof PollsFragment)
            ((PollsFragment) currentFragment).refreshPolls();
        if (currentFragment instanceof WallFragment) {
            int limit;
            long actualWait;
            // wallRefreshInterval holds the minutes between background wall reloads. For example, 3 gives a
            // limit of 180 s. A background refresh 120 s after the last sync returns early, which
            // also skips loadAds and updateNextGame; one at 200 s reloads. A value of -1, or no
            // sync yet, always reloads. A foreground refresh (inBackground false) always reloads.
            limit = AppConfig.wallRefreshInterval * 60;
            if (AppConfig.wallRefreshInterval > -1 && AppConfig.lastUpdateMillis > 0) {
                long now = System.currentTimeMillis();
                actualWait = (now - AppConfig.lastUpdateMillis) / 1000;
                if (inBackground) {
                    if (actualWait <= limit)
                        return;
                    else ((WallFragment) currentFragment).loadWall(true, "");
                } else ((WallFragment) currentFragment).loadWall(true, "");
            } else ((WallFragment) currentFragment).loadWall(true, "");
        }
        if (currentFragment instanceof FixturesFragment)
            ((FixturesFragment) currentFragment).reloadFixtures(true);
        if (currentFragment instanceof LineupFragment)
            ((LineupFragment) currentFragment).reloadLineup(true);
        if (currentFragment instanceof TeamFragment)
            ((TeamFragment) currentFragment).reloadTeam(true);
        loadAds(MyApplicationVariables.adFrequency);
        updateNextGame(false);
    }

    private void loadAds(int freq) {
        // adConsent is the stored ad consent: 0 personalized, 1 non-personalized, -1 not yet known.
        // While it is -1 no ad is loaded and the consent form is offered instead. This happens
        // only while consentFormShown is false.
        if (AppConfig.adConsent > -1) {
            // At most one banner load per 60 s, counted in whole seconds. For example, a call 45 s
            // after the last load returns, while one at 61 s loads.
            if (lastAdLoad > 0) {
                long now = System.currentTimeMillis();
                long interval = (now - lastAdLoad) / 1000;
                if (interval <= 60)
                    return;
            }
            Log.d("Cycle", "Loading ads" + AppConfig.requestCount);
            if (adPlacement == null)
                adPlacement = findViewById(R.id.adplacementboxview);
            if (adPlacement != null) {
                adPlacement.loadAd(getResources().getString(R.string.banner_ad_unit_id), freq, "main");
            }
            lastAdLoad = System.currentTimeMillis();
        } else {
            if (!consentFormShown)
                showConsentForm(this);
        }

    }

    /**
     * Opens the Welcome screen for result 5000 while whats_new_920 is still true (its default).
     * This method does not write that key.
     */
    private void showWelcome() {
        if (prefs != null) {
            boolean firstTime = prefs.getBoolean("whats_new_920", true);
            if (firstTime) {
                Intent in = new Intent(this, Welcome.class);
                startActivityForResult(in, 5000);
            }
        }
    }

    /**
     * Runs only when userId or userToken is empty, the device is online and skipUserSync is off.
     * The callback reads app_uloggedin again to relabel the header. When openNickname is true, it
     * then calls startNicknameFlow.
     */
    void checkNickname(final boolean openNickname) {
        if (AppConfig.userId.equals("") || AppConfig.userToken.equals("")) {
            if (AppUtils.isOnline(this)) {
                if (!AppConfig.skipUserSync) {
                    UserInfoTask task = new UserInfoTask(this);
                    task.setCallback(new UserInfoTask.UserInfoCallback() {
                        @Override
                        public void onComplete() {
                            try {
                                TextView userText = navigationView.getHeaderView(0).findViewById(R.id.textViewUser);
                                SharedPreferences members = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                                boolean isLoggedIn = members.getBoolean("app_uloggedin", false);
                                if (!isLoggedIn) {
                                    if (!AppConfig.nickname.equals(""))
                                        userText.setText(AppConfig.nickname + " (Guest)");
                                    else
                                        userText.setText("User (Guest)");
                                } else {
                                    if (!AppConfig.nickname.equals(""))
                                        userText.setText(AppConfig.nickname + " (Verified)");
                                    else
                                        userText.setText("User (Verified)");
                                }
                                if (openNickname) {
                                    startNicknameFlow();
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                    task.execute();
                }
            }
        }
    }

    /**
     * A deleted account only shows "User (Guest)" and stops. Otherwise NicknameTask fetches the
     * nickname when online.
     */
    void loadUserProfile() {
        if (AppConfig.userStatus.equals("deleted")) {
            try {
                TextView userText = navigationView.getHeaderView(0).findViewById(R.id.textViewUser);
                userText.setText("User (Guest)");
            } catch (Exception e) {

            }
            return;
        }

        // The profile check needs userUid (app_uid) and userId, and is skipped while
        // skipUserSync is set.
        if (!AppConfig.skipUserSync && !AppConfig.userUid.equals("") && !AppConfig.userId.equals("")) {
            if (AppUtils.isOnline(this)) {
                NicknameTask task = new NicknameTask(this);
                task.execute();
            }
        }
    }

    /**
     * A zero count only clears hasNewRequests and leaves the account icon as it is. The inbox and
     * profile results restore the plain icon.
     */
    private void updateMessageIcon() {
        if (!AppConfig.allowPrivateChat) {
            return;
        }
        // friendRequestCount holds the "newrequests" count written by MessageCountTask.
        if (AppConfig.friendRequestCount > 0) {
            hasNewRequests = true;
            if (userMenuItem != null) {
                userMenuItem.setIcon(ContextCompat.getDrawable(this,
                        R.drawable.baseline_account_circle_white_24withnotification));
            }
        } else {
            hasNewRequests = false;
        }
    }

    /**
     * The unread count the badge was last drawn for. updateMessageBadge skips the redraw when the
     * count has not changed.
     */
    int lastMessageCount = 0;

    /**
     * Picks one icon per unread count from 1 to 9, the "9plus" icon above 9 (so 12 shows 9plus)
     * and the outline icon for 0.
     */
    private void updateMessageBadge() {
        if (!AppConfig.allowPrivateChat) {
            return;
        }
        if (lastMessageCount == AppConfig.unreadMessageCount)
            return;
        try {
            if (AppConfig.unreadMessageCount > 0) {
                if (messagesMenuItem != null) {
                    if (AppConfig.unreadMessageCount == 1)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_1);
                    if (AppConfig.unreadMessageCount == 2)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_2);
                    if (AppConfig.unreadMessageCount == 3)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_3);
                    if (AppConfig.unreadMessageCount == 4)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_4);
                    if (AppConfig.unreadMessageCount == 5)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_5);
                    if (AppConfig.unreadMessageCount == 6)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_6);
                    if (AppConfig.unreadMessageCount == 7)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_7);
                    if (AppConfig.unreadMessageCount == 8)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_8);
                    if (AppConfig.unreadMessageCount == 9)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_9);
                    if (AppConfig.unreadMessageCount > 9)
                        messagesMenuItem.setIcon(R.drawable.round_chat_bubble_9plus);
                }
            } else {
                if (messagesMenuItem != null) {
                    messagesMenuItem.setIcon(R.drawable.round_chat_bubble_outline_white_24);
                }
            }

        } catch (Exception e) {
            Log.d("messages info", e.toString());
        }
        lastMessageCount = AppConfig.unreadMessageCount;
    }

    /**
     * Non-null while a count request is in flight, so refreshMessageCount returns instead of
     * starting a second one. onPostExecute sets it back to null.
     */
    MessageCountTask messageTask = null;

    void refreshMessageCount() {
        // Counts are requested only for a logged-in, verified user with a nickname while private
        // chat is allowed.
        if (AppConfig.isLoggedIn && AppConfig.userStatus.equals("verified")
                && !AppConfig.nickname.equals("") && AppConfig.allowPrivateChat) {
            if (messageTask != null) {
                return;
            }
            if (lastSyncTime > 0) {
                long now = System.currentTimeMillis();
                long interval = (now - lastSyncTime) / 1000;
                // msgCheckInterval is the number of minutes between periodic message-count requests. With
                // the default of 5, a call within 300 s of the previous start is dropped.
                // lastSyncTime is stamped when the task starts, not when it finishes, and the
                // startup and login requests do not stamp it.
                if (interval <= (AppConfig.msgCheckInterval * 60))
                    return;
            }
            messageTask = new MessageCountTask(this, 1);
            messageTask.execute();
            lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * Fetches the new friend request and unread message counts. mode goes to the server as the
     * "sau" parameter: refreshMessageCount passes 1, and the startup, login and config paths pass
     * 0.
     */
    private class MessageCountTask extends AsyncTask<Void, Void, JSONObject> {
        Context context;
        int mode;

        public MessageCountTask(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        protected JSONObject doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            JSONObject object = null;
            try {
                // The request uses messagesInfoUrl with the version code and mode, authenticated
                // by clientSecret and the user token. Any failure returns null, and onPostExecute
                // then changes nothing.
                String url = AppConfig.messagesInfoUrl + "&vcode=" + AppConfig.versionCode + "&sau=" + mode;
                object = apiClient.request(url, AppConfig.clientSecret, AppConfig.userToken);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                return null;
            }
            return object;
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onPostExecute(JSONObject jsonResponse) {
            // messageTask is cleared before parsing, so a bad reply still lets the next request
            // start.
            messageTask = null;
            if (jsonResponse != null) {
                try {
                    // Both counts are read before either is stored. If either key is missing,
                    // getInt throws and the stored counts stay unchanged.
                    int requests = jsonResponse.getInt("newrequests");
                    int messages = jsonResponse.getInt("newmessages");

                    int requestsBefore = AppConfig.friendRequestCount;
                    int messagesBefore = AppConfig.unreadMessageCount;
                    AppConfig.friendRequestCount = requests;
                    AppConfig.unreadMessageCount = messages;
                    // Syncing lastMessageCount keeps updateMessageBadge from redrawing the count
                    // drawn here.
                    lastMessageCount = messages;

                    if (requests > 0) {
                        hasNewRequests = true;
                        if (userMenuItem != null) {
                            userMenuItem.setIcon(ContextCompat.getDrawable(context,
                                    R.drawable.baseline_account_circle_white_24withnotification));
                        }
                    } else {
                        hasNewRequests = false;
                        // The plain account icon returns only when the request count falls from a
                        // positive value to 0.
                        if (requestsBefore > 0) {
                            if (userMenuItem != null) {
                                userMenuItem.setIcon(ContextCompat.getDrawable(context,
                                        R.drawable.baseline_account_circle_white_24));
                            }
                        }
                    }

                    if (messages > 0) {
                        if (messagesMenuItem != null) {
                            if (messages == 1)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_1);
                            if (messages == 2)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_2);
                            if (messages == 3)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_3);
                            if (messages == 4)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_4);
                            if (messages == 5)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_5);
                            if (messages == 6)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_6);
                            if (messages == 7)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_7);
                            if (messages == 8)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_8);
                            if (messages == 9)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_9);
                            if (messages > 9)
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_9plus);
                        }
                    } else {
                        // The outline inbox icon returns only when the unread count falls from a
                        // positive value to 0.
                        if (messagesBefore > 0) {
                            if (messagesMenuItem != null) {
                                messagesMenuItem.setIcon(R.drawable.round_chat_bubble_outline_white_24);
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.d("messages info", e.toString());
                }

            }
        }

    }

    /**
     * Device id, token and advertisingId are URL-encoded. vcode and the SDK version are numeric and
     * sent as they are. Any failure is swallowed and nothing is sent.
     */
    private void registerDevice(String token) {
        try {
            //init with parameters
            StringBuilder url = new StringBuilder();
            // The query is registerUrl?deviceID=…&registrationID=…&vcode=…&osver=…&diaf=….
            // URLEncoder turns a space into "+", so "a b" is sent as "a+b".
            url.append(MyApplicationVariables.registerUrl + "?deviceID=");
            String deviceId = AppUtils.getUniqueDeviceId(this);
            url.append(URLEncoder.encode(deviceId, "UTF-8"));
            url.append("&registrationID=" + URLEncoder.encode(token, "UTF-8"));
            url.append("&vcode=" + MyApplicationVariables.versionCode);
            url.append("&osver=" + Build.VERSION.SDK_INT);
            url.append("&diaf=" + URLEncoder.encode(AppConfig.advertisingId, "UTF-8"));
            // The full URL and clientSecret go to RegistrationTask as a two-element array.
            new AppUtils.RegistrationTask().execute(new String[]{url.toString(), MyApplicationVariables.clientSecret});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the remote app configuration in the background and stores it in the preferences.
     */
    private class ConfigTask extends AsyncTask<Void, Void, JSONObject> {
        Context context;

        public ConfigTask(Context context) {
            this.context = context;
        }

        protected JSONObject doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            JSONObject object = null;
            try {
                // The config URL carries the version code; the request is signed with clientSecret
                // only and returns null on any failure.
                String url = AppConfig.appConfigUrl + "&vcode=" + AppConfig.versionCode;
                object = apiClient.request(url, AppConfig.clientSecret);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                return null;
            }
            return object;
        }

        @Override
        protected void onPreExecute() {
            // Keeps the flag true while the fetch runs, so a later resume can retry if this one
            // fails.
            configPending = true;
        }

        protected void onPostExecute(JSONObject jsonResponse) {
            // The task field is cleared before parsing, so onDestroy does not cancel a finished
            // task.
            configTask = null;
            if (jsonResponse != null) {
                try {
                    // JSONObject.getString throws when a key is missing. A missing or non-numeric
                    // value stops the parsing at that point: values already written stay, the rest
                    // keep their old values, and configPending stays true so the next online
                    // resume fetches again.
                    String adsInChat = jsonResponse.getString("ads_inchat");
                    String adsInchatFreq = jsonResponse.getString("ads_inchat_freq");
                    if (adsInChat.equals("yes")) {
                        AppConfig.inChatAds = true;
                        AppConfig.inChatAdsFrequency = Integer.parseInt(adsInchatFreq);
                        prefs.edit().putBoolean("inChat_Ads", true).apply();
                        prefs.edit().putInt("inChat_Ads_Freq", AppConfig.inChatAdsFrequency).apply();
                    } else {
                        AppConfig.inChatAds = false;
                        AppConfig.inChatAdsFrequency = Integer.parseInt(adsInchatFreq);
                        prefs.edit().putBoolean("inChat_Ads", false).apply();
                        prefs.edit().putInt("inChat_Ads_Freq", AppConfig.inChatAdsFrequency).apply();
                    }
                    String showOGLinksVal = jsonResponse.getString("show_oglinks");
                    if (showOGLinksVal.equals("yes")) {
                        AppConfig.showOgLinks = true;
                        prefs.edit().putBoolean("show_oglinks", true).apply();
                    } else {
                        AppConfig.showOgLinks = false;
                        prefs.edit().putBoolean("show_oglinks", false).apply();
                    }
                    String showPrivateChat = jsonResponse.getString("allow_private_chat");
                    // The old value is kept so the menu and drawer change only when the server
                    // flips private chat.
                    boolean oldAllowPrivateChat = AppConfig.allowPrivateChat;
                    if (showPrivateChat.equals("yes")) {
                        AppConfig.allowPrivateChat = true;
                        prefs.edit().putBoolean("allow_private_chat", true).apply();
                    } else {
                        AppConfig.allowPrivateChat = false;
                        prefs.edit().putBoolean("allow_private_chat", false).apply();
                    }
                    if (oldAllowPrivateChat != AppConfig.allowPrivateChat) {
                        //update icons and nav drawer
                        if (AppConfig.userStatus.equals("verified") && AppConfig.allowPrivateChat) {
                            if (messagesMenuItem != null) {
                                messagesMenuItem.setVisible(true);
                            }
                            if (notificationsMenuItem != null) {
                                notificationsMenuItem.setVisible(false);
                            }
                            if (navigationView != null) {
                                navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(true);
                            }
                            //get messages to check for new and update badge
                            if (AppUtils.isOnline(context)) {
                                // Skipped when a count request is already running, so two tasks
                                // never write friendRequestCount and unreadMessageCount at the same time.
                                if (messageTask == null) {
                                    messageTask = new MessageCountTask(context, 0);
                                    messageTask.execute();
                                }
                            }
                        } else {
                            if (messagesMenuItem != null) {
                                messagesMenuItem.setVisible(false);
                            }
                            if (notificationsMenuItem != null) {
                                notificationsMenuItem.setVisible(true);
                            }
                            if (navigationView != null) {
                                navigationView.getMenu().findItem(R.id.notificationsdrawer).setVisible(false);
                            }
                        }
                    }

                    if (jsonResponse.getString("allow_lineup_build").equals("yes")) {
                        AppConfig.allowLineupBuild = true;
                        prefs.edit().putBoolean("allow_lineup_build", true).apply();
                    } else {
                        AppConfig.allowLineupBuild = false;
                        prefs.edit().putBoolean("allow_lineup_build", false).apply();
                    }

                    if (jsonResponse.getString("lineup_build_show_circle_add").equals("yes")) {
                        AppConfig.lineupBuildShowCircleAdd = true;
                        prefs.edit().putBoolean("lineup_build_show_circle_add", true).apply();
                    } else {
                        AppConfig.lineupBuildShowCircleAdd = false;
                        prefs.edit().putBoolean("lineup_build_show_circle_add", false).apply();
                    }

                    if (jsonResponse.getString("lineup_build_show_fullnames").equals("yes")) {
                        AppConfig.lineupBuildShowFullNames = true;
                        prefs.edit().putBoolean("lineup_build_show_fullnames", true).apply();
                    } else {
                        AppConfig.lineupBuildShowFullNames = false;
                        prefs.edit().putBoolean("lineup_build_show_fullnames", false).apply();
                    }

                    if (jsonResponse.getString("lineup_build_use_gk_shirt").equals("yes")) {
                        AppConfig.lineupBuildUseGkShirt = true;
                        prefs.edit().putBoolean("lineup_build_use_gk_shirt", true).apply();
                    } else {
                        AppConfig.lineupBuildUseGkShirt = false;
                        prefs.edit().putBoolean("lineup_build_use_gk_shirt", false).apply();
                    }

                    if (jsonResponse.getString("allow_lineup_build_fieldbannerad").equals("yes")) {
                        AppConfig.allowLineupBuildFieldBannerAd = true;
                        prefs.edit().putBoolean("allow_lineup_build_fieldbannerad", true).apply();
                    } else {
                        AppConfig.allowLineupBuildFieldBannerAd = false;
                        prefs.edit().putBoolean("allow_lineup_build_fieldbannerad", false).apply();
                    }

                    if (jsonResponse.getString("allow_lineup_build_fieldbannerad_insave").equals("yes")) {
                        AppConfig.allowLineupBuildFieldBannerAdInSave = true;
                        prefs.edit().putBoolean("allow_lineup_build_fieldbannerad_insave", true).apply();
                    } else {
                        AppConfig.allowLineupBuildFieldBannerAdInSave = false;
                        prefs.edit().putBoolean("allow_lineup_build_fieldbannerad_insave", false).apply();
                    }

                    // The chained assignment stores the server text in AppConfig.sponsoredLabel
                    // and in the local variable used for the preference.
                    String sponsoredLabel = AppConfig.sponsoredLabel = jsonResponse.getString("lineup_build_fieldbannerad_sponsored_text");
                    prefs.edit().putString("lineup_build_fieldbannerad_sponsored_text", sponsoredLabel).apply();

                    if (jsonResponse.getString("show_lineup_build_poweredby").equals("yes")) {
                        AppConfig.showLineupBuildPoweredBy = true;
                        prefs.edit().putBoolean("show_lineup_build_poweredby", true).apply();
                    } else {
                        AppConfig.showLineupBuildPoweredBy = false;
                        prefs.edit().putBoolean("show_lineup_build_poweredby", false).apply();
                    }

                    String lineupAdPos = AppConfig.poweredByPosition = jsonResponse.getString("show_lineup_build_poweredby_pos");
                    prefs.edit().putString("show_lineup_build_poweredby_pos", lineupAdPos).apply();

                    if (jsonResponse.getString("show_lineup_build_website").equals("yes")) {
                        AppConfig.showLineupBuildWebsite = true;
                        prefs.edit().putBoolean("show_lineup_build_website", true).apply();
                    } else {
                        AppConfig.showLineupBuildWebsite = false;
                        prefs.edit().putBoolean("show_lineup_build_website", false).apply();
                    }

                    if (jsonResponse.getString("show_lineup_build_background").equals("yes")) {
                        AppConfig.showLineupBuildBackground = true;
                        prefs.edit().putBoolean("show_lineup_build_background", true).apply();
                    } else {
                        AppConfig.showLineupBuildBackground = false;
                        prefs.edit().putBoolean("show_lineup_build_background", false).apply();
                    }
                    // check_msgs_interval is in minutes. refreshMessageCount multiplies it by 60
                    // for its throttle.
                    int msgCheckInterval = Integer.parseInt(jsonResponse.getString("check_msgs_interval"));
                    AppConfig.msgCheckInterval = msgCheckInterval;
                    prefs.edit().putInt("check_msgs_interval", AppConfig.msgCheckInterval).apply();

                    String newsAttachments = jsonResponse.getString("allow_news_images");
                    // When the news images setting changes, page 0 reloads its links at once. This
                    // assumes page 0 exists as a LatestLinksFragment.
                    boolean oldAllowNewsImages = AppConfig.allowNewsImages;
                    if (newsAttachments.equals("yes")) {
                        AppConfig.allowNewsImages = true;
                        prefs.edit().putBoolean("allow_news_images", true).apply();
                    } else {
                        AppConfig.allowNewsImages = false;
                        prefs.edit().putBoolean("allow_news_images", false).apply();
                    }

                    if (oldAllowNewsImages != AppConfig.allowNewsImages) {
                        LatestLinksFragment currentFragment = (LatestLinksFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);
                        currentFragment.reloadLinks(false, true);
                    }

                    String clearOnEnterValue = jsonResponse.getString("clear_notifications_on_enter");
                    if (clearOnEnterValue.equals("yes")) {
                        AppConfig.clearNotificationsOnEnter = true;
                        prefs.edit().putBoolean("clear_notifications_on_enter", true).apply();
                    } else {
                        AppConfig.clearNotificationsOnEnter = false;
                        prefs.edit().putBoolean("clear_notifications_on_enter", false).apply();
                    }

                    // restart_refresh_wall_interval is in minutes. A value of -1 turns off the
                    // background wall throttle in refreshCurrentFragment.
                    int refreshInterval = Integer.parseInt(jsonResponse.getString("restart_refresh_wall_interval"));
                    AppConfig.wallRefreshInterval = refreshInterval;
                    prefs.edit().putInt("restart_refresh_wall_interval", AppConfig.wallRefreshInterval).apply();
                    if (jsonResponse.getString("use_nativecolor_for_connectivityinfo").equals("yes")) {
                        AppConfig.nativeConnectivityColor = true;
                        prefs.edit().putBoolean("use_nativecolor_for_connectivityinfo", true).apply();
                    } else {
                        AppConfig.nativeConnectivityColor = false;
                        prefs.edit().putBoolean("use_nativecolor_for_connectivityinfo", false).apply();
                    }
                    if (jsonResponse.getString("check_vendor_for_fb_ads").equals("yes")) {
                        AppConfig.checkVendorForFbAds = true;
                        prefs.edit().putBoolean("check_vendor_for_fb_ads", true).apply();
                    } else {
                        AppConfig.checkVendorForFbAds = false;
                        prefs.edit().putBoolean("check_vendor_for_fb_ads", false).apply();
                    }
                    // Reached only when every key above parsed, so a later resume skips the config
                    // fetch.
                    configPending = false;
                } catch (Exception e) {
                    Log.d("appconfig", e.toString());
                }

            }
        }

    }

    /**
     * Asks the consent SDK for the current status. PERSONALIZED is stored as ad_consent 0 and
     * NON_PERSONALIZED as 1. A failure changes nothing, so adConsent keeps the value loaded from
     * ad_consent, and loadAds offers the form while that value is -1.
     */
    private void requestConsentInfo(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // The publisher id list passed to the consent SDK.
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentStatus != ConsentStatus.UNKNOWN) {
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        AppConfig.adConsent = 0;
                        if (prefs != null)
                            prefs.edit().putInt("ad_consent", 0).apply();
                    }
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        AppConfig.adConsent = 1;
                        if (prefs != null)
                            prefs.edit().putInt("ad_consent", 1).apply();
                    }
                } else {
                    // For UNKNOWN status: a request from outside the EEA stores personalized
                    // consent without a form. Inside the EEA, or when the location is unknown, the
                    // form opens unless one is already showing.
                    if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                        AppConfig.adConsent = 0;
                        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                        if (prefs != null)
                            prefs.edit().putInt("ad_consent", 0).apply();
                    } else {
                        if (!consentFormShown) {
                            showConsentForm(context);
                        }
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });

    }

    /**
     * Builds a consent form whose privacy link is the privacy page URL. If that URL is malformed,
     * privacyUrl stays null and is passed to the builder as null. The form appears from
     * onConsentFormLoaded once load() completes.
     */
    public void showConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(MyApplicationVariables.baseUrl + "policies/appsprivacy.aspx?lang=" + AppConfig.language
                    + "&tc=" + AppConfig.clientSecret + "links");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!isDestroyed() && !isFinishing()) {
                                if (!consentForm.isShowing()) {
                                    consentForm.show();
                                }
                            }
                        } else {
                            if (!isFinishing()) {
                                if (!consentForm.isShowing()) {
                                    consentForm.show();
                                }
                            }
                        }
                    }

                    // consentFormShown is set only once the form is actually displayed, not when
                    // it is built.
                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        consentFormShown = true;
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        if (consentStatus != ConsentStatus.UNKNOWN) {
                            // Only a definite choice is saved and followed by loadAds. Closing
                            // with UNKNOWN leaves adConsent as it was.
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                AppConfig.adConsent = 0;
                                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                                if (prefs != null)
                                    prefs.edit().putInt("ad_consent", 0).apply();
                            }
                            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                AppConfig.adConsent = 1;
                                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                if (prefs != null)
                                    prefs.edit().putInt("ad_consent", 1).apply();
                            }
                            loadAds(MyApplicationVariables.adFrequency);
                        }
                        // consentRequested is set only when the form was opened from the drawer.
                        // After the automatic form, the notifications screen (request 4) opens
                        // with tooltipPending set, so the tab hints appear when it returns. Both
                        // flags are cleared after either form.
                        if (!consentRequested) {
                            tooltipPending = true;
                            Intent in = new Intent(context, SaveNots.class);
                            startActivityForResult(in, 4);
                        }
                        consentFormShown = false;
                        consentRequested = false;
                    }

                    // A form error falls back to non-personalized consent and loads ads. The
                    // notifications screen opens with tooltipPending only when app data was not
                    // cleared and welcome terms were accepted, and consentFormShown is reset only
                    // in that case.
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error: fall back to non-personalized ads.
                        Log.d("sdkconsent", errorDescription);
                        AppConfig.adConsent = 1;
                        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        if (prefs != null)
                            prefs.edit().putInt("ad_consent", 1).apply();
                        loadAds(MyApplicationVariables.adFrequency);
                        if (!AppConfig.appDataCleared && !AppConfig.welcomeTermsAccepted.equals("")) {
                            tooltipPending = true;
                            Intent in = new Intent(context, SaveNots.class);
                            startActivityForResult(in, 4);
                            consentFormShown = false;
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Loading is asynchronous; the form is shown from onConsentFormLoaded.
        consentForm.load();
    }

    /**
     * Fetches the current nickname for the account. A reply containing "{deleted}" marks the
     * account deleted; any other non-empty reply is stored as the nickname.
     */
    public class NicknameTask extends AsyncTask<String, Void, String> {

        private Context context;

        public NicknameTask(Context context) {
            this.context = context;
        }

        /**
         * Returns "" when offline. The nickname is URL-encoded, or appended as is if encoding
         * fails, and the reply text comes from AdImpressionTracker.send.
         */
        protected String doInBackground(String... sUrl) {
            String output = "";
            if (AppUtils.isOnline(context)) {
                String requestUrl;
                try {
                    requestUrl = AppConfig.wallNicknameUrl + "&vcode=" + AppConfig.versionCode + "&nname=" + URLEncoder.encode(AppConfig.nickname, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    requestUrl = AppConfig.wallNicknameUrl + "&vcode=" + AppConfig.versionCode + "&nname=" + AppConfig.nickname;
                }
                output = AdImpressionTracker.send(requestUrl, AppConfig.clientSecret);
            }
            return output;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String response) {
            // An empty reply changes nothing.
            if (!response.equals("")) {
                try {
                    SharedPreferences members = context.getSharedPreferences("app_members", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = members.edit();
                    if (response.contains("{deleted}")) {
                        // The split pattern is a character class because a bare "|" means
                        // alternation in a regex. A deletion reply looks like "{deleted}|12345"
                        // and acts only when the part after the bar equals userUid
                        // ("12345"). Any reply without "{deleted}" is taken as the nickname
                        // itself.
                        String[] parts = response.split("[|]");
                        // A reply of just "{deleted}" without a bar has no parts[1], so that
                        // access throws and the exception is swallowed.
                        if (parts[0].equals("{deleted}")) {
                            if (parts[1].equals(AppConfig.userUid)) {
                                editor.putString("app_ustatus", "deleted");
                                editor.putInt("app_uactivated", 0);
                                editor.putBoolean("app_uloggedin", false);
                                editor.putString("app_nickname", "");
                                editor.apply();
                                AppConfig.nickname = "";
                                // resetToGuest runs while isLoggedIn is still true and after
                                // nickname was cleared, so the header becomes "User (Guest)". The
                                // status flags are changed after it.
                                if (AppConfig.isLoggedIn) {
                                    resetToGuest();
                                }
                                AppConfig.isLoggedIn = false;
                                AppConfig.userStatus = "deleted";
                            }
                        }
                    } else {
                        // loadAppConstants also fills AppConfig.nickname from app_nickname. An
                        // empty nickname is treated everywhere as "no nickname set".
                        AppConfig.nickname = response;
                        editor.putString("app_nickname", response);
                        editor.apply();
                        //reload wall nickname and reset posts
                        ((WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1)).refreshNickname();
                        // Clearing nicknameRequestPending and requestedNickname stops nicknameRequestReceiver from
                        // starting another profile load for the same nickname.
                        AppConfig.nicknameRequestPending = 0;
                        AppConfig.requestedNickname = "";

                        TextView userText = navigationView.getHeaderView(0).findViewById(R.id.textViewUser);
                        // The header shows the new nickname followed by Verified or Guest,
                        // according to the current login state.
                        userText.setText(response + (AppConfig.isLoggedIn ? " (Verified)" : " (Guest)"));
                    }
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Supplies the eight fixed pages. FragmentPagerAdapter creates each fragment once per position
     * and then finds it again by its "android:switcher" tag, so this order must match every tag
     * lookup, onGoToTab and the tab icon array.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            // getItem runs only when no fragment exists yet for the position; otherwise the
            // existing one is reused.
            switch (i) {

                case 0:
                    return new LatestLinksFragment();

                case 1:
                    return new WallFragment();

                case 2:
                    return new PollsFragment();

                case 3:
                    return new FixturesFragment();

                case 4:
                    return new LineupFragment();

                case 5:
                    return new TeamFragment();

                case 6:
                    return new StatsFragment();

                case 7:
                    return new StandingsFragment();

                default:
                    // Positions outside 0 to 7 give null, which getCount prevents.
                    return null;
            }

        }

        @Override
        public int getItemPosition(Object object) {
            // The default PagerAdapter result is POSITION_UNCHANGED. notifyDataSetChanged
            // therefore refreshes the titles but keeps the existing fragments.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only "en" picks the English titles; every other language value uses the "gr" titles.
            // Positions outside 0 to 7 return null.
            if (MyApplicationVariables.appLanguage.equals("en")) {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.tablatest_en);
                    case 1:
                        return getResources().getString(R.string.tabwall_en);
                    case 2:
                        return getResources().getString(R.string.tabpolls_en);
                    case 3:
                        return getResources().getString(R.string.tabfixtures_en);
                    case 4:
                        return getResources().getString(R.string.tablineup_en);
                    case 5:
                        return getResources().getString(R.string.tabteam_en);
                    case 6:
                        return getResources().getString(R.string.tabstats_en);
                    case 7:
                        return getResources().getString(R.string.tabstandings_en);
                }
            } else {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.tablatest_gr);
                    case 1:
                        return getResources().getString(R.string.tabwall_gr);
                    case 2:
                        return getResources().getString(R.string.tabpolls_gr);
                    case 3:
                        return getResources().getString(R.string.tabfixtures_gr);
                    case 4:
                        return getResources().getString(R.string.tablineup_gr);
                    case 5:
                        return getResources().getString(R.string.tabteam_gr);
                    case 6:
                        return getResources().getString(R.string.tabstats_gr);
                    case 7:
                        return getResources().getString(R.string.tabstandings_gr);
                }

            }

            return null;
        }

        @Override
        public int getCount() {
            // Must equal the number of getItem cases and tab icons. The offscreen limit of 8 keeps
            // all of them alive.
            return 8;
        }
    }
}
