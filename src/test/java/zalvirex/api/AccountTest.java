/*
 * Covers the member account flows against a new local backend in every test: the guest account
 * fetched at start, log in, registration and password reset, profile actions, NicknameTask
 * reacting to pushes, message and request counts, the FriendsMessages inbox and chat, and the
 * Users list. Most tests seed the app_members preferences through start and launch MainActivity.
 * They then follow each screen it opens for result by building that activity from the recorded
 * intent, pressing its buttons and handing its result back through returned. Network work is
 * asynchronous, so checks poll with waitFor and drain the main looper with idle or settle. The
 * counts of posts the backend recorded per page show what was sent.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.FCMListenerService;
import www.osfplinks.com.MainActivity;
import www.osfplinks.com.MyApplicationVariables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's account, log in and register, the profile screen, NicknameTask, messages and Users. */
public class AccountTest extends AppTestBase {
    /**
     * The activity under test. start or startMain sets it, and the helpers read its header and the
     * activities it started.
     */
    MainActivity main;

    /**
     * Replaces the shared backend with a new one on a free port (0), so the recorded posts of each
     * test start from zero, and points baseUrl at it.
     */
    @Before
    public void freshBackend() {
        backend.stop();
        backend = BackendServer.start(0);
        MyApplicationVariables.baseUrl = backend.baseUrl();
        // Resets the two counts that the badge and push tests wait on.
        AppConfig.unreadMessageCount = AppConfig.friendRequestCount = 0;
    }

    /**
     * Seeds a logged-in member before the app starts. The token is "tok-" plus the user name, so
     * ann gets tok-ann, the value the login test expects back.
     */
    void start(String uname, String uid, String status, String nickname) {
        context().getSharedPreferences("app_members", 0).edit().putString("app_uname", uname).putString("app_utoken", "tok-" + uname)
                .putString("app_uid", uid).putString("app_ustatus", status).putBoolean("app_uloggedin", true)
                .putString("app_nickname", nickname).commit();
        main = startMain();
    }

    static String member(String key) {
        // Reads any stored value as a string. A missing key becomes "null" through the
        // concatenation, not null.
        return context().getSharedPreferences("app_members", 0).getAll().get(key) + "";
    }

    String header() {
        // The user line in the navigation drawer header, such as Ann (Verified).
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textViewUser)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    <T extends Activity> T opened(Class<T> screen, int requestCode) {
        // Takes the next activity MainActivity started for result and checks its class and request
        // code. It then builds that activity from the same intent, so its extras are present.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    <T extends Activity> T profile() {
        // The menuuser item opens FragmentWall_Nickname for result with profileRequestCode.
        shadowOf(main).clickMenuItem(R.id.menuuser);
        return (T) opened(FragmentWall_Nickname.class, MyApplicationVariables.profileRequestCode);
    }

