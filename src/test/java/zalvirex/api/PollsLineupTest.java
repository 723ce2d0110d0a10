/*
 * Tests the polls tab, its badge and the lineup rating tab through MainActivity. Each test opens a
 * tab, acts through the page's buttons and text fields, and waits for the page's task field to
 * clear. It then checks both the redrawn views and the parameters the backend received. freshState
 * clears the static counts, the load flag and the saved replies, so that every test starts from a
 * new fetch.
 */
package zalvirex.api;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The polls tab and the lineup rating tab, each job run from MainActivity against the backend stand-in. */
public class PollsLineupTest extends AppTestBase {

    MainActivity main;

    @Before
    public void freshState() {
        // The counts are kept as strings. "0" means no pending badge.
        AppConfig.newPollsCount = "0";
        AppConfig.newLineupCount = "0";
        AppConfig.lineupLoaded = false;
        context().deleteFile(AppConfig.pollsFile);
        context().deleteFile(AppConfig.nextGameLineupFile);
    }

    /**
     * Same lookup as in the pages tests: it opens the page and finds it by the
     * FragmentPagerAdapter tag for its position.
     */
    Fragment openTab(int page) {
        main = startMain();
        ((ViewPager) main.findViewById(www.osfplinks.com.R.id.pager)).setCurrentItem(page, false);
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + www.osfplinks.com.R.id.pager + ":" + page);
    }

    static LinearLayout options(View poll) {
        return (LinearLayout) poll.findViewById(R.id.polloptions);
    }

    @Test
    public void voteShowsSharesWithChoiceMarkedAndStaysVoted() {
        final PollsFragment polls = (PollsFragment) openTab(2);
        // Unvoted options are drawn as Buttons. Voting replaces them with result rows, which is
        // what the wait below watches for.
        waitFor("the polls", () -> polls.pollsList.getChildCount() == 2 && polls.pollsTask == null);
        View first = polls.pollsList.getChildAt(0);
        assertEquals("Who was the man of the match against Rovers?", ((TextView) first.findViewById(R.id.pollquestion)).getText().toString());
        assertEquals(3, options(first).getChildCount());
        assertTrue(options(first).getChildAt(1) instanceof Button);

        // votes 4 / 9 / 7: a vote for "M. Striker" makes 4 / 10 / 7 of 21
        options(first).getChildAt(1).performClick();
        waitFor("the tallies", () -> !(options(polls.pollsList.getChildAt(0)).getChildAt(0) instanceof Button));
        Map<String, String> sent = last(backend.received("mobile_json_polls_answer.aspx"));
        assertEquals("1", sent.get("pollid"));
        // The request carries the option's id (12), not its position in the list.
        assertEquals("12", sent.get("answer"));

        View chosen = options(first).getChildAt(1);
        TextView chosenText = (TextView) chosen.findViewById(R.id.polloptiontext);
        // 10 of 21 votes is 47.6%, shown as 48 and used as the bar's progress. The chosen option
        // is also bold. 4 of 21 is 19.05%, shown as 19.
        assertTrue(chosenText.getText().toString().startsWith("M. Striker  48%"));
        assertEquals(Typeface.BOLD, chosenText.getTypeface().getStyle());
        assertEquals(48, ((ProgressBar) chosen.findViewById(R.id.polloptionbar)).getProgress());
        TextView other = (TextView) options(first).getChildAt(0).findViewById(R.id.polloptiontext);
        assertEquals("J. Keeper  19%", other.getText().toString());
        assertEquals(19, ((ProgressBar) options(first).getChildAt(0).findViewById(R.id.polloptionbar)).getProgress());
        assertEquals("Votes: 21", ((TextView) first.findViewById(R.id.polltotal)).getText().toString());

        // fetched again, the voted poll comes with its results and the other still asks
        polls.refreshPolls();
        waitFor("the reload", () -> polls.pollsTask == null);
        // The backend now reports the first poll as voted, so it comes back with its results,
        // while the second poll still shows buttons.
        assertFalse(options(polls.pollsList.getChildAt(0)).getChildAt(0) instanceof Button);
        assertTrue(options(polls.pollsList.getChildAt(1)).getChildAt(0) instanceof Button);
    }

    @Test
    public void pendingPollsCountClearsItsBadgeWhenThePageShowsThem() {
        main = startMain();
        AppConfig.newPollsCount = "2";
        // refreshTabs copies the pending count into the tab badge.
        main.refreshTabs();
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(www.osfplinks.com.R.id.sliding_tabs);
        assertEquals("2", tabs.pollsBadge.getText().toString());

        ((ViewPager) main.findViewById(www.osfplinks.com.R.id.pager)).setCurrentItem(2, false);
        // Showing the polls page empties the badge and sets the stored count back to "0".
        waitFor("the badge cleared", () -> tabs.pollsBadge.getText().toString().equals(""));
        assertEquals("0", AppConfig.newPollsCount);
    }

    @Test
    public void suggestAPollPostsQuestionAndOptions() {
        final PollsFragment polls = (PollsFragment) openTab(2);
        waitFor("the polls", () -> polls.pollsTask == null);
        polls.suggestButton.performClick();
        assertEquals(View.VISIBLE, polls.suggestForm.getVisibility());
        EditText question = polls.suggestQuestion;
        EditText options = polls.suggestOptions;

        // one option only: nothing is sent
        question.setText("Best goal of March?");
        // Options are read one per line. A single non-empty line is too few, so the page shows a
        // toast and sends nothing.
        options.setText("Striker volley\n");
        polls.suggestSendButton.performClick();
        assertEquals("Please write a question and at least two options", ShadowToast.getTextOfLatestToast());
        // Counted after the rejected click so that only the valid send below adds a request.
        int before = backend.received("mobile_json_polls_suggest.aspx").size();

        // Blank and trailing lines are dropped and the rest are joined with "|".
        options.setText("Striker volley\n\nKeeper long shot\n");
        polls.suggestSendButton.performClick();
        waitFor("the reply", () -> "Thank you! Your poll suggestion was sent".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, String>> sent = backend.received("mobile_json_polls_suggest.aspx");
        assertEquals(before + 1, sent.size());
        assertEquals("Best goal of March?", last(sent).get("question"));
        assertEquals("Striker volley|Keeper long shot", last(sent).get("answers"));
        assertEquals(View.GONE, polls.suggestForm.getVisibility());
    }

    @Test
    public void ratePlayersThenSeeTheirAverages() {
        final LineupFragment lineup = (LineupFragment) openTab(4);
        // The game has five players to rate. Each row shows its row of rating buttons until the
        // ratings are sent.
        waitFor("the lineup", () -> lineup.lineupList.getChildCount() == 5 && lineup.lineupTask == null);
        assertTrue(AppConfig.lineupLoaded);
        assertEquals("Olympians - Rovers", lineup.gameText.getText().toString());
        LineupBox keeper = (LineupBox) lineup.lineupList.getChildAt(0);
        assertEquals(View.VISIBLE, keeper.horizontalScroll.getVisibility());
        assertEquals(View.VISIBLE, lineup.submitButton.getVisibility());

        // nothing rated: nothing is sent
        lineup.submitButton.performClick();
        assertEquals("Please rate at least one player", ShadowToast.getTextOfLatestToast());

        keeper.valueButton1.performClick();
        // A second click on the same player replaces the first, so only the 8 is kept for the
        // keeper.
        keeper.valueButton8.performClick();
        ((LineupBox) lineup.lineupList.getChildAt(3)).valueButton6.performClick();
        lineup.submitButton.performClick();
        waitFor("the averages", () -> lineup.lineupTask == null && lineup.lineupList.getChildCount() == 5
                && ((LineupBox) lineup.lineupList.getChildAt(0)).showProgress);
        // Ratings are sent as playerId:value pairs joined by commas: the keeper (id 1) gets 8 and
        // the row 3 player (id 9) gets 6.
        assertEquals("1:8,9:6", last(backend.received("mobile_json_nextgame_lineup_answer.aspx")).get("ratings"));

        // 10 votes averaging 6.8 plus an 8 make 6.9
        LineupBox rated = (LineupBox) lineup.lineupList.getChildAt(0);
        assertEquals(View.GONE, rated.horizontalScroll.getVisibility());
        assertEquals("6.9", rated.average.getText().toString());
        assertEquals(69, rated.progressBar.getProgress());
        assertEquals(View.GONE, lineup.submitButton.getVisibility());
    }

    /**
     * Returns the most recent request to an endpoint, and fails if no request was made.
     */
    static Map<String, String> last(List<Map<String, String>> calls) {
        assertFalse(calls.isEmpty());
        return calls.get(calls.size() - 1);
    }
}
