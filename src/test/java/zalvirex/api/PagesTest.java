/*
 * Drives several of MainActivity's tabs end to end. Each test resets the static AppConfig load
 * flags and saved files, opens a tab through the ViewPager, and waits until the page holds data
 * and its task field is null again. It then checks the rendered rows against the replies the test
 * backend gives. AppConfig fields are static and shared by every test in the run, so any test that
 * flips one restores it in a finally block. RecyclerView pages need an explicit layout pass before
 * their rows exist as children.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fixtures, build-your-XI, player stats and standings tabs, run from MainActivity against the backend stand-in. */
public class PagesTest extends AppTestBase {

    /**
     * Set by openTab so that tests can reach the activity's views and fragment manager after the
     * tab is shown.
     */
    MainActivity main;

    /**
     * Runs before every test so that each page fetches from the backend rather than counting as
     * already loaded or reading a reply saved by an earlier test.
     */
    @Before
    public void freshState() {
        AppConfig.fixturesLoaded = false;
        AppConfig.teamLoaded = false;
        AppConfig.statsLoaded = false;
        AppConfig.standingsLoaded = false;
        // These are the files a page's last reply is saved in. The offline test depends on the
        // fixtures file being written again by its own first load.
        for (String file : new String[]{AppConfig.fixturesFile, AppConfig.statsFile, AppConfig.playerStatsFile}) {
            context().deleteFile(file);
        }
    }