    String returned(Activity screen, int button) {
        // Presses a button that ends the screen. It then feeds the RESULT_OK and its data back to
        // MainActivity as the result for the screen's own intent, and returns the action extra, or
        // null when there is no data.
        screen.findViewById(button).performClick();
        waitFor("the screen to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, data);
        idle();
        return data == null ? null : data.getStringExtra("action");
    }

    static RecyclerView list(Activity a, int id, int rows) {
        RecyclerView rv = a.findViewById(id);
        // Waits for the adapter to hold exactly this many items. It then measures and lays the
        // list out at 1080 by 1900 px, so that the row views exist.
        waitFor(rows + " rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1900);
        return rv;
    }

    static View row(RecyclerView rv, int pos) {
        // Null for a position that is not laid out.
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    static String row(RecyclerView rv, int pos, int id) {
        return ((TextView) row(rv, pos).findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView rv, int pos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // apart from the last tap: no double tap
        View child = row(rv, pos);
        long t = SystemClock.uptimeMillis();
        // A down and an up 40 ms apart, at x 5 and 5 px into the row, make one tap for the list's
        // touch handling.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, child.getTop() + 5, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, child.getTop() + 5, 0));
        idle();
    }

    static void choose(int item) {
        // Picks an item by position from the list of the latest AlertDialog.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        idle();
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static int sent(String page) {
        // How many posts the backend recorded for a page since freshBackend started it.
        return backend.received(page).size();
    }

    static void settle() {
        // Runs main-looper tasks that fall due in the next 300 ms, for work posted with a short
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    void nicknamePush() {
        // Imitates the nickname push without the service: the pending flag is 1, the member's own
        // uid is the requested value, and the broadcast that starts the nickname check is sent.
        AppConfig.nicknameRequestPending = 1;
        AppConfig.requestedNickname = AppConfig.userUid;
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("push.not.received.nicknamerequest"));
    }

    @Test
    public void deviceAccountIsFetchedAtStart() {
        main = startMain();
        // The fetched account has a user id that starts with guest.
        waitFor("the device's account", () -> AppConfig.userId.startsWith("guest"));
        // Token, uid and status held in AppConfig must also be saved in app_members. They are
        // compared as one concatenated string.
        assertEquals(AppConfig.userToken + AppConfig.userUid + "guest", member("app_utoken") + member("app_uid") + member("app_ustatus"));
        // The fetch identifies the device by AppUtils.getUniqueDeviceId, sent as deviceid.
        assertEquals(AppUtils.getUniqueDeviceId(context()), backend.received("mobile_json_app_user_info.aspx").get(0).get("deviceid"));
        assertEquals("User (Guest)", header());
    }

    @Test
    public void guestLogsInAndAWrongPasswordIsRefused() {
        main = startMain();
        // Waits for the guest token, so the profile shows its guest form with the log-in button.
        waitFor("the device's account", () -> !AppConfig.userToken.equals(""));
        // The log-in button returns gotologin, and MainActivity then opens User_Login with
        // loginRequestCode.
        assertEquals("gotologin", returned(profile(), R.id.nicklogin));
        User_Login login = opened(User_Login.class, AppConfig.loginRequestCode);
        type(login, R.id.loginuname, "ann");
        type(login, R.id.loginupass, "nope");
        click(login, R.id.loginbutton);
        // On a wrong password the screen stays open and shows the refusal.
        waitFor("the refusal", () -> text(login, R.id.loginmessage).equals("The password is not correct"));

        type(login, R.id.loginupass, "pass123");
        // On the right password the screen returns, the token from the backend is stored, the
        // header shows Verified and a welcome toast appears. MainActivity then opens the nickname
        // screen with nicknameRequestCode.
        returned(login, R.id.loginbutton);
        assertEquals("tok-ann", member("app_utoken"));
        assertEquals("Ann (Verified)", header());
        assertEquals("Dear Ann, welcome to " + main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        opened(FragmentWall_Nickname.class, AppConfig.nicknameRequestCode);
    }

    @Test
    public void registrationIsActivatedAndAForgottenPasswordSent() {
        main = startMain();
        // Started directly here, then picked up with opened, which checks the request code.
        main.startActivityForResult(new Intent(main, User_Login.class), AppConfig.loginRequestCode);
        User_Login login = opened(User_Login.class, AppConfig.loginRequestCode);
        // loginforgot switches the form to reset mode, where the button sends the name or email.
        click(login, R.id.loginforgot);
        type(login, R.id.loginuname, "nobody");
        click(login, R.id.loginbutton);
        waitFor("the refusal", () -> text(login, R.id.loginmessage).equals("No account was found"));
        type(login, R.id.loginuname, "ann@club.test");
        click(login, R.id.loginbutton);
        waitFor("the new password", () -> text(login, R.id.loginmessage).startsWith("A new password"));

        // loginregister switches to registration. The first press reveals the logincode field, and
        // the second press with code 1234 completes it and returns with status verified.
        click(login, R.id.loginregister);
        type(login, R.id.loginuname, "newfan");
        type(login, R.id.loginemail, "newfan@club.test");
        type(login, R.id.loginupass, "secret1");
        click(login, R.id.loginbutton);
        waitFor("the activation step", () -> login.findViewById(R.id.logincode).getVisibility() == View.VISIBLE);
        type(login, R.id.logincode, "1234");
        returned(login, R.id.loginbutton);
        assertEquals("verified", member("app_ustatus"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dear newfan, welcome to "));
    }

    @Test
    public void nicknameIsSavedOnlyWhenFreeAndLogoutReturnsToGuest() {
        start("ann", "42", "verified", "Ann");
        FragmentWall_Nickname profile = profile();
        type(profile, R.id.nickedit, "Bob");
        // The backend refuses Bob as taken, so the old nickname stays.
        click(profile, R.id.nicksave);
        waitFor("the refusal", () -> text(profile, R.id.nickmessage).startsWith("This nickname is already in use"));
        type(profile, R.id.nickedit, "Annie");
        click(profile, R.id.nicksave);
        waitFor("the saved nickname", () -> text(profile, R.id.nickcurrent).equals("Nickname: Annie"));
        assertEquals("Annie", member("app_nickname"));

        // Logging out returns logout. The header turns to guest at once, but the stored account
        // becomes a guest one only after a new fetch, hence the wait.
        assertEquals("logout", returned(profile, R.id.nicklogout));
        assertEquals("User (Guest)", header());
        waitFor("a guest account again", () -> member("app_uname").startsWith("guest"));
    }

    @Test
    public void pendingAccountIsActivatedAndAnAccountDeleted() throws Exception {
        start("chris", "44", "pending_new", "Chris");
        FragmentWall_Nickname profile = profile();
        // A pending_new member sees the activation field. Code 1234 activates the account and
        // returns activated.
        type(profile, R.id.nickcode, "1234");
        assertEquals("activated", returned(profile, R.id.nickactivate));
        assertEquals("Chris (Verified)", header());

        // After activation, MainActivity opens the nickname screen again with nicknameRequestCode.
        FragmentWall_Nickname again = opened(FragmentWall_Nickname.class, AppConfig.nicknameRequestCode);
        click(again, R.id.nickdelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", again::isFinishing);
        assertEquals("deleted", member("app_ustatus"));
        // back on the main screen the device's account is fetched again: a deleted one has no nickname
        int fetches = sent("mobile_json_app_user_info.aspx");
        // Handing that result back starts another account fetch, counted on the backend page.
        shadowOf(main).receiveResult(again.getIntent(), Activity.RESULT_OK, shadowOf(again).getResultIntent());
        waitFor("the account fetched again", () -> sent("mobile_json_app_user_info.aspx") > fetches);
        // Gives the network thread real time, then runs delayed main-looper work, before the empty
        // nickname is checked.
        Thread.sleep(300);
        settle();
        assertEquals("", member("app_nickname"));
    }

    @Test
    public void nicknameTaskFollowsARenameAndADeletionElsewhere() throws Exception {
        start("ann", "42", "verified", "Ann");
        settle();
        waitFor("the check at start", () -> sent("mobile_json_wall_nicknameinfo.aspx") == 1);
        // Two pause and resume cycles after the start-up check must not add checks of their own.
        controller.pause().resume();
        controller.pause().resume();

        Uri.Builder ann = new Uri.Builder().appendQueryParameter("utoken", "tok-ann");
        // The rename is made on the backend directly. The push then makes the app fetch the new
        // nickname and apply it to prefs and the header.
        UserInfoTask.post(AppConfig.saveUserUrl, ann.appendQueryParameter("nickname", "Annie"));
        nicknamePush();
        waitFor("the new nickname", () -> member("app_nickname").equals("Annie") && header().equals("Annie (Verified)"));
        settle();
        assertEquals(2, sent("mobile_json_wall_nicknameinfo.aspx")); // one check a push, however often the screen resumed

        // A deletion with the same token followed by a push takes the app to deleted, logged out
        // and without a nickname.
        UserInfoTask.post(AppConfig.deleteAccountUrl, ann);
        nicknamePush();
        // the deletion reaches the account state
        waitFor("the deletion", () -> AppConfig.userStatus.equals("deleted") && !AppConfig.isLoggedIn && AppConfig.nickname.equals(""));
    }

    @Test
    public void messageCountsSetTheInboxBadgeAndTheRequestMarker() {
        start("ann", "42", "verified", "Ann");
        // At start the backend reports 2 unread messages and 1 request for this member.
        waitFor("the counts", () -> AppConfig.unreadMessageCount == 2 && AppConfig.friendRequestCount == 1);
        // back in the app after the check interval (5 min): the counts are asked again and drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // Pause and resume with the clock past the interval starts a new fetch and redraws the
        // menu icons.
        controller.pause().resume();
        Toolbar bar = main.findViewById(R.id.toolbar);
        // Icons are compared by the drawable resource they were created from. The user icon takes
        // its notification form for the pending request.
        waitFor("the badge", () -> shadowOf(bar.getMenu().findItem(R.id.msginbox).getIcon()).getCreatedFromResId() == R.drawable.round_chat_bubble_2);
        assertEquals(R.drawable.baseline_account_circle_white_24withnotification, shadowOf(bar.getMenu().findItem(R.id.menuuser).getIcon()).getCreatedFromResId());
    }

    @Test
    public void threadsRequestsAndAChatWithPushedMessages() {
        start("ann", "42", "verified", "Ann");
        shadowOf(main).clickMenuItem(R.id.msginbox);
        // msginbox starts FriendsMessages for result. It is built from that intent and set up,
        // showing the threads tab.
        ActivityController<FriendsMessages> inboxScreen = Robolectric.buildActivity(FriendsMessages.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        FriendsMessages inbox = inboxScreen.get();
        RecyclerView threads = list(inbox, R.id.fmlist, 1);
        assertEquals("Bob", row(threads, 0, R.id.fmrowtitle));
        assertEquals("2", row(threads, 0, R.id.fmrowbadge));
        // threadsOpen is true while the inbox shows, which sends a message push there as a
        // broadcast.
        assertTrue(AppConfig.threadsOpen);

        click(inbox, R.id.fmtabrequests);
        // Tapping the request row opens a choice dialog. Item 0 accepts, the backend records it
        // and the count drops to 0.
        row(list(inbox, R.id.fmlist, 1), 0).performClick();
        choose(0);
        waitFor("the accepted request", () -> sent("mobile_json_friends_acceptrequest.aspx") == 1 && AppConfig.friendRequestCount == 0);
        list(inbox, R.id.fmlist, 0);
        click(inbox, R.id.fmtabthreads);
        // The list now has two rows, with the accepted friend at row 1.
        assertEquals("Dora", row(list(inbox, R.id.fmlist, 2), 1, R.id.fmrowtitle)); // the new friend, to write to
        row(list(inbox, R.id.fmlist, 2), 0).performClick();
        // The inbox is paused before the chat starts, as on a device.
        inboxScreen.pause();
        ActivityController<FriendsMessages> chatScreen = Robolectric.buildActivity(FriendsMessages.class, shadowOf(inbox).getNextStartedActivity()).setup();
        FriendsMessages chat = chatScreen.get();
        // Four messages load. Opening the chat sends one read mark and sets openChatUid to uid 43.
        list(chat, R.id.fmlist, 4);
        waitFor("the read mark", () -> sent("mobile_json_friends_newmessage_readstate.aspx") == 1);
        assertEquals(43, AppConfig.openChatUid);

        Bundle push = new Bundle();
        // Space-separated key=value pairs in which underscores become spaces, so the message
        // arrives as On my way.
        for (String kv : "collapse_key=free_text fcmtype=message sender=43 msg=On_my_way msgtype=1 msgid=5 msgthread=7001 msgdate=11:30".split(" "))
            push.putString(kv.split("=")[0], kv.split("=")[1].replace('_', ' '));
        // Sender 43 matches the open chat, so the message is added to it as a fifth row.
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage(push));
        assertEquals("On my way", row(list(chat, R.id.fmlist, 5), 4, R.id.fmrowtext));

        type(chat, R.id.fmmessage, "Hello Bob");
        click(chat, R.id.fmsend);
        // A sent message appears at once as a sixth row titled You.
        assertEquals("You", row(list(chat, R.id.fmlist, 6), 5, R.id.fmrowtitle));
        chatScreen.pause();
        // Pausing the chat clears chatOpen.
        assertFalse(AppConfig.chatOpen);

        inboxScreen.resume();
        // Four long-click actions in turn, each with its dialog item and the page it must post to
        // once. Block and unblock share item 0 because the menu offers whichever one applies.
        String[] actions = {"block", "unblock", "report", "unfriend"};
        int[] items = {0, 0, 1, 2};
        for (int i = 0; i < 4; i++) {
            row(list(inbox, R.id.fmlist, 2), 0).performLongClick();
            choose(items[i]);
            String page = "mobile_json_friends_" + actions[i] + ".aspx";
            waitFor(actions[i], () -> sent(page) == 1);
            if (i == 0) waitFor("the blocked mark", () -> row(list(inbox, R.id.fmlist, 2), 0, R.id.fmrowtitle).equals("Bob (blocked)"));
        }
        click(inbox, R.id.fmaddfriend);
        // fmaddfriend opens Users with actiontype 3, the friend-request mode.
        assertEquals(3, shadowOf(inbox).getNextStartedActivity().getIntExtra("actiontype", 0));
    }

    @Test
    public void usersListSearchFriendRequestAndItsRefusals() {
        start("bob", "43", "verified", "Bob");
        // actiontype 3 lists four members for friend requests.
        Users users = Robolectric.buildActivity(Users.class, new Intent(main, Users.class).putExtra("actiontype", 3)).setup().get();
        RecyclerView rv = list(users, R.id.rvbot, 4);
        tap(rv, 2);
        // Row 2 is a member who is not verified, so a dialog says so instead of sending.
        assertTrue(dialogText().contains("non Verified"));

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, row 3 asks the user to go online.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(rv, 3);
        assertTrue(dialogText().contains("go online"));
        shadowOf(cm).setActiveNetworkInfo(network);
        String requests = AppConfig.friendRequestUrl;
        AppConfig.friendRequestUrl = backend.baseUrl() + "missing.aspx"; // answered 404
        tap(rv, 3);
        // A failed send marks the row with err and shows an error dialog.
        waitFor("the failed request", () -> "err".equals(row(list(users, R.id.rvbot, 4), 3, R.id.ulstatetext)));
        assertTrue(dialogText().contains("Error sending"));
        AppConfig.friendRequestUrl = requests;
        tap(rv, 3);
        waitFor("the request", () -> sent("mobile_json_friends_newrequest.aspx") == 1);
        // The uid of row 3, 45, is sent as receiver.
        assertEquals("45", backend.received("mobile_json_friends_newrequest.aspx").get(0).get("receiver"));
        waitFor("the pending icon", () -> row(list(users, R.id.rvbot, 4), 3).findViewById(R.id.ulstateicon).getVisibility() == View.VISIBLE);

        // Typing filters the list, and dor leaves only Dora.
        type(users, R.id.botsearchtext, "dor");
        assertEquals("Dora", row(list(users, R.id.rvbot, 1), 0, R.id.ulnickname));

        // actiontype 2 is the mention picker. Tapping a row returns atuserdata as uid, name and
        // @nickname joined by |.
        Users mention = Robolectric.buildActivity(Users.class, new Intent(main, Users.class).putExtra("actiontype", 2)).setup().get();
        tap(list(mention, R.id.rvbot, 4), 3);
        settle();
        assertEquals("45|dora|@Dora", shadowOf(mention).getResultIntent().getStringExtra("atuserdata"));
    }
}
