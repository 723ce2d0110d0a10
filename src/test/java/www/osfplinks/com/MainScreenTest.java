package www.osfplinks.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zalvirex.api.AppConfig;
import zalvirex.api.SaveNots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's own screens: first run, notifications, drawer screens, theme, next game, banner, crash, tabs. */
public class MainScreenTest extends AppTestBase {

    @Before
    public void freshState() {
        AppConfig.appType = -1;
        AppConfig.appDataCleared = false;
        AppConfig.darkMode = false;
        AppConfig.nightModeType = 0;
        AppConfig.welcomeTermsAccepted = "";
    }

    /** Every text shown in an extra window (popups), in window order. */
    private static List<String> popupTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void firstRunShowsWelcomeThenConsentThenNotificationsThenHints() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        ShadowActivity shadowMain = shadowOf(main);

        ShadowActivity.IntentForResult welcome = shadowMain.getNextStartedActivityForResult();
        assertEquals(Welcome.class.getName(), welcome.intent.getComponent().getClassName());
        assertEquals(5000, welcome.requestCode);
        Welcome welcomeScreen = Robolectric.buildActivity(Welcome.class, welcome.intent).setup().get();
        welcomeScreen.findViewById(R.id.welcomeaccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(welcomeScreen).getResultCode());
        assertTrue(welcomeScreen.isFinishing());
        assertFalse(prefs().getBoolean("whats_new_920", true));
        assertNotEquals("", prefs().getString("welcometermsaccepted", ""));
        shadowMain.receiveResult(welcome.intent, Activity.RESULT_OK, null);
        idle();

        // no ad consent stored: the consent form is on screen; the non-personalised choice
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, AppConfig.appType);
        assertEquals(1, prefs().getInt("ad_consent", -1));

        ShadowActivity.IntentForResult nots = shadowMain.getNextStartedActivityForResult();
        assertEquals(SaveNots.class.getName(), nots.intent.getComponent().getClassName());
        assertEquals(4, nots.requestCode);
        shadowMain.receiveResult(nots.intent, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // the hints over InfoTags, Notifications and User, one after the other
        assertTrue(popupTexts().toString(), popupTexts().contains("InfoTags"));
        assertFalse(popupTexts().contains("Notifications"));
    }

    @Test
    public void backingOutOfWelcomeClosesTheApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        ShadowActivity.IntentForResult welcome = shadowOf(main).getNextStartedActivityForResult();
        Welcome welcomeScreen = Robolectric.buildActivity(Welcome.class, welcome.intent).setup().get();
        welcomeScreen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcomeScreen).getResultCode());
        shadowOf(main).receiveResult(welcome.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertTrue(prefs().getBoolean("whats_new_920", true));
    }
}
