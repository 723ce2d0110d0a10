/*
 * Robolectric tests of MainActivity start-up against the local BackendServer, each counting
 * requests as growth of the backend.received lists. One checks that the config reply replaces
 * stored values both in AppConfig and in preferences. One checks that a reply missing a key leaves
 * configPending set and is asked for again on resume. One checks that losing and regaining
 * connectivity toggles the banner and reloads the links and the message count.
 */
package www.osfplinks.com;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import backend.BackendServer;
import zalvirex.api.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up jobs of MainActivity: the remote config and the connectivity banner. */
public class CoreTest extends AppTestBase {

    /**
     * Endpoint name, used as the key for backend.received.
     */
    private static final String CONFIG = "mobile_json_app_config.aspx";

    @Before
    public void differentStoredConfig() {
        // stored values that differ from the stand-in's reply (check_msgs_interval 5, wall interval 3, in-chat ads yes)
        prefs().edit().putInt("check_msgs_interval", 99).putInt("restart_refresh_wall_interval", 42)
                .putBoolean("inChat_Ads", false).putBoolean("show_oglinks", false).commit();
    }

    @Test
    public void remoteConfigReplyIsAppliedAndStored() {
        // Requests from earlier tests stay in the list, so the count taken before startMain is the
        // index of this test's own request.
        int before = backend.received(CONFIG).size();
        MainActivity main = startMain();
        // configPending becomes false once the reply has been applied.
        waitFor("the config reply", () -> !main.configPending);

        Map<String, String> asked = backend.received(CONFIG).get(before);
        assertEquals(MyApplicationVariables.appKey, asked.get("key"));
        // Each value is checked in AppConfig and in preferences, so a reply applied only in memory
        // would fail.
        assertEquals(5, AppConfig.msgCheckInterval);
        assertEquals(3, AppConfig.wallRefreshInterval);
        assertTrue(AppConfig.inChatAds);
        assertTrue(AppConfig.showOgLinks);
        assertEquals(5, prefs().getInt("check_msgs_interval", 0));
        assertEquals(3, prefs().getInt("restart_refresh_wall_interval", 0));
        assertTrue(prefs().getBoolean("inChat_Ads", false));
        assertTrue(prefs().getBoolean("show_oglinks", false));
    }

    @Test
    public void incompleteConfigReplyIsAskedAgainOnResume() throws Exception {
        // a stand-in whose config lacks its last key
        Path data = Files.createTempDirectory("partial-backend");
        Path source = Paths.get("stubs/backend/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        Path config = data.resolve("app_config.json");
        JSONObject reply = new JSONObject(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        reply.remove("check_vendor_for_fb_ads");
        Files.write(config, reply.toString().getBytes(StandardCharsets.UTF_8));
        // The property is read when the server starts and cleared right after, so servers started
        // later use the default data.
        System.setProperty("backend.data", data.toString());
        BackendServer partial = BackendServer.start(0);
        System.clearProperty("backend.data");
        try {
            // Only baseUrl is redirected; the other URLs still lead to the class's shared server.
            MyApplicationVariables.baseUrl = partial.baseUrl();
            MainActivity main = startMain();
            // The stored value was 42 from the @Before, so reading 3 shows the reply arrived and
            // the keys before the removed one were applied.
            waitFor("the keys before the missing one", () -> prefs().getInt("restart_refresh_wall_interval", 0) == 3);
            idle();
            // Still pending with a single request: the incomplete reply is not retried until the
            // next resume.
            assertTrue(main.configPending);
            assertEquals(1, partial.received(CONFIG).size());

            // Pausing and resuming makes MainActivity request the config again, counted as the
            // second request.
            controller.pause().resume();
            waitFor("a second config request", () -> partial.received(CONFIG).size() == 2);
        } finally {
            // Stopped in finally even when an assertion fails, so this extra server does not
            // outlive the test.
            partial.stop();
        }
    }

    @Test
    public void noInternetBannerAndReloadOnReconnect() {
        // a verified user with a nickname, so the message count runs on reconnect
        context().getSharedPreferences("app_members", Context.MODE_PRIVATE).edit()
                .putBoolean("app_uloggedin", true).putString("app_ustatus", "verified")
                .putString("app_uname", "ann").putString("app_utoken", "tok-ann").putString("app_uid", "42")
                .putString("app_nickname", "Ann").commit();
        int firstLinks = backend.received("mobile_json_latest.aspx").size();
        int firstCounts = backend.received("mobile_json_friends_messages_geninfo.aspx").size();
        MainActivity main = startMain();
        // messageTask being null means the first count task has finished, so later count requests
        // can only come from the reconnect.
        waitFor("the first links and message count",
                () -> backend.received("mobile_json_latest.aspx").size() > firstLinks && main.messageTask == null
                        && backend.received("mobile_json_friends_messages_geninfo.aspx").size() > firstCounts);
        View banner = main.findViewById(R.id.nointernetinfo);

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network and sending the connectivity broadcast imitates losing the
        // connection; the banner appears on the next idle.
        shadowOf(cm).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        int links = backend.received("mobile_json_latest.aspx").size();
        int counts = backend.received("mobile_json_friends_messages_geninfo.aspx").size();
        // The saved network is restored before the second broadcast, so the app sees itself online
        // again and hides the banner.
        shadowOf(cm).setActiveNetworkInfo(network);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        waitFor("the links reload", () -> backend.received("mobile_json_latest.aspx").size() > links);
        waitFor("the message count", () -> backend.received("mobile_json_friends_messages_geninfo.aspx").size() > counts);
        List<Map<String, String>> asked = backend.received("mobile_json_friends_messages_geninfo.aspx");
        // The last count request must carry sau "1" and the token stored for the user above.
        assertEquals("1", asked.get(asked.size() - 1).get("sau"));
        assertEquals("tok-ann", asked.get(asked.size() - 1).get("utoken"));
        // Reconnecting must not close the activity.
        assertFalse(main.isFinishing());
    }
}
