/*
 * Drives the app's main activity under Robolectric through the user-facing flows around the
 * content tabs, and checks each flow's effect on preferences, on the static AppConfig fields and
 * on what is drawn or started. Each test starts the main activity, triggers drawer items, toolbar
 * items, dialog buttons or simulated pushes, and then builds any screen the main activity asked to
 * open from the recorded intent. It feeds that screen's outcome back with receiveResult. The
 * private helpers walk every window's view tree to find texts, web pages and views, and freshState
 * resets the shared static configuration so no test sees another's leftovers.
 */
package www.osfplinks.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zalvirex.api.AppConfig;
import zalvirex.api.CrashReporter;
import zalvirex.api.DarkModeActivity;
import zalvirex.api.ErrorActivity;
import zalvirex.api.GoAheadAdBPlacement;
import zalvirex.api.NextGameBox;
import zalvirex.api.SaveNots;
import zalvirex.api.SlidingTabLayout;
import zalvirex.api.SourceSuggestion;
import zalvirex.api.User_Whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's own screens: first run, notifications, drawer screens, theme, next game, banner, crash report, tab counters. */
public class MainScreenTest extends AppTestBase {

    @Before
    public void freshState() {
        // AppConfig holds static fields that outlive each test in the same JVM, so every value the
        // flows read or change is put back here; -1 is also the default the tests use when reading
        // the "ad_consent" preference, meaning no consent stored yet.
        AppConfig.adConsent = -1;
        AppConfig.appDataCleared = false;
        AppConfig.darkMode = false;
        AppConfig.nightModeType = 0;
        AppConfig.skipDarkScheduleCheck = false;
        AppConfig.skipRefreshOnReturn = false;
        AppConfig.welcomeTermsAccepted = "";
        AppConfig.pushTermsAccepted = "";
        // One chained assignment sets all five tab counters to the string "0".
        AppConfig.newLinksCount = AppConfig.newPollsCount = AppConfig.newForumCount = AppConfig.newWallCount = AppConfig.newLineupCount = "0";
        AppConfig.unreadMessageCount = 0;
        AppConfig.friendRequestCount = 0;
        // English is forced so that assertions on English texts hold; the settings test removes
        // this key to see the fresh-install language.
        prefs().edit().putString("applang", "en").commit();
    }

