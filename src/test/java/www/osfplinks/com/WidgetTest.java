/*
 * Tests the new-link notification, the next-game widget and its configure screen under
 * Robolectric. The link tests feed FCMListenerService a links_update push and check the
 * notification posted under id 1, then hand its tap intent back to MainActivity. The widget tests
 * create a widget through ShadowAppWidgetManager, call NextGameWidget's provider callbacks
 * directly and read the rendered views. They also inspect the repeating alarm that drives
 * NextGameWidget.UpdateService. The configure test stores a theme for one widget through
 * NextGameWidgetConfigure and waits for the widget to draw in it.
 */
package www.osfplinks.com;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import zalvirex.api.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new-link notification, the next-game home-screen widget with its countdown, and its configure screen. */
public class WidgetTest extends AppTestBase {

    /**
     * Resets the static state a link push reads: terms acceptance, source switches, and whether
     * link 1001 counts as read. It also sets English as the app language, so the texts match the
     * English literals below.
     */
    @Before
    public void freshState() {
        AppConfig.pushTermsAccepted = "";
        AppConfig.sourceStates.clear();
        // 1001 is the link the first test opens. Removing it lets the final wait see it become
        // read.
        AppConfig.readLinks.remove("1001");
        MyApplicationVariables.appLanguage = "en";
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void linkNotificationWithItsPictureOpensTheLinkOnTheLinksTab() {
        MainActivity main = startMain();
        prefs().edit().putString("applang", "en").commit();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        Bundle push = new Bundle();
        push.putString("collapse_key", "links_update");
        push.putString("count", "1");
        push.putString("lid", "1001");
        push.putString("fid", "1");
        push.putString("payload", "Coach names squad for the derby");
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage(push));

        // the link is kept for the tap; the notification waits for the picture
        assertEquals("1001", prefs().getString("linkid", ""));
        assertEquals("Coach names squad for the derby", prefs().getString("linktitle", ""));
        // The notification is polled for because it only appears once the picture is ready.
        waitFor("the link notification", () -> shadowOf(notificationManager()).getNotification(1) != null);
        Notification n = shadowOf(notificationManager()).getNotification(1);
        assertEquals(AppConfig.appKey + "_links_links", n.getChannelId());
        assertEquals(main.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coach names squad for the derby", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("the picture from AppConfig.notImageUrl", n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(ContextCompat.getColor(context(), R.color.noticonback), n.color);
        assertEquals(R.drawable.icon50n, n.getSmallIcon().getResId());
        assertEquals("Open app", n.actions[0].title.toString());
        // The action's intent carries fromopenapp=yes, which sets it apart from the plain tap
        // intent.
        assertEquals("yes", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("fromopenapp"));

        // the tap: MainActivity on the links tab, which opens the link
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("links", tap.getStringExtra("fragment"));
        // Delivering the tap makes MainActivity switch to tab 0, cancel notification 1, clear the
        // kept linkid to the empty string and open the link, which marks 1001 as read.
        main.onNewIntent(tap);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertNull(shadowOf(notificationManager()).getNotification(1));
        assertEquals("", prefs().getString("linkid", "?"));
        waitFor("the link to open", () -> AppConfig.readLinks.containsKey("1001"));
    }

    @Test
    public void linkNotificationWithoutPicture() {
        startMain();
        // Picture, sound and opening of notified links are all switched off before the push.
        prefs().edit().putBoolean("pushnotsimg", false).putBoolean("pushnotssound", false)
                .putBoolean("singlelinkbrowser", false).commit();
        Bundle push = new Bundle();
        push.putString("collapse_key", "links_update");
        push.putString("count", "1");
        push.putString("lid", "1002");
        push.putString("payload", "Ticket sales open");
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage(push));
        // With no picture to wait for, draining the main looper is enough for the notification to
        // appear.
        idle();
        Notification n = shadowOf(notificationManager()).getNotification(1);
        assertNotNull(n);
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The DEFAULT_SOUND bit must be clear because pushnotssound is off.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        // from Android 8 the channel carries the light colour (sound and lights on the notification are cleared there)
        android.app.NotificationChannel channel = notificationManager().getNotificationChannel(AppConfig.appKey + "_links_links");
        assertTrue(channel.shouldShowLights());
        assertEquals(ContextCompat.getColor(context(), R.color.noticonback), channel.getLightColor());
        // opening notified links is off: nothing is kept
        assertEquals("", prefs().getString("linkid", ""));
    }

    @Test
    public void widgetShowsTheNextGameCountsDownAndReloadsOnTap() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // createWidget binds the provider to the layout. onUpdate is then called by hand, which
        // starts a load from the backend, and the view is polled until the teams appear.
        int id = widgets.createWidget(NextGameWidget.class, R.layout.next_game_widget);
        new NextGameWidget().onUpdate(context(), manager, new int[]{id});
        waitFor("the game in the widget", () -> ((TextView) widgets.getViewFor(id).findViewById(R.id.nextbottom2))
                .getText().toString().equals("Olympians - Rovers"));
        View widget = widgets.getViewFor(id);
        assertEquals("League | Nova Sports", ((TextView) widget.findViewById(R.id.nextgtype)).getText().toString());
        // While a game is shown, the days field of the countdown is visible and the loading line
        // nexttop2 is hidden.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.wdays).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.nexttop2).getVisibility());

