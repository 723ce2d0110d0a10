/*
 * Drives FCMListenerService directly under Robolectric. Each test first resets the static
 * AppConfig push state. It then feeds the service a RemoteMessage built from a Bundle and drains
 * the main looper. Finally it checks the AppConfig counters, the local broadcasts caught by a
 * recorder and the notifications kept by the shadow NotificationManager. The registration tests
 * instead start MainActivity and wait for the posts the local backend records for the device page,
 * picked out by the token sent. Tests that expect a push to have an effect call acceptFirstRun
 * first, because a push before it is dropped.
 */
package www.osfplinks.com;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalvirex.api.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Token and device registration, and the pushes FCMListenerService receives. */
public class PushTest extends AppTestBase {

    /**
     * Page name under which the backend records device registrations. It points registerUrl at the
     * backend and is also used to read back what was posted.
     */
    private static final String DEVICE = "mobile_store_android_device.aspx";

    /**
     * Every intent the recorder receives, in arrival order. It is an instance field, and JUnit
     * builds a new test instance per test, so it starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * The AppConfig fields are static and outlive each test in the same JVM, so everything a push
     * reads or writes is reset before each test.
     */
    @Before
    public void freshPushState() {
        AppConfig.pushTermsAccepted = "";
        AppConfig.advertisingId = "";
        AppConfig.fcmRegistering = false;
        AppConfig.allowPrivateChat = true;
        AppConfig.chatOpen = false;
        AppConfig.threadsOpen = false;
        AppConfig.openChatUid = 0;
        // A chained assignment gives all five tab counters the same value. They are strings, so
        // the assertions compare against "4", not 4.
        AppConfig.newLinksCount = AppConfig.newPollsCount = AppConfig.newForumCount = AppConfig.newWallCount = AppConfig.newLineupCount = "0";
        AppConfig.unreadMessageCount = 0;
        AppConfig.friendRequestCount = 0;
        AppConfig.sourceStates.clear();
        // Sends device registrations to the local backend, where registrationsWith can find them.
        MyApplicationVariables.registerUrl = backend.baseUrl() + DEVICE;
        // Keeps every local broadcast carrying one of the four actions below. It is registered
        // with LocalBroadcastManager, so only sends made through that manager in this process
        // reach it.
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("push.not.received.updatetabs");
        filter.addAction("push.not.received.nicknamerequest");
        // The chat action has the sender uid appended, so this filter only catches messages from
        // uid 77, the sender in the private-message test.
        filter.addAction("privatemsg.77");
        filter.addAction("privatemsg.threads");
        LocalBroadcastManager.getInstance(context()).registerReceiver(recorder, filter);
    }

    /**
     * Robolectric.setupService creates a new service instance for each push before
     * onMessageReceived is called on it.
     */
    private static FCMListenerService service() {
        return Robolectric.setupService(FCMListenerService.class);
    }