    /**
     * Starts MainActivity and jumps to the page without smooth scrolling. It then looks the
     * fragment up under the "android:switcher:<pagerId>:<position>" tag that the androidx
     * FragmentPagerAdapter gives its pages. For example, page 3 gives
     * "android:switcher:<pagerId>:3". The result is null if the adapter has not made that page.
     */
    Fragment openTab(int page) {
        main = startMain();
        ((ViewPager) main.findViewById(www.osfplinks.com.R.id.pager)).setCurrentItem(page, false);
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + www.osfplinks.com.R.id.pager + ":" + page);
    }

    /**
     * Gives the view an exact 1080×1900 size and places it at the origin, so that a RecyclerView
     * binds the rows that fit. Only after this does getChildAt(i) return the i-th shown row.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1900);
        idle();
    }

    /**
     * Reads a TextView's text by id inside one row. It throws if the id is missing or is not a
     * TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void fixturesShowDatesOpponentsScoresAndResults() {
        final FixturesFragment page = (FixturesFragment) openTab(3);
        // The page counts as loaded once rows is set and task has been cleared, which means the
        // fetch has fully finished.
        waitFor("the fixtures", () -> page.rows != null && page.task == null);
        assertTrue(AppConfig.fixturesLoaded);
        RecyclerView list = page.list;
        // The backend reply has six fixtures: played games at indexes 0 to 3, an upcoming one at 4
        // and an undated one at 5.
        assertEquals(6, list.getAdapter().getItemCount());
        layout(list);

        View won = list.getChildAt(0);
        assertEquals("Sat 01/03 17:00", text(won, R.id.fixdate));
        assertEquals("League", text(won, R.id.fixgtype));
        assertEquals("Athletic", text(won, R.id.fixt2));
        assertEquals("H", text(won, R.id.fixha));
        assertEquals("3-0", text(won, R.id.fixscore));
        assertEquals("W", text(won, R.id.fixres));
        View lost = list.getChildAt(2);
        assertEquals("City", text(lost, R.id.fixt2));
        assertEquals("A", text(lost, R.id.fixha));
        assertEquals("L", text(lost, R.id.fixres));

        // For a game not yet played, the date and competition share one field, the score is hidden
        // and the competition field is reused for the TV line.
        View next = list.getChildAt(4);
        assertEquals("Sat 15/03 19:30\nLeague", text(next, R.id.fixdate));
        assertEquals(View.GONE, next.findViewById(R.id.fixscore).getVisibility());
        assertEquals("  TV: Nova Sports", text(next, R.id.fixgtype));
        // A fixture without a date shows "TBA" in place of the date, still followed by its
        // competition.
        View undated = list.getChildAt(5);
        assertEquals("TBA\nCup final", text(undated, R.id.fixdate));
        assertEquals("Town", text(undated, R.id.fixt2));
    }

    @Test
    public void aPageShowsItsSavedReplyOffline() {
        final FixturesFragment fixtures = (FixturesFragment) openTab(3);
        waitFor("the fixtures", () -> fixtures.rows != null && fixtures.task == null);
        // Clearing rows lets the wait below detect the reload. The request count is taken first so
        // that any later fetch would show up.
        fixtures.rows = null;
        int asked = backend.received("mobile_json_fixtures.aspx").size();

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the page must not ask the backend, so it reads the reply saved by
        // the load above.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            fixtures.reloadFixtures(true);
            waitFor("the saved reply", () -> fixtures.rows != null);
        } finally {
            // Restored in finally so that a failed wait still leaves the rest of the run with the
            // network that was active before.
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        assertEquals(6, fixtures.rows.size());
        // An unchanged count proves the rows came from the saved file and not from a new request.
        assertEquals(asked, backend.received("mobile_json_fixtures.aspx").size());
        assertEquals(View.VISIBLE, fixtures.infoText.getVisibility());
        assertEquals("Offline mode", fixtures.infoText.getText().toString());
        assertEquals("You are offline. The last saved fixtures are shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buildTheTeamAndSaveItAsAnImage() {
        final TeamFragment team = (TeamFragment) openTab(5);
        waitFor("the squad", () -> team.squad != null && team.teamTask == null);
        assertTrue(AppConfig.teamLoaded);
        // The pitch always has eleven places spread over the goalkeeper, defender, midfielder and
        // forward rows. An empty place shows "+" while the circle-add setting is on.
        assertEquals(11, team.rowGoalkeeper.getChildCount() + team.rowDefenders.getChildCount()
                + team.rowMidfielders.getChildCount() + team.rowForwards.getChildCount());
        assertEquals("+", text(team.places[0], R.id.teamplaceshirt));

        // the goalkeeper's place: pick J. Keeper from the squad
        team.places[0].performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists all 12 squad players. Item 0 is J. Keeper, shirt 1, who then fills
        // place 0.
        assertEquals(12, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        idle();
        assertEquals("1", text(team.places[0], R.id.teamplaceshirt));
        assertEquals("J. Keeper", text(team.places[0], R.id.teamplacename));

        // the stand-in's settings: banner on the field and in the saved image
        assertEquals(View.VISIBLE, team.bannerText.getVisibility());
        assertEquals("Sponsored", team.bannerText.getText().toString());
        // The field is laid out first so that it has a size to draw into when the image is saved.
        layout(team.getView());
        final int[] bannerDrawn = {0};
        // This background counts every draw of the banner. Nothing else draws the view here, so
        // each increment comes from a save.
        team.bannerText.setBackground(new ColorDrawable(Color.YELLOW) {
            @Override
            public void draw(Canvas canvas) {
                bannerDrawn[0]++;
                super.draw(canvas);
            }
        });
        save(team);
        // One save drew the banner exactly once, which means it is part of the saved image.
        assertEquals(1, bannerDrawn[0]);

        AppConfig.allowLineupBuildFieldBannerAdInSave = false;
        try {
            save(team);
            // With banners barred from saving, the count stays at 1, yet the banner is still
            // visible on screen afterwards.
            assertEquals(1, bannerDrawn[0]);
            assertEquals(View.VISIBLE, team.bannerText.getVisibility());
        } finally {
            AppConfig.allowLineupBuildFieldBannerAdInSave = true;
        }
    }

    /**
     * Takes a snapshot of the picture folder, clicks save, and then finds the file name that was
     * not there before. If more than one new name appears, the last one listed is kept. The file
     * must be a non-empty PNG.
     */
    void save(TeamFragment team) {
        File dir = context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        List<String> before = Arrays.asList(dir.list());
        team.saveButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your team was saved to "));
        File saved = null;
        for (File f : dir.listFiles()) {
            if (!before.contains(f.getName())) saved = f;
        }
        assertNotNull(saved);
        assertTrue(saved.getName().endsWith(".png") && saved.length() > 0);
    }

    @Test
    public void teamPageFollowsTheLineupBuildSettings() {
        final TeamFragment team = (TeamFragment) openTab(5);
        waitFor("the squad", () -> team.squad != null && team.teamTask == null);
        try {
            AppConfig.lineupBuildShowFullNames = false;
            AppConfig.lineupBuildShowCircleAdd = false;
            AppConfig.poweredByPosition = "top";
            AppConfig.allowLineupBuildFieldBannerAd = false;
            AppConfig.showLineupBuildWebsite = false;
            // Fills place 0 with the first squad member so that the name setting can be seen.
            // applyTheme then redraws the page with the switches set above.
            team.picks[0] = team.squad.optJSONObject(0);
            team.applyTheme(false);
            // With full names off, "J. Keeper" is shown as "Keeper". With circle-add off, an empty
            // place shows "" instead of "+".
            assertEquals("Keeper", text(team.places[0], R.id.teamplacename));
            assertEquals("", text(team.places[1], R.id.teamplaceshirt));
            assertEquals(View.VISIBLE, team.poweredTop.getVisibility());
            assertEquals(View.GONE, team.poweredMiddle.getVisibility());
            assertEquals(View.GONE, team.bannerText.getVisibility());
            assertEquals(View.GONE, team.websiteText.getVisibility());

            // Turning the builder off hides the pitch and the save button and puts a notice in the
            // info text.
            AppConfig.allowLineupBuild = false;
            team.applyTheme(false);
            assertEquals(View.GONE, team.pitch.getVisibility());
            assertEquals(View.GONE, team.saveButton.getVisibility());
            assertEquals("The team builder is off at the moment", team.infoText.getText().toString());
        } finally {
            AppConfig.allowLineupBuild = true;
            AppConfig.lineupBuildShowFullNames = true;
            AppConfig.lineupBuildShowCircleAdd = true;
            AppConfig.poweredByPosition = "middle";
            AppConfig.allowLineupBuildFieldBannerAd = true;
            AppConfig.showLineupBuildWebsite = true;
        }
    }

    @Test
    public void playerStatsWithTheirLikes() {
        final StatsFragment page = (StatsFragment) openTab(6);
        waitFor("the stats", () -> page.statsJson != null && page.statsTask == null);
        assertTrue(AppConfig.statsLoaded);
        // statsList holds a row for every one of the 12 players, so its child count is the full
        // squad and needs no layout pass.
        assertEquals(12, page.statsList.getChildCount());
        View keeper = page.statsList.getChildAt(0);
        assertEquals("J. Keeper", text(keeper, R.id.statsname));
        assertTrue(text(keeper, R.id.statsdetails).startsWith("#1  GK\nGames: 24   Goals: 0"));

        final LikenolikeBox likes = (LikenolikeBox) ((LinearLayout) keeper.findViewById(R.id.statslikes)).getChildAt(0);
        // The keeper starts at 12 likes. A click sends a like and the count becomes 13 once the
        // reply arrives.
        assertEquals("12", likes.likeView.getText().toString());
        likes.likeView.performClick();
        waitFor("the new count", () -> likes.likeView.getText().toString().equals("13"));
        Map<String, String> sent = last(backend.received("mobile_json_player_stats_likesnolikes.aspx"));
        // postid is the player's id (1 for the keeper), and like=1 marks a like rather than a
        // dislike.
        assertEquals("1", sent.get("postid"));
        assertEquals("1", sent.get("like"));
    }

    @Test
    public void standingsShowHeaderSectionsTeamsAndExpandDetails() {
        final StandingsFragment page = (StandingsFragment) openTab(7);
        waitFor("the table", () -> page.rows != null && page.task == null);
        assertTrue(AppConfig.standingsLoaded);
        RecyclerView list = page.list;
        layout(list);

        // Row 0 is the header, which hides its details row. Row 1 is a section title that hides
        // the position column. Teams start at row 2.
        assertEquals("Team", text(list.getChildAt(0), R.id.omada));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.morerow).getVisibility());
        View section = list.getChildAt(1);
        assertEquals("Champions group", text(section, R.id.omada));
        assertEquals(View.GONE, section.findViewById(R.id.row).getVisibility());

        View first = list.getChildAt(2);
        assertEquals("1", text(first, R.id.row));
        assertEquals("Olympians", text(first, R.id.omada));
        assertEquals("55", text(first, R.id.points));
        View details = first.findViewById(R.id.extravath);
        assertEquals(View.GONE, details.getVisibility());
        // Clicking the row toggles its details: the first click shows the goal difference, draws,
        // losses and wins, and the second hides them again.
        first.findViewById(R.id.vathrowid).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(": +31", text(first, R.id.goalsdif));
        assertEquals(": 4", text(first, R.id.draws));
        assertEquals(": 3", text(first, R.id.loses));
        assertEquals(": 17", text(first, R.id.wins));
        first.findViewById(R.id.vathrowid).performClick();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void pagesTakeTheDarkThemeWhenMainActivitySwitchesIt() {
        final StandingsFragment standings = (StandingsFragment) openTab(7);
        // Polls is page 2. The test waits for both pages to finish loading so that each has rows
        // to recolour.
        final PollsFragment polls = (PollsFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + www.osfplinks.com.R.id.pager + ":2");
        waitFor("the table and the polls", () -> standings.rows != null && standings.task == null
                && polls.pollsList.getChildCount() > 0 && polls.pollsTask == null);
        try {
            NavigationView nav = main.findViewById(www.osfplinks.com.R.id.nav_view);
            // Choosing night mode starts an activity for a result. Setting nightModeType before
            // that result is delivered lets MainActivity switch darkMode on when it handles
            // RESULT_OK.
            main.onNavigationItemSelected(nav.getMenu().findItem(www.osfplinks.com.R.id.nav_night_mode));
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            AppConfig.nightModeType = 1;
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
            idle();
            assertTrue(AppConfig.darkMode);

            assertEquals(AppConfig.colorCard, ((ColorDrawable) polls.pollsList.getChildAt(0).getBackground()).getColor());
            layout(standings.list);
            // After the switch, both the poll cards and the standings rows use
            // AppConfig.colorCard, and team names turn light grey.
            View team = standings.list.getChildAt(3);
            assertEquals(AppConfig.colorCard, ((ColorDrawable) team.findViewById(R.id.vathrowid).getBackground()).getColor());
            assertEquals(Color.LTGRAY, ((TextView) team.findViewById(R.id.omada)).getCurrentTextColor());
        } finally {
            // The static flags and the saved preferences are reset so that later tests start in
            // light mode. commit writes the preferences before the test ends.
            AppConfig.darkMode = false;
            AppConfig.nightModeType = 0;
            prefs().edit().putBoolean("night_mode", false).putInt("night_mode_type", 0).commit();
        }
    }

    /**
     * Returns the parameters of the most recent request in the list, and fails first if no request
     * was made.
     */
    static Map<String, String> last(List<Map<String, String>> calls) {
        assertFalse(calls.isEmpty());
        return calls.get(calls.size() - 1);
    }
}