        // the kick-off (3 days ahead at 19:30, local time) drives the countdown service every second
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm returns the earliest pending alarm, which must be the provider's
        // repeating one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // An interval of 1000 ms gives one tick per second.
        assertEquals(1000, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NextGameWidget.UpdateService.class.getName(), tick.getComponent().getClassName());
        // The kick-off time travels in the countdown extra as epoch milliseconds.
        long kickOff = tick.getLongExtra("countdown", 0);
        // Rebuilt with Calendar in the default time zone, with seconds and milliseconds zeroed, so
        // it can be compared exactly.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 3);
        expected.set(Calendar.HOUR_OF_DAY, 19);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), kickOff);

        // Runs one tick by hand: create, then startCommand with flags 0 and start id 1, which
        // redraws the countdown fields.
        Robolectric.buildService(NextGameWidget.UpdateService.class, tick).create().startCommand(0, 1);
        // the service reads the clock through android.text.format.Time, as the test does here
        android.text.format.Time now = new android.text.format.Time();
        now.setToNow();
        // Whole seconds left. For example, 3 days, 5 hours and 10 minutes ahead is 277800 s.
        // 277800 / 86400 = 3 shows "03" days, and 277800 % 86400 = 18600, which divided by 3600 is
        // 5 and shows "05" hours.
        long left = (kickOff - now.toMillis(true)) / 1000;
        widget = widgets.getViewFor(id);
        assertEquals(String.format("%02d", left / 86400), ((TextView) widget.findViewById(R.id.wdays)).getText().toString());
        assertEquals(String.format("%02d", left % 86400 / 3600), ((TextView) widget.findViewById(R.id.whours)).getText().toString());

        // a tap on the widget loads the game again
        Intent reload = new Intent(context(), NextGameWidget.class);
        // The provider's own action. appWidgetId selects which widget reloads.
        reload.setAction("www.osfplinks.com.TEXT_CHANGED");
        reload.putExtra("appWidgetId", id);
        new NextGameWidget().onReceive(context(), reload);
        // The reload shows the loading text at once, and nexttop2 hides again once the game is
        // back.
        assertEquals("loading next game...", ((TextView) widgets.getViewFor(id).findViewById(R.id.nexttop2)).getText().toString());
        waitFor("the game again", () -> widgets.getViewFor(id).findViewById(R.id.nexttop2).getVisibility() == View.GONE);

        // the last widget removed: the system's new provider instance stops the countdown
        new NextGameWidget().onDisabled(context());
        // A null peek shows the repeating alarm was cancelled, not just left waiting.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void widgetWithoutDataSaysNotAvailable() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // A baseline, so the wait below counts only this widget's loads.
        int loads = backend.received("mobile_json_nextgame.aspx").size();
        int id = widgets.createWidget(NextGameWidget.class, R.layout.next_game_widget); // its provider loads the game twice
        // Waits for both loads, for the shared AsyncTask pool to go idle and for the teams to
        // appear. After that, no late load can overwrite the empty state set up next.
        waitFor("the game, saved", () -> backend.received("mobile_json_nextgame.aspx").size() == loads + 2
                && ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && ((TextView) widgets.getViewFor(id).findViewById(R.id.nextbottom2)).getText().toString().equals("Olympians - Rovers"));
        // no game on the next refresh (no answer, nothing saved): its new provider instance stops the countdown
        MyApplicationVariables.nextGameUrl = backend.baseUrl() + "no_such_page.aspx?key=osfplinks";
        // The URL now points at a page the backend lacks, and the file is deleted, so neither
        // source has a game.
        context().deleteFile(MyApplicationVariables.nextGameFile);
        new NextGameWidget().onUpdate(context(), manager, new int[]{id});
        waitFor("the empty widget", () -> ((TextView) widgets.getViewFor(id).findViewById(R.id.nexttop2))
                .getText().toString().equals("Next Match: Not Available"));
        // With no game, the days field hides and no countdown alarm is left.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.wdays).getVisibility());
        assertNull(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void configureScreenStoresTheLookOfTheNewWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(NextGameWidget.class, R.layout.next_game_widget);
        // An id with no stored theme reads as def.
        assertEquals("def", NextGameWidgetConfigure.getTheme(context(), id));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        // The configure intent carries the widget id, as a launcher passes it.
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        NextGameWidgetConfigure screen = Robolectric.buildActivity(NextGameWidgetConfigure.class, configure).setup().get();
        ((RadioGroup) screen.findViewById(R.id.widgetthemegroup)).check(R.id.widgetthemedark);
        // With dark chosen, pressing add stores dark for this id, returns RESULT_OK with the id
        // and finishes the screen.
        screen.findViewById(R.id.widgetadd).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("dark", NextGameWidgetConfigure.getTheme(context(), id));
        // Themes are stored per id, so a neighbouring id still reads def.
        assertEquals("def", NextGameWidgetConfigure.getTheme(context(), id + 1));

        // the first drawing of the widget, in its look
        waitFor("the dark widget", () -> widgets.getViewFor(id).findViewById(R.id.wlayout).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) widgets.getViewFor(id).findViewById(R.id.wlayout).getBackground()).getColor()
                == ContextCompat.getColor(context(), R.color.black50));

        // without a widget id there is nothing to configure
        NextGameWidgetConfigure none = Robolectric.buildActivity(NextGameWidgetConfigure.class, new Intent()).setup().get();
        // The screen finishes during setup and reports RESULT_CANCELED.
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }
}