    /**
     * Builds a message the way FCM delivers one. The kind goes in collapse_key, which picks the
     * update type. A null kind leaves collapse_key unset. The data arguments alternate key and
     * value, so an odd count would read past the end. idle() then lets work posted to the main
     * looper finish before the test asserts.
     */
    private static void push(String kind, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/club");
        if (kind != null) bundle.putString("collapse_key", kind);
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        service().onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    /**
     * Reads through the Robolectric shadow, which keeps every notification that was posted and not
     * cancelled.
     */
    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Returns null for an id with no live notification.
     */
    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * The Intent a tap on the notification would fire, as saved by the shadow PendingIntent.
     */
    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * True if any recorded broadcast had this action. Earlier pushes in the same test count too,
     * so tests clear the list when they need a clean start.
     */
    private boolean broadcast(String action) {
        for (Intent i : broadcasts) if (i.getAction().equals(action)) return true;
        return false;
    }

    /**
     * Keeps only the backend posts for the device page whose registrationID equals this token, so
     * registrations made at start-up with another token are ignored.
     */
    private List<Map<String, String>> registrationsWith(String token) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : backend.received(DEVICE)) if (token.equals(r.get("registrationID"))) found.add(r);
        return found;
    }

    @Test
    public void newTokenIsStoredAndTheDeviceRegisteredAtStart() {
        // onNewToken stores the token in prefs under fcmtoken, and MainActivity reads it back at
        // start.
        service().onNewToken("tok-new-1");
        assertEquals("tok-new-1", prefs().getString("fcmtoken", ""));

        // Firebase cannot be reached here: the stored token is sent and the app keeps running
        MainActivity main = startMain();
        // waitFor polls because registration runs off the main thread.
        waitFor("the device registration", () -> registrationsWith("tok-new-1").size() == 1);
        Map<String, String> sent = registrationsWith("tok-new-1").get(0);
        assertEquals(prefs().getString("unique_id", "?"), sent.get("deviceID"));
        assertEquals(MyApplicationVariables.versionCode, sent.get("vcode"));
        // fcmRegistering is the guard flag. It has to fall back to false once registration ends,
        // or later registrations would be skipped.
        waitFor("the registration to finish", () -> !AppConfig.fcmRegistering);
        assertFalse(main.isFinishing());
    }

    @Test
    public void registrationRunsOnceAtATimeAndWelcomeResendsIt() {
        // A stored token with fcmRegistering set to true looks like a registration already in
        // progress.
        prefs().edit().putString("fcmtoken", "tok-guard").commit();
        AppConfig.fcmRegistering = true;
        // Counts taken before start, because startMain itself can post to these pages. The checks
        // below compare counts, not absolute numbers.
        int before = backend.received(DEVICE).size();
        int links = backend.received("mobile_json_latest.aspx").size();
        MainActivity main = startMain();
        // Request code 5000 with RESULT_OK is the welcome screen's result. While the guard is set,
        // it must not post to the device page.
        main.onActivityResult(5000, Activity.RESULT_OK, null);
        // The links fetch shows that start-up has run, so a missing registration at this point is
        // a real absence and not merely a late one.
        waitFor("the links (start-up done)", () -> backend.received("mobile_json_latest.aspx").size() > links);
        idle();
        assertEquals(before, backend.received(DEVICE).size());

        // no registration running: accepting the terms registers the device
        AppConfig.fcmRegistering = false;
        main.onActivityResult(5000, Activity.RESULT_OK, null);
        waitFor("the registration", () -> registrationsWith("tok-guard").size() == 1);

        // with the advertising id known, the welcome result sends the stored token through registerDevice
        AppConfig.advertisingId = "ad-id-7";
        main.onActivityResult(5000, Activity.RESULT_OK, null);
        waitFor("the second registration", () -> registrationsWith("tok-guard").size() == 2);
        // Index 1 is the second post in backend order, and it carries the advertising id in the
        // diaf field.
        assertEquals("ad-id-7", registrationsWith("tok-guard").get(1).get("diaf"));
    }

    @Test
    public void pushesAreDroppedUntilTheTermsAreAccepted() {
        // freshPushState cleared pushTermsAccepted and acceptFirstRun is not called, so the
        // service must ignore this push entirely: no counter, no notification, no broadcast.
        push("wall_update", "count", "4", "payload", "New posts");
        assertEquals("0", AppConfig.newWallCount);
        assertTrue(notifications().isEmpty());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void wallPushSetsItsCounterBroadcastsAndNotifies() {
        acceptFirstRun();
        // A nonzero lastUpdateMillis shows that a wall push resets it to 0.
        AppConfig.lastUpdateMillis = 123L;
        push("wall_update", "count", "4", "payload", "Ann mentioned you");
        assertEquals("4", AppConfig.newWallCount);
        assertEquals(0L, AppConfig.lastUpdateMillis);
        assertTrue(broadcast("push.not.received.updatetabs"));
        // Update pushes share notification id 1, so each one replaces the last.
        Notification n = notification(1);
        // Each kind has its own channel, named appKey followed by a suffix.
        assertEquals(AppConfig.appKey + "_links_wall", n.getChannelId());
        assertEquals(context().getString(R.string.app_name_wall), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("wall", opens(n).getStringExtra("fragment"));

        // its switch off: the counter still changes, no notification
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // pushnotswall is the per-kind switch. Setting it to false stops only the notification.
        prefs().edit().putBoolean("pushnotswall", false).commit();
        push("wall_update", "count", "6", "payload", "More posts");
        assertEquals("6", AppConfig.newWallCount);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void counterPushesAndNicknameRequest() {
        acceptFirstRun();
        push("polls_update", "count", "2", "payload", "New poll");
        assertEquals("2", AppConfig.newPollsCount);
        assertEquals(AppConfig.appKey + "_links_polls", notification(1).getChannelId());
        assertEquals("polls", opens(notification(1)).getStringExtra("fragment"));

        push("lineup_update", "count", "3", "payload", "Rate the lineup");
        assertEquals("3", AppConfig.newLineupCount);
        assertEquals(AppConfig.appKey + "_links_ratelineup", notification(1).getChannelId());

        push("forum_update", "count", "5", "payload", "Forum");
        assertEquals("5", AppConfig.newForumCount);
        // After a forum push, notification 1 is still on the lineup channel, so the forum push
        // posts no notification of its own.
        assertEquals(AppConfig.appKey + "_links_ratelineup", notification(1).getChannelId());

        // A count of "0" leaves the earlier value 2 in place instead of zeroing the counter.
        push("polls_update", "count", "0", "payload", "x");
        assertEquals("2", AppConfig.newPollsCount);

        // For nickname_update the payload is the requested value. It lands in requestedNickname,
        // and nicknameRequestPending becomes 1.
        push("nickname_update", "payload", "42");
        assertEquals(1, AppConfig.nicknameRequestPending);
        assertEquals("42", AppConfig.requestedNickname);
        assertTrue(broadcast("push.not.received.nicknamerequest"));

        // a push of no kind tells the tabs and posts nothing
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        broadcasts.clear();
        push(null, "payload", "No kind");
        assertTrue(broadcast("push.not.received.updatetabs"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void freeTextPushOpensItsTargetWithTheText() {
        acceptFirstRun();
        // target becomes the fragment extra of the opened intent. sflag "1" puts the payload into
        // the freemsg extra.
        push("free_text", "payload", "Tickets on sale", "target", "dialog", "sflag", "1");
        Notification n = notification(1);
        assertEquals(AppConfig.appKey + "_links_freetext", n.getChannelId());
        assertEquals("dialog", opens(n).getStringExtra("fragment"));
        assertEquals("Tickets on sale", opens(n).getStringExtra("freemsg"));

        push("free_text", "payload", "Quiet text", "target", "wall", "sflag", "0");
        // With sflag "0" the freemsg extra is the empty string, not absent.
        assertEquals("", opens(notification(1)).getStringExtra("freemsg"));
    }

    @Test
    public void linksPushFollowsTheChosenSources() {
        acceptFirstRun();
        // lid is kept in prefs as linkid for the tap. fid names the source that is checked against
        // sourceStates.
        push("links_update", "count", "7", "lid", "15", "fid", "3", "payload", "Derby report");
        assertEquals("7", AppConfig.newLinksCount);
        // The links notification comes later than the counter, so the test polls for it.
        waitFor("the link notification", () -> notification(1) != null);
        assertEquals("15", prefs().getString("linkid", ""));

        // a source the user switched off: no count, no notification
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A source mapped to "0" counts as switched off, so the counter keeps its reset value "0".
        AppConfig.sourceStates.put("3", "0");
        push("links_update", "count", "8", "lid", "16", "fid", "3", "payload", "Other report");
        assertEquals("0", AppConfig.newLinksCount);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void privateMessagePushGoesToTheOpenChatOrNotifies() {
        acceptFirstRun();
        // Alternating key and value pairs for a chat message from uid 77. It is sent with kind
        // free_text, but fcmtype message selects the chat path.
        String[] message = {"fcmtype", "message", "sender", "77", "body", "Hi there", "msg", "Hi there",
                "msgtype", "1", "msgdate", "12/10 19:30", "msgid", "901", "msgthread", "5"};

        // With the chat for uid 77 open, the message goes to that chat as a privatemsg.77
        // broadcast carrying msgid as a long, and the unread count is left alone.
        AppConfig.chatOpen = true;
        AppConfig.openChatUid = 77;
        push("free_text", message);
        Intent toChat = broadcasts.get(broadcasts.size() - 1);
        assertEquals("privatemsg.77", toChat.getAction());
        assertEquals(901L, toChat.getLongExtra("msgid", 0));
        assertEquals(0, AppConfig.unreadMessageCount);

        // With the thread list open instead, the message goes there as privatemsg.threads, and the
        // count still stays 0.
        AppConfig.chatOpen = false;
        AppConfig.threadsOpen = true;
        push("free_text", message);
        assertTrue(broadcast("privatemsg.threads"));
        assertEquals(0, AppConfig.unreadMessageCount);

        // With neither open, the unread count rises and a notification is posted under the sender
        // uid 77 as its id, so each sender gets a notification of its own.
        AppConfig.threadsOpen = false;
        push("free_text", message);
        assertEquals(1, AppConfig.unreadMessageCount);
        Notification n = notification(77);
        assertEquals(AppConfig.appKey + "_links_privatemsg", n.getChannelId());
        assertEquals("Hi there", n.extras.getString(Notification.EXTRA_TEXT));

        // A friend request push is counted separately, in friendRequestCount.
        push("free_text", "fcmtype", "newfriendrequest", "payload", "Bob wants to be friends");
        assertEquals(1, AppConfig.friendRequestCount);

        // private chat switched off: typed pushes do nothing
        AppConfig.allowPrivateChat = false;
        // With allowPrivateChat false, the same message leaves the unread count at 1.
        push("free_text", message);
        assertEquals(1, AppConfig.unreadMessageCount);
    }
}