    /** Every text shown in the app's windows (the activity and its popups). */
    private static List<String> windowTexts() {
        // Looping over WindowManagerGlobal's roots takes in dialogs and popup windows as well as
        // the activity, so hints and alerts count as on screen.
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree and a dismissed hint no longer counts.
        if (!view.isShown()) return;
        // Buttons are TextViews too, so their labels are collected along with plain texts.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Calls the activity's navigation listener with the menu item itself instead of opening the
     * drawer and tapping, then idles so any work the handler posted has run before the test checks
     * anything.
     */
    private static void drawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    private static ShadowActivity.IntentForResult nextForResult(MainActivity main, Class<?> screen, int requestCode) {
        // getNextStartedActivityForResult removes the entry it returns, so successive calls see
        // successive starts; the asserts pin both the target class and the request code, for
        // example 5000 for Welcome, 4 for SaveNots, 144 for DarkModeActivity and 5 for Settings.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("nothing started for " + screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private static androidx.appcompat.app.AlertDialog latestAppCompatDialog() {
        // The cast fails with ClassCastException if the latest dialog is a framework AlertDialog;
        // those are fetched through ShadowAlertDialog instead.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void later(long millis) {
        // Moves the paused main looper's clock forward, so tasks posted with a delay up to millis
        // run; later(600) runs anything posted within the next 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void push(String kind, String... data) {
        // The bundle is shaped like a topic message: "from" names the topic and collapse_key
        // carries the kind, such as "polls_update".
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/club");
        bundle.putString("collapse_key", kind);
        // data holds key/value pairs, so push("polls_update", "count", "3", "payload", "A new
        // poll") stores count=3 at i=0 and payload at i=2; an odd count of arguments throws
        // ArrayIndexOutOfBoundsException at data[i + 1].
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // setupService creates the listener service, and onMessageReceived is called on it
        // directly, as the messaging library would do on delivery.
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    @Test
    public void shareRateConsentReloadAndLanguageFromTheDrawerAndToolbar() {
        MainActivity main = startMain();
        drawer(main, R.id.nav_shareus);
        // Share goes through a chooser, so only the action of the started intent is checked.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        drawer(main, R.id.nav_rateus);
        assertEquals("market://details?id=www.osfplinks.com", shadowOf(main).getNextStartedActivity().getDataString());

        drawer(main, R.id.nav_consent);
        // The positive button of the consent dialog stores 0, and because the dialog was opened
        // from the drawer, no notifications screen follows it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, prefs().getInt("ad_consent", -1));
        assertEquals(null, shadowOf(main).getNextStartedActivity()); // asked from the drawer: no notifications screen

        // The request count is taken before the reload, so loads that happened at startup cannot
        // satisfy the wait that follows.
        int asked = backend.received("mobile_json_latest.aspx").size();
        shadowOf(main).clickMenuItem(R.id.reloadall);
        waitFor("page 0 reloaded", () -> backend.received("mobile_json_latest.aspx").size() > asked);

        later(2100);
        android.widget.Spinner language = (android.widget.Spinner) ((NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_language).getActionView();
        // The spinner's listener is invoked directly with position 1, which the asserts show
        // selects "gr"; a Greek tab label then appears among the window texts, so the visible
        // screen was rebuilt in the new language.
        language.getOnItemSelectedListener().onItemSelected(language, null, 1, 1);
        idle();
        assertEquals("gr", prefs().getString("applang", ""));
        assertTrue(windowTexts().contains(main.getString(R.string.tabwall_gr)));
    }

    @Test
    public void firstRunShowsWelcomeThenConsentThenNotificationsThenHints() {
        // MainActivity is built here instead of through startMain; with freshState's empty
        // welcomeTermsAccepted, it asks for Welcome with request code 5000.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();

        ShadowActivity.IntentForResult welcome = nextForResult(main, Welcome.class, 5000);
        // Robolectric only records the start, so the Welcome activity is built from the recorded
        // intent to be driven by hand.
        Welcome welcomeScreen = Robolectric.buildActivity(Welcome.class, welcome.intent).setup().get();
        welcomeScreen.findViewById(R.id.welcomeaccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(welcomeScreen).getResultCode());
        assertTrue(welcomeScreen.isFinishing());
        // Accepting writes false for the what's-new key and stores a non-empty welcome-terms
        // value.
        assertFalse(prefs().getBoolean("whats_new_920", true));
        assertNotEquals("", prefs().getString("welcometermsaccepted", ""));
        // The result is handed back by hand, since nothing carries it from the built Welcome
        // activity to the main activity.
        shadowOf(main).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        idle();

        // no ad consent stored: the consent form is on screen; the user picks non-personalised ads
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The negative button means non-personalised ads, stored as 1 both in AppConfig and in the
        // "ad_consent" preference.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, AppConfig.adConsent);
        assertEquals(1, prefs().getInt("ad_consent", -1));

        ShadowActivity.IntentForResult nots = nextForResult(main, SaveNots.class, 4);
        // A cancelled notifications screen still leads on to the hints, which appear once the
        // clock is moved forward 600 ms.
        shadowOf(main).receiveResult(nots.intent, Activity.RESULT_CANCELED, null);
        later(600);
        // the hints over InfoTags, Notifications and User, one after the other
        assertTrue(windowTexts().toString(), windowTexts().contains("InfoTags"));
        // Only one hint is up at a time: the second text is not shown until the first is tapped.
        assertFalse(windowTexts().contains("Notifications"));
        // The hint may sit in its own window, so each root is searched, and the text is tapped in
        // the window that holds it.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (windowTextsOf(root).contains("InfoTags")) findText(root, "InfoTags").performClick();
        idle();
        assertFalse(windowTexts().contains("InfoTags"));
        assertTrue(windowTexts().toString(), windowTexts().contains("Notifications"));
    }

    private static List<String> windowTextsOf(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly; unlike collectTexts it
     * also looks inside hidden views, and it gives null when nothing matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void backingOutOfWelcomeClosesTheApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        ShadowActivity.IntentForResult welcome = nextForResult(main, Welcome.class, 5000);
        Welcome welcomeScreen = Robolectric.buildActivity(Welcome.class, welcome.intent).setup().get();
        // Back on Welcome sets RESULT_CANCELED; once the main activity receives that result it
        // finishes, and the what's-new key is never written, so reading it gives its default true.
        welcomeScreen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcomeScreen).getResultCode());
        shadowOf(main).receiveResult(welcome.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertTrue(prefs().getBoolean("whats_new_920", true));
    }

    @Test
    public void notificationSettingsAreSavedAndSentWithTheDeviceId() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.notifications);
        ShadowActivity.IntentForResult started = nextForResult(main, SaveNots.class, 4);
        SaveNots screen = Robolectric.buildActivity(SaveNots.class, started.intent).setup().get();
        // The sound switch starts on, so turning it off here is a real change that the saved
        // preference must show.
        assertTrue(((Switch) screen.findViewById(R.id.switchpushnotssound)).isChecked());
        ((Switch) screen.findViewById(R.id.switchpushnotssound)).setChecked(false);
        ((Switch) screen.findViewById(R.id.switchpushnotspoll)).setChecked(false);
        screen.findViewById(R.id.notssave).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(prefs().getBoolean("pushnotssound", true));
        assertFalse(prefs().getBoolean("pushnotspoll", true));
        // The master "pushnots" preference is written as true by the save, even though only
        // sub-switches were changed.
        assertTrue(prefs().getBoolean("pushnots", false));

        waitFor("the settings at the server", () -> !backend.received("mobile_store_android_device_nots.aspx").isEmpty());
        List<Map<String, String>> sent = backend.received("mobile_store_android_device_nots.aspx");
        // The newest request is checked, because earlier ones may have been sent at startup; the
        // server gets the switches as "0"/"1" strings along with the stored unique_id, and the "?"
        // default only guards against a missing id.
        Map<String, String> last = sent.get(sent.size() - 1);
        assertEquals(prefs().getString("unique_id", "?"), last.get("deviceID"));
        assertEquals("0", last.get("pushnotssound"));
        assertEquals("0", last.get("pushnotspoll"));
        assertEquals("1", last.get("pushnotsprivatemsg"));

        // the push code follows the switch: no polls notification now
        push("polls_update", "count", "2", "payload", "New poll");
        android.app.NotificationManager nm = (android.app.NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // the drawer entry opens the same screen
        drawer(main, R.id.notificationsdrawer);
        // The drawer entry starts SaveNots with the same request code 4 as the toolbar item.
        nextForResult(main, SaveNots.class, 4);
    }

    @Test
    public void darkModeOnThenByScheduleFromTheDrawer() {
        MainActivity main = startMain();
        drawer(main, R.id.nav_night_mode);
        ShadowActivity.IntentForResult started = nextForResult(main, DarkModeActivity.class, 144);
        DarkModeActivity screen = Robolectric.buildActivity(DarkModeActivity.class, started.intent).setup().get();
        ((RadioGroup) screen.findViewById(R.id.darkmodegroup)).check(R.id.darkmodeon);
        screen.findViewById(R.id.darkmodesave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, prefs().getInt("night_mode_type", 0));
        assertEquals(1, AppConfig.nightModeType);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(AppConfig.darkMode);
        assertTrue(prefs().getBoolean("night_mode", false));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // After the result, the toolbar takes AppConfig.colorBackground and the tabs take
        // AppConfig.colorCard, and the drawer title reads "Dark Mode: On".
        assertEquals(AppConfig.colorBackground, ((ColorDrawable) toolbar.getBackground()).getColor());
        SlidingTabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals(AppConfig.colorCard, ((ColorDrawable) tabs.getBackground()).getColor());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Dark Mode: On", nav.getMenu().findItem(R.id.nav_night_mode).getTitle().toString());

        // a schedule that has not begun yet: dark mode goes off, with the schedule's toast
        Calendar c = Calendar.getInstance();
        // The window starts two hours ahead and ends three hours ahead; at 10:15 that gives 12:15
        // to 13:15, so the current time is outside it.
        c.add(Calendar.HOUR_OF_DAY, 2);
        String inTwoHours = new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime());
        c.add(Calendar.HOUR_OF_DAY, 1);
        String inThreeHours = new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime());
        prefs().edit().putString("night_mode_schedule_start_time", inTwoHours)
                .putString("night_mode_schedule_end_time", inThreeHours).commit();
        drawer(main, R.id.nav_night_mode);
        started = nextForResult(main, DarkModeActivity.class, 144);
        screen = Robolectric.buildActivity(DarkModeActivity.class, started.intent).setup().get();
        ((RadioGroup) screen.findViewById(R.id.darkmodegroup)).check(R.id.darkmodeschedule);
        // The time fields are shown only while the schedule option is checked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.darkmodetimes).getVisibility());
        screen.findViewById(R.id.darkmodesave).performClick();
        assertEquals(2, AppConfig.nightModeType);
        assertEquals(inTwoHours, AppConfig.quietStart);
        assertEquals(inThreeHours, AppConfig.quietEnd);
        // Returning from a schedule whose window excludes the current time turns dark mode off and
        // shows the disabling toast.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(AppConfig.darkMode);
        assertEquals("Disabling Dark Mode according to your Dark Mode schedule settings", ShadowToast.getTextOfLatestToast());
        assertEquals("Dark Mode: Off", nav.getMenu().findItem(R.id.nav_night_mode).getTitle().toString());

