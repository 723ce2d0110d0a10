package www.osfplinks.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import zalvirex.api.AppConfig;
import zalvirex.api.FriendsMessages;
import zalvirex.api.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, jobs 5-7: the inbox badge, private messaging and the Users screen. */
public class MessagesTest extends AppTestBase {

    @Before
    public void freshBackend() {
        backend.stop();
        backend = BackendServer.start(0);
        MyApplicationVariables.baseUrl = backend.baseUrl();
        AppConfig.pageCount = AppConfig.pageIndex = 0;
    }

    MainActivity main(String uname, String uid, String nickname) {
        context().getSharedPreferences("app_members", 0).edit().putString("app_uname", uname).putString("app_utoken", "tok-" + uname)
                .putString("app_uid", uid).putString("app_ustatus", "verified").putBoolean("app_uloggedin", true)
                .putString("app_nickname", nickname).commit();
        return startMain();
    }

    static ActivityController<FriendsMessages> open(Intent intent) {
        assertEquals(FriendsMessages.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FriendsMessages.class, intent).setup();
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static RecyclerView list(Activity a, int id, int rows) {
        RecyclerView rv = a.findViewById(id);
        waitFor(rows + " rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1900);
        return rv;
    }

    static String row(RecyclerView rv, int pos, int id) {
        return ((TextView) rv.getLayoutManager().findViewByPosition(pos).findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView rv, int pos) {
        View child = rv.getLayoutManager().findViewByPosition(pos);
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, child.getLeft() + 5, child.getTop() + 5, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, child.getLeft() + 5, child.getTop() + 5, 0));
        idle();
    }

    static void choose(int item) {
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(item);
        idle();
    }

    static int sent(String page) {
        return backend.received(page).size();
    }

    @Test
    public void messageCountsSetTheInboxBadgeAndTheRequestMarker() {
        MainActivity main = main("ann", "42", "Ann");
        waitFor("the counts", () -> AppConfig.pageCount == 2 && AppConfig.pageIndex == 1);
        assertEquals("tok-ann", backend.received("mobile_json_friends_messages_geninfo.aspx").get(0).get("utoken"));
        assertEquals(R.drawable.round_chat_bubble_2, shadowOf(main.messagesMenuItem.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.baseline_account_circle_white_24withnotification, shadowOf(main.userMenuItem.getIcon()).getCreatedFromResId());
    }

    @Test
    public void threadsRequestsAndAChatWithPushedMessages() {
        MainActivity main = main("ann", "42", "Ann");
        shadowOf(main).clickMenuItem(R.id.msginbox);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(44, started.requestCode);
        ActivityController<FriendsMessages> inboxScreen = open(started.intent);
        FriendsMessages inbox = inboxScreen.get();
        RecyclerView threads = list(inbox, R.id.fmlist, 1);
        assertEquals("Bob", row(threads, 0, R.id.fmrowtitle));
        assertEquals("2", row(threads, 0, R.id.fmrowbadge));
        assertTrue(AppConfig.cacheWindowUsed);

        inbox.findViewById(R.id.fmtabrequests).performClick();
        RecyclerView requests = list(inbox, R.id.fmlist, 1);
        assertEquals("Dora", row(requests, 0, R.id.fmrowtitle));
        requests.getLayoutManager().findViewByPosition(0).performClick();
        choose(0);
        waitFor("the accepted request", () -> sent("mobile_json_friends_acceptrequest.aspx") == 1 && AppConfig.pageIndex == 0);
        assertEquals("2", backend.received("mobile_json_friends_acceptrequest.aspx").get(0).get("id"));

        inbox.findViewById(R.id.fmtabthreads).performClick();
        threads = list(inbox, R.id.fmlist, 2);
        assertEquals("Dora", row(threads, 1, R.id.fmrowtitle));
        threads.getLayoutManager().findViewByPosition(0).performClick();
        inboxScreen.pause();
        ActivityController<FriendsMessages> chatScreen = open(shadowOf(inbox).getNextStartedActivity());
        FriendsMessages chat = chatScreen.get();
        RecyclerView messages = list(chat, R.id.fmlist, 4);
        waitFor("the read mark", () -> sent("mobile_json_friends_newmessage_readstate.aspx") == 1);
        assertTrue(AppConfig.cacheWindowActive);
        assertEquals(43, AppConfig.cacheWindowMillis);

        Bundle push = new Bundle();
        String[] data = {"collapse_key", "free_text", "fcmtype", "message", "sender", "43", "body", "On my way", "msg", "On my way",
                "msgtype", "1", "msgdate", "12/03 11:30", "msgid", "5", "msgthread", "7001"};
        for (int i = 0; i < data.length; i += 2) push.putString(data[i], data[i + 1]);
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage(push));
        messages = list(chat, R.id.fmlist, 5);
        assertEquals("On my way", row(messages, 4, R.id.fmrowtext));

        ((EditText) chat.findViewById(R.id.fmmessage)).setText("Hello Bob");
        chat.findViewById(R.id.fmsend).performClick();
        messages = list(chat, R.id.fmlist, 6);
        assertEquals("You", row(messages, 5, R.id.fmrowtitle));
        assertEquals("43", backend.received("mobile_json_friends_newmessage.aspx").get(0).get("receiver"));

        chatScreen.pause();
        assertFalse(AppConfig.cacheWindowActive);
        inboxScreen.resume();
        String[] actions = {"block", "unblock", "report", "unfriend"};
        int[] items = {0, 0, 1, 2};
        for (int i = 0; i < 4; i++) {
            list(inbox, R.id.fmlist, 2).getLayoutManager().findViewByPosition(0).performLongClick();
            choose(items[i]);
            String page = "mobile_json_friends_" + actions[i] + ".aspx";
            waitFor(actions[i], () -> sent(page) == 1);
            assertEquals("43", backend.received(page).get(0).get("receiver"));
            if (i == 0) waitFor("the blocked mark", () -> row(list(inbox, R.id.fmlist, 2), 0, R.id.fmrowtitle).equals("Bob (blocked)"));
        }

        inbox.findViewById(R.id.fmaddfriend).performClick();
        assertEquals(3, shadowOf(inbox).getNextStartedActivity().getIntExtra("actiontype", 0));
    }

    @Test
    public void usersListSearchFriendRequestAndItsRefusals() {
        MainActivity main = main("bob", "43", "Bob");
        Intent in = new Intent(main, Users.class).putExtra("actiontype", 3);
        Users users = Robolectric.buildActivity(Users.class, in).setup().get();
        RecyclerView rv = list(users, R.id.rvbot, 4);
        assertEquals("Chris", row(rv, 2, R.id.ulnickname));

        tap(rv, 2);
        assertEquals("You cannot send a friend request to a non Verified User", message());

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(rv, 3);
        assertEquals("Please go online to send this friend request", message());
        shadowOf(cm).setActiveNetworkInfo(network);

        tap(rv, 3);
        waitFor("the request", () -> sent("mobile_json_friends_newrequest.aspx") == 1);
        assertEquals("45", backend.received("mobile_json_friends_newrequest.aspx").get(0).get("receiver"));
        waitFor("the pending icon", () -> list(users, R.id.rvbot, 4).getLayoutManager().findViewByPosition(3).findViewById(R.id.ulstateicon).getVisibility() == View.VISIBLE);

        ((EditText) users.findViewById(R.id.botsearchtext)).setText("dor");
        rv = list(users, R.id.rvbot, 1);
        assertEquals("Dora", row(rv, 0, R.id.ulnickname));

        Users mention = Robolectric.buildActivity(Users.class, new Intent(main, Users.class).putExtra("actiontype", 2)).setup().get();
        tap(list(mention, R.id.rvbot, 4), 3);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals("@Dora", shadowOf(mention).getResultIntent().getStringExtra("atuser"));
        assertEquals("45|dora|@Dora", shadowOf(mention).getResultIntent().getStringExtra("atuserdata"));
    }
}
