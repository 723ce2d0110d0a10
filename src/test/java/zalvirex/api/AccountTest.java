package zalvirex.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;
import www.osfplinks.com.MyApplicationVariables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, jobs 1-4: the device's account, log in / register, the profile screen and NicknameTask. */
public class AccountTest extends AppTestBase {

    @Before
    public void freshBackend() {
        backend.stop();
        backend = BackendServer.start(0);
        MyApplicationVariables.baseUrl = backend.baseUrl();
        AppConfig.skipUserSync = false;
    }

    static void signedIn(String uname, String token, String uid, String status, String nickname) {
        context().getSharedPreferences("app_members", 0).edit().putString("app_uname", uname).putString("app_utoken", token)
                .putString("app_uid", uid).putString("app_ustatus", status).putBoolean("app_uloggedin", true)
                .putString("app_nickname", nickname).commit();
    }

    static String member(String key) {
        return context().getSharedPreferences("app_members", 0).getAll().get(key) + "";
    }

    static String header(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.textViewUser)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The screen main started for the given request code, opened. */
    static <T extends Activity> T opened(MainActivity main, Class<T> screen, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    /** Waits for the screen to finish with RESULT_OK and hands its result to main. */
    static Intent returned(MainActivity main, Activity screen) {
        waitFor("the screen to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, data);
        idle();
        return data;
    }

    @Test
    public void guestAccountOfTheDeviceIsFetchedAtStart() {
        MainActivity main = startMain();
        waitFor("the device's account", () -> AppConfig.userId.startsWith("guest"));
        assertEquals(AppConfig.userId, member("app_uname"));
        assertEquals(AppConfig.timeZone, member("app_utoken"));
        assertEquals(AppConfig.currentNickname, member("app_uid"));
        assertEquals("guest", member("app_ustatus"));
        assertEquals("false", member("app_uloggedin"));
        assertEquals(AppUtils.getUniqueDeviceId(context()), backend.received("mobile_json_app_user_info.aspx").get(0).get("deviceid"));
        assertEquals("User (Guest)", header(main));
    }

    @Test
    public void guestLogsInThroughTheProfileAndAWrongPasswordIsRefused() {
        MainActivity main = startMain();
        waitFor("the device's account", () -> !AppConfig.timeZone.equals(""));
        shadowOf(main).clickMenuItem(R.id.menuuser);
        FragmentWall_Nickname profile = opened(main, FragmentWall_Nickname.class, MyApplicationVariables.profileRequestCode);
        assertEquals(View.GONE, profile.findViewById(R.id.nicklogout).getVisibility());
        click(profile, R.id.nicklogin);
        assertEquals("gotologin", returned(main, profile).getStringExtra("action"));

        User_Login login = opened(main, User_Login.class, AppConfig.loginRequestCode);
        type(login, R.id.loginuname, "ann");
        type(login, R.id.loginupass, "nope");
        click(login, R.id.loginbutton);
        waitFor("the refusal", () -> text(login, R.id.loginmessage).equals("The password is not correct"));
        assertFalse(login.isFinishing());

        type(login, R.id.loginupass, "pass123");
        click(login, R.id.loginbutton);
        returned(main, login);
        assertEquals("ann", member("app_uname"));
        assertEquals("tok-ann", member("app_utoken"));
        assertEquals("true", member("app_uloggedin"));
        assertEquals("Ann (Verified)", header(main));
        assertEquals("Dear Ann, welcome to " + main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertEquals(FragmentWall_Nickname.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationIsActivatedAndAForgottenPasswordIsSent() {
        MainActivity main = startMain();
        User_Login login = Robolectric.buildActivity(User_Login.class).setup().get();
        click(login, R.id.loginforgot);
        type(login, R.id.loginuname, "ann@club.test");
        click(login, R.id.loginbutton);
        waitFor("the new password", () -> text(login, R.id.loginmessage).equals("A new password has been sent to your email"));

        main.startActivityForResult(new Intent(main, User_Login.class), AppConfig.loginRequestCode);
        User_Login register = opened(main, User_Login.class, AppConfig.loginRequestCode);
        click(register, R.id.loginregister);
        type(register, R.id.loginuname, "newfan");
        type(register, R.id.loginemail, "newfan@club.test");
        type(register, R.id.loginupass, "secret1");
        click(register, R.id.loginbutton);
        waitFor("the activation step", () -> register.findViewById(R.id.logincode).getVisibility() == View.VISIBLE);
        assertEquals("pending_new", member("app_ustatus"));
        type(register, R.id.logincode, "9999");
        click(register, R.id.loginbutton);
        waitFor("the wrong code", () -> text(register, R.id.loginmessage).equals("The activation code is not correct"));
        type(register, R.id.logincode, "1234");
        click(register, R.id.loginbutton);
        returned(main, register);
        assertEquals("verified", member("app_ustatus"));
        assertEquals("Dear newfan, welcome to " + main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nicknameIsSavedOnlyWhenFreeAndLogoutReturnsToGuest() {
        signedIn("ann", "tok-ann", "42", "verified", "Ann");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menuuser);
        FragmentWall_Nickname profile = opened(main, FragmentWall_Nickname.class, AppConfig.nicknameRequestCode);
        assertEquals("Nickname: Ann", text(profile, R.id.nickcurrent));
        type(profile, R.id.nickedit, "Bob");
        click(profile, R.id.nicksave);
        waitFor("the taken nickname", () -> text(profile, R.id.nickmessage).startsWith("This nickname is already in use"));
        type(profile, R.id.nickedit, "Annie");
        click(profile, R.id.nicksave);
        waitFor("the saved nickname", () -> text(profile, R.id.nickcurrent).equals("Nickname: Annie"));
        assertEquals("Annie", member("app_nickname"));
        assertEquals("Annie", AppConfig.countryCode);

        click(profile, R.id.nicklogout);
        assertEquals("logout", returned(main, profile).getStringExtra("action"));
        assertEquals("User (Guest)", header(main));
        waitFor("a guest account again", () -> member("app_uname").startsWith("guest"));
        assertFalse(AppConfig.isLoggedIn);
    }

    @Test
    public void pendingAccountIsActivatedFromTheProfile() {
        signedIn("chris", "tok-chris", "44", "pending_new", "Chris");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menuuser);
        FragmentWall_Nickname profile = opened(main, FragmentWall_Nickname.class, AppConfig.nicknameRequestCode);
        type(profile, R.id.nickcode, "1234");
        click(profile, R.id.nickactivate);
        assertEquals("activated", returned(main, profile).getStringExtra("action"));
        assertEquals("verified", AppConfig.guestName);
        assertEquals("Chris (Verified)", header(main));
    }

    @Test
    public void accountIsDeletedFromTheProfile() {
        signedIn("ann", "tok-ann", "42", "verified", "Ann");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menuuser);
        FragmentWall_Nickname profile = opened(main, FragmentWall_Nickname.class, AppConfig.nicknameRequestCode);
        click(profile, R.id.nickdelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("logout", returned(main, profile).getStringExtra("action"));
        assertEquals("deleted", member("app_ustatus"));
        assertFalse(AppConfig.isLoggedIn);
        assertEquals("User (Guest)", header(main));
        assertEquals("{deleted}|42", AdImpressionTracker.send(AppConfig.wallNicknameUrl + "&nname=Ann", AppConfig.clientSecret));
    }

    @Test
    public void nicknameTaskFollowsARenameAndADeletionElsewhere() throws Exception {
        signedIn("ann", "tok-ann", "42", "verified", "Ann");
        MainActivity main = startMain();
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1900);
        for (int i = 0; i < 40; i++) { idle(); try { Thread.sleep(50); } catch (Exception e) {} }
        System.out.println("DBG " + header(main) + "|" + AppConfig.countryCode + "|" + AppConfig.currentNickname + "|" + AppConfig.userId + "|" + AppConfig.skipUserSync + "|" + backend.received("mobile_json_wall_nicknameinfo.aspx") + "|" + main.getSupportFragmentManager().getFragments());
        waitFor("the nickname check", () -> header(main).equals("Ann (Guest)"));

        Uri.Builder ann = new Uri.Builder().appendQueryParameter("utoken", "tok-ann");
        UserInfoTask.post(AppConfig.saveUserUrl, ann.appendQueryParameter("nickname", "Annie"));
        nicknamePush();
        waitFor("the new nickname", () -> AppConfig.countryCode.equals("Annie"));
        System.out.println("DBG " + context().getSharedPreferences("app_members", 0).getAll() + " " + main.getSharedPreferences("app_members", 0).getAll());
        assertEquals("Annie", member("app_nickname"));
        assertEquals("Annie (Guest)", header(main));

        UserInfoTask.post(AppConfig.deleteAccountUrl, ann);
        nicknamePush();
        waitFor("the deletion", () -> member("app_ustatus").equals("deleted"));
        assertFalse(AppConfig.isLoggedIn);
        assertEquals("User (Guest)", header(main));
    }

    static void nicknamePush() {
        AppConfig.sortOrder = 1;
        AppConfig.lastSyncToken = AppConfig.currentNickname;
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("push.not.received.nicknamerequest"));
        idle();
    }
}