        // the hours come round while the app is away: on return it turns dark
        c = Calendar.getInstance();
        // Moving only the start to one hour ago places the current time inside the window; at
        // 10:15 it becomes 09:15 to 13:15, using the end time set above.
        c.add(Calendar.HOUR_OF_DAY, -1);
        AppConfig.quietStart = new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime());
        // Pausing and resuming makes the schedule be checked again, which turns dark mode on with
        // the enabling toast and recolours the toolbar.
        controller.pause().resume();
        idle();
        assertTrue(AppConfig.darkMode);
        assertEquals("Enabling Dark Mode according to your Dark Mode schedule settings", ShadowToast.getTextOfLatestToast());
        assertEquals(AppConfig.colorBackground, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void settingsChangeTheLanguageAndClearAppDataRebuildsTheScreen() throws Exception {
        prefs().edit().remove("applang").commit(); // a fresh install starts in Greek
        MainActivity main = startMain();
        drawer(main, R.id.nav_settings);
        ShadowActivity.IntentForResult started = nextForResult(main, Settings.class, 5);
        Settings screen = Robolectric.buildActivity(Settings.class, started.intent).setup().get();
        // Each listed key must exist on the settings screen; the key is the failure message, so a
        // missing preference is named.
        for (String key : new String[]{"applang", "showimagesinlinks", "linkslistdisplaytypeview", "openlinksin",
                "blacktextlinks", "dimreadlinks", "hidenextmatchonempty", "allownetworkavailability", "allowautorefresh",
                "singlelinkbrowser", "applinksdisplay", "newrepliesontop", "boldnickname", "showusernames"})
            assertNotNull(key, screen.findPreference(key));
        assertEquals("gr", ((ListPreference) screen.findPreference("applang")).getValue());
        ((ListPreference) screen.findPreference("applang")).setValue("en");
        // The screen finishes with RESULT_CANCELED, yet the tab titles and the wall label change
        // to English, so the main activity reacts to the stored language on any return.
        screen.finish();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(main.getString(R.string.tablatest_en), pager.getAdapter().getPageTitle(0).toString());
        assertTrue(windowTexts().contains(main.getString(R.string.tabwall_en)));

        // clear app data: preferences, the account on the device and the saved content go
        context().getSharedPreferences("app_members", Context.MODE_PRIVATE).edit().putBoolean("app_uloggedin", true).commit();
        File saved = new File(context().getFilesDir(), "app_latest.json");
        FileOutputStream out = new FileOutputStream(saved);
        out.write("{}".getBytes());
        out.close();
        drawer(main, R.id.nav_settings);
        started = nextForResult(main, Settings.class, 5);
        screen = Robolectric.buildActivity(Settings.class, started.intent).setup().get();
        // The click listener is called directly on the "clearappdata" preference, and its
        // confirmation dialog is an AppCompat one.
        screen.findPreference("clearappdata").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("clearappdata"));
        latestAppCompatDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(AppConfig.appDataCleared);
        assertFalse(prefs().contains("applang"));
        assertFalse(prefs().contains("whats_new_920"));
        assertFalse(context().getSharedPreferences("app_members", Context.MODE_PRIVATE).contains("app_uloggedin"));
        assertFalse(saved.exists());

        // After the data is cleared, the main activity is built again and the first-run Welcome
        // request with code 5000 comes back.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        // the screen is built again from scratch, so the first-run welcome comes back
        nextForResult(main, Welcome.class, 5000);
    }

    @Test
    public void contactSuggestAboutWhatsNewAndTermsFromTheDrawer() {
        MainActivity main = startMain();
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Without this entry the package manager resolves no app for the mailto intent; with it,
        // the contact entry starts the mail intent carrying the support address.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        drawer(main, R.id.nav_contacts);
        assertEquals("support@company.example", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());

        drawer(main, R.id.nav_suggest);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SourceSuggestion.class.getName(), started.getComponent().getClassName());
        SourceSuggestion form = Robolectric.buildActivity(SourceSuggestion.class, started).setup().get();
        ((EditText) form.findViewById(R.id.suggestsourcename)).setText("Club Daily");
        ((EditText) form.findViewById(R.id.suggestsourceurl)).setText("clubdaily.example");
        // The send button starts a SENDTO intent whose text carries both entered fields, and then
        // closes the form.
        form.findViewById(R.id.suggestsend).performClick();
        Intent sent = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("support@company.example", sent.getData().getSchemeSpecificPart());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Club Daily"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("clubdaily.example"));
        assertTrue(form.isFinishing());

        drawer(main, R.id.nav_about);
        // The About dialog's neutral button opens the what's-new screen, whose close button
        // finishes it.
        latestAppCompatDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(User_Whatsnew.class.getName(), started.getComponent().getClassName());
        User_Whatsnew whatsNew = Robolectric.buildActivity(User_Whatsnew.class, started).setup().get();
        assertTrue(((TextView) whatsNew.findViewById(R.id.whatsnewtitle)).getText().toString().contains("9.2.0"));
        whatsNew.findViewById(R.id.whatsnewclose).performClick();
        assertTrue(whatsNew.isFinishing());

        drawer(main, R.id.nav_terms);
        ListView options = latestAppCompatDialog().getListView();
        // The first entry of the terms list opens a dialog with a WebView.
        shadowOf(options).performItemClick(0);
        // The wait requires the latest dialog to hold a WebView and no nav_view, so the terms
        // dialog is found and not an earlier one.
        waitFor("the terms page", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.nav_view) == null
                && webPage(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        // The page is loaded with loadDataWithBaseURL, so its HTML is read from the shadow instead
        // of from a URL.
        String page = shadowOf(webPage(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Terms of Use"));
    }

    /**
     * Depth-first search for the first WebView below view, or null.
     */
    private static WebView webPage(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webPage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void nextGameBoxShowsTheGameOpensItsDetailsAndTheMatchesTab() {
        MainActivity main = startMain();
        NextGameBox box = main.findViewById(R.id.nextgameboxview);
        // The box stays hidden until the next-game reply has arrived and filled it.
        waitFor("the next game", () -> box.getVisibility() == View.VISIBLE);
        TextView game = box.findViewById(R.id.nextgamebox_game);
        assertEquals("Olympians - Rovers", game.getText().toString());
        assertEquals("League", ((TextView) box.findViewById(R.id.nextgamebox_type)).getText().toString());
        assertEquals("Nova Sports", ((TextView) box.findViewById(R.id.nextgamebox_channel)).getText().toString());

        box.performClick();
        // A tap on the box starts NextGameInfo with the game's type, channel, tv, name and
        // kick-off time as extras; tv is empty here.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("www.osfplinks.com.NextGameInfo", details.getComponent().getClassName());
        assertEquals("League", details.getStringExtra("gtype"));
        assertEquals("Nova Sports", details.getStringExtra("channel"));
        assertEquals("", details.getStringExtra("tv"));
        assertTrue(details.getStringExtra("game").contains("Olympians"));
        Calendar kickOff = Calendar.getInstance();
        kickOff.setTimeInMillis(details.getLongExtra("time", 0));
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 3);
        // The time extra is epoch milliseconds; it must fall three days from today at 19:30 local
        // time.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), kickOff.get(Calendar.DAY_OF_YEAR));
        assertEquals(19, kickOff.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, kickOff.get(Calendar.MINUTE));
        NextGameInfo info = Robolectric.buildActivity(NextGameInfo.class, details).setup().get();
        assertEquals("Olympians - Rovers", ((TextView) info.findViewById(R.id.ngame)).getText().toString());
        // tocal is given null in place of the clicked view and starts an ACTION_EDIT calendar
        // intent whose begin time equals the time extra.
        info.tocal(null); // its "add to calendar" button
        Intent event = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals(details.getLongExtra("time", 0), event.getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // The box's matches button moves the pager to page 3.
        box.findViewById(R.id.nextgamebox_matches).performClick();
        idle();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void nextGameBoxWithoutAGameSaysSoOrHides() throws Exception {
        MainActivity main = startMain();
        NextGameBox box = main.findViewById(R.id.nextgameboxview);
        waitFor("the next game", () -> box.getVisibility() == View.VISIBLE);
        // the server cannot be reached: the saved reply is shown, and it has no game
        FileOutputStream out = context().openFileOutput(AppConfig.nextGameFile, Context.MODE_PRIVATE);
        out.write(("{\"nextgame\":[{\"hasgame\":\"0\",\"thegame\":\"\",\"thegamedate\":\"\",\"year\":\"\",\"month\":\"\","
                + "\"day\":\"\",\"hour\":\"\",\"mins\":\"\",\"gtype\":\"\",\"tv\":\"\",\"channel\":\"\"}]}").getBytes());
        out.close();
        String url = AppConfig.nextGameUrl;
        AppConfig.nextGameUrl = backend.baseUrl() + "no_such_page.aspx?key=x";
        try {
            // update(false) keeps the box visible with the "Not Available" title and the game row
            // gone; a tap then starts nothing.
            box.update(false);
            waitFor("the empty box", () -> ((TextView) box.findViewById(R.id.nextgamebox_title)).getText().toString()
                    .equals("Next Match: Not Available"));
            assertEquals(View.VISIBLE, box.getVisibility());
            assertEquals(View.GONE, box.findViewById(R.id.nextgamebox_game).getVisibility());
            box.performClick();
            assertEquals(null, shadowOf(main).getNextStartedActivity());

            // update(true) hides the whole box when there is no game.
            box.update(true);
            waitFor("the box to hide", () -> box.getVisibility() == View.GONE);
        } finally {
            // nextGameUrl is static, so it is put back even when an assertion fails, or later
            // tests would fetch the missing page.
            AppConfig.nextGameUrl = url;
        }
    }

    /** Keeps the request a banner is asked to load (AdView.loadAd hands it to BaseAdView; no ad network is reachable here). */
    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class ShadowBanner extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * Static, so the test reads it after the activity's banner has loaded; it keeps the last
         * request until another load replaces it.
         */
        static AdRequest lastRequest;

        @Implementation
        protected void loadAd(AdRequest request) {
            lastRequest = request;
        }
    }

    @Test
    @Config(shadows = ShadowBanner.class, instrumentedPackages = "com.google.android.gms.ads")
    public void bannerOfTheAdUnitIsPlacedNonPersonalisedAndFollowsTheActivity() {
        MainActivity main = startMain();
        GoAheadAdBPlacement placement = main.findViewById(R.id.adplacementboxview);
        // The placement holds exactly one AdView with the banner ad unit id from resources and the
        // standard BANNER size.
        assertEquals(1, placement.getChildCount());
        AdView banner = (AdView) placement.getChildAt(0);
        assertEquals(main.getString(R.string.banner_ad_unit_id), banner.getAdUnitId());
        assertEquals(com.google.android.gms.ads.AdSize.BANNER, banner.getAdSize());
        // startMain stores ad consent 1 (non-personalised)
        assertEquals("1", ShadowBanner.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        // After pause and resume the placement still has one child, so resuming does not add a
        // second banner.
        controller.pause().resume();
        idle();
        assertEquals(1, placement.getChildCount());
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashReport() {
        MainActivity main = startMain();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Starting the main activity installs CrashReporter as the default uncaught exception
        // handler.
        assertTrue(handler instanceof CrashReporter);
        SecurityManager previous = System.getSecurityManager();
        // CrashReporter ends the process with System.exit; here that ends in an exception instead
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // The handler is called directly with a made-up exception; fail runs only if the
            // handler returns without ending the process.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom on the wall"));
            fail("the process should have ended");
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored even when the handler does not exit, so later tests
            // run without the exit trap.
            System.setSecurityManager(previous);
        }
        // Before exiting, the handler started ErrorActivity; its report text holds the exception
        // class and message and a device information section.
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), report.getComponent().getClassName());
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, report).setup().get();
        String text = ((TextView) screen.findViewById(R.id.errorreport)).getText().toString();
        assertTrue(text, text.contains("IllegalStateException: boom on the wall"));
        assertTrue(text, text.contains("DEVICE INFORMATION"));
        assertTrue(((TextView) screen.findViewById(R.id.errortitle)).getText().toString().contains(main.getString(R.string.app_name)));
        screen.findViewById(R.id.errorclose).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushesUpdateTabCountersMessageBadgeAndAccountIcon() {
        MainActivity main = startMain();
        SlidingTabLayout tabs = main.findViewById(R.id.sliding_tabs);
        // Each push kind sets the count on its own tab badge; the links badge stays empty because
        // no links push arrives.
        push("polls_update", "count", "3", "payload", "A new poll");
        assertEquals("3", tabs.pollsBadge.getText().toString());
        assertEquals(View.VISIBLE, tabs.pollsBadge.getVisibility());
        push("wall_update", "count", "2", "payload", "Two new posts");
        assertEquals("2", tabs.wallBadge.getText().toString());
        push("lineup_update", "count", "5", "payload", "Rate the players");
        assertEquals("5", tabs.lineupBadge.getText().toString());
        assertEquals("", tabs.linksBadge.getText().toString());

        // the polls page is opened and loads: its count has been seen
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor("the polls badge to clear", () -> tabs.pollsBadge.getText().toString().equals(""));
        assertEquals("0", AppConfig.newPollsCount);
        assertEquals("2", tabs.wallBadge.getText().toString());

        // a verified user with a nickname: a message and a friend request reach the toolbar
        AppConfig.isLoggedIn = true;
        AppConfig.userStatus = "verified";
        AppConfig.nickname = "Ann";
        AppConfig.allowPrivateChat = true;
        // A "message" push changes the toolbar's inbox icon to round_chat_bubble_1, and a
        // "newfriendrequest" push changes the account icon to its with-notification form.
        push("wall_update", "fcmtype", "message", "sender", "77", "body", "Hi", "msg", "Hi", "msgtype", "1",
                "msgdate", "now", "msgid", "1", "msgthread", "1");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.drawable.round_chat_bubble_1, shadowOf(menu.findItem(R.id.msginbox).getIcon()).getCreatedFromResId());
        push("wall_update", "fcmtype", "newfriendrequest", "payload", "Dora wants to be your friend");
        assertEquals(R.drawable.baseline_account_circle_white_24withnotification,
                shadowOf(menu.findItem(R.id.menuuser).getIcon()).getCreatedFromResId());
    }
}
