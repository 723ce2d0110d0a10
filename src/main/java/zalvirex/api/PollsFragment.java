/*
 * Shows the polls page, built in code from the JSON reply. refreshPolls runs one PageLoadTask,
 * stores the reply in pollsJson and calls showPolls, which inflates one view per poll and fills it
 * with bindPoll. An option button calls vote, whose reply is passed back to bindPoll on the same
 * view and written into pollsJson and the polls file. sendSuggestion checks the form and posts it.
 * Both posts go through UserInfoTask.post and get the reply, or null, through a Reply callback.
 * The host must implement OnPollsChangedListener; it is told after each load while the page is
 * visible.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Page 2: the polls of pollsUrl. A poll not yet voted shows one button per option; a vote posts
 * to pollAnswerUrl and the poll then shows each option's share as a bar, with the user's choice
 * marked. The page also holds the "suggest a poll" form, posted to pollSuggestUrl.
 */
public class PollsFragment extends Fragment {

    Context context;
    LinearLayout pollsList, suggestForm;
    TextView infoText;
    Button suggestButton, suggestSendButton;
    EditText suggestQuestion, suggestOptions;
    /**
     * Set in onAttach, and never null afterwards, since attaching fails without it.
     */
    OnPollsChangedListener pollsChangedListener;
    /**
     * The last reply shown, kept so a vote can update it in the cache file.
     */
    JSONObject pollsJson = null;
    /**
     * While non-null, refreshPolls does nothing, so only one load runs at a time.
     */
    PageLoadTask pollsTask = null;

    public interface OnPollsChangedListener {
        void onPollsChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPollsChangedListener) {
            pollsChangedListener = (OnPollsChangedListener) context;
        } else {
            // A host that does not implement the listener makes attaching fail right away.
            throw new RuntimeException(context.toString() + " must implement OnPollsChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_polls, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pollsList = view.findViewById(R.id.pollslist);
        infoText = view.findViewById(R.id.pollsinfo);
        suggestForm = view.findViewById(R.id.pollsuggestform);
        suggestButton = view.findViewById(R.id.pollsuggestbtn);
        suggestSendButton = view.findViewById(R.id.pollsuggestsend);
        suggestQuestion = view.findViewById(R.id.pollsuggestquestion);
        suggestOptions = view.findViewById(R.id.pollsuggestoptions);

        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggest button toggles the form between shown and gone.
                suggestForm.setVisibility(suggestForm.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        suggestSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSuggestion();
            }
        });

        applyTheme(true);
        // The polls are loaded again each time the view is created, not only when the page becomes
        // visible.
        refreshPolls();
    }

    /**
     * A push raises AppConfig.newPollsCount; when the page comes into view with a count pending, the
     * polls are fetched again.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        // newPollsCount is a string, and "0" means nothing is pending.
        if (visible && context != null && pollsList != null && !AppConfig.newPollsCount.equals("0")) {
            refreshPolls();
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With colorsOnly false the polls are drawn again in the new theme.
     */
    public void applyTheme(boolean colorsOnly) {
        if (AppConfig.darkMode) {
            infoText.setTextColor(Color.LTGRAY);
            suggestQuestion.setTextColor(Color.WHITE);
            suggestOptions.setTextColor(Color.WHITE);
            suggestQuestion.setHintTextColor(Color.GRAY);
            suggestOptions.setHintTextColor(Color.GRAY);
        } else {
            infoText.setTextColor(Color.DKGRAY);
            suggestQuestion.setTextColor(Color.BLACK);
            suggestOptions.setTextColor(Color.BLACK);
            suggestQuestion.setHintTextColor(Color.GRAY);
            suggestOptions.setHintTextColor(Color.GRAY);
        }
        if (colorsOnly) {
            return;
        }
        if (pollsJson != null) {
            showPolls(pollsJson);
        }
    }

    public void refreshPolls() {
        if (pollsTask != null) {
            return;
        }
        // userQuery is appended so the reply carries this user's voted state. showAlert is false,
        // so no toast is shown, which is why showOffline gets a null alert.
        pollsTask = new PageLoadTask(context, AppConfig.pollsUrl + WallFragment.userQuery(), AppConfig.pollsFile, false) {
            @Override
            protected void onPostExecute(JSONObject json) {
                pollsTask = null;
                if (json != null) {
                    pollsJson = json;
                    showPolls(json);
                }
                showOffline(infoText, null);
                // The new polls are on screen: the host clears the pending count (newPollsCount) and
                // its tab badge.
                if (isMenuVisible()) {
                    pollsChangedListener.onPollsChanged();
                }
            }
        };
        pollsTask.execute();
    }

    void showPolls(JSONObject json) {
        // Old views are removed first, so drawing again (theme change, reload) does not duplicate
        // polls.
        pollsList.removeAllViews();
        try {
            JSONArray polls = json.getJSONArray("polls");
            for (int i = 0; i < polls.length(); i++) {
                View item = LayoutInflater.from(context).inflate(R.layout.pollitem, pollsList, false);
                bindPoll(item, polls.getJSONObject(i));
                pollsList.addView(item);
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, and the polls added before it stay on screen.
            e.printStackTrace();
        }
    }

    /**
     * Fills one poll view: option buttons while voted is "0", otherwise one bar per option with
     * its share (pct, a whole percent) and the option voted (voted holds its id) in bold with a
     * check mark.
     */
    void bindPoll(final View item, final JSONObject poll) throws JSONException {
        TextView question = item.findViewById(R.id.pollquestion);
        TextView totalText = item.findViewById(R.id.polltotal);
        LinearLayout options = item.findViewById(R.id.polloptions);
        // Cleared because bindPoll runs again on the same view after a vote.
        options.removeAllViews();

        final String pollId = poll.getString("id");
        question.setText(poll.getString("question"));
        String myAnswer = poll.getString("voted");
        boolean voted = !myAnswer.equals("0");
        String total = poll.getString("total");

        JSONArray opts = poll.getJSONArray("options");
        for (int i = 0; i < opts.length(); i++) {
            JSONObject opt = opts.getJSONObject(i);
            final String optionId = opt.getString("id");
            if (voted) {
                View row = LayoutInflater.from(context).inflate(R.layout.polloption, options, false);
                TextView optionText = row.findViewById(R.id.polloptiontext);
                ProgressBar bar = row.findViewById(R.id.polloptionbar);
                // pct is a whole percent string. For example, "37" sets the bar to 37 of 100 and
                // the text to the option followed by "  37%".
                int share = Integer.parseInt(opt.getString("pct"));
                bar.setProgressDrawable(ContextCompat.getDrawable(context, AppConfig.darkMode ? R.drawable.pollprogress_dark_mode : R.drawable.pollprogress));
                bar.setMax(100);
                bar.setProgress(share);
                optionText.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
                if (optionId.equals(myAnswer)) {
                    // U+2713 is the check mark that marks the user's own choice.
                    optionText.setText(opt.getString("text") + "  " + share + "% \u2713");
                    optionText.setTypeface(Typeface.DEFAULT_BOLD);
                    optionText.setTextColor(AppConfig.darkMode ? Color.WHITE : AppConfig.colorPrimary);
                } else {
                    optionText.setText(opt.getString("text") + "  " + share + "%");
                }
                options.addView(row);
            } else {
                // Option buttons are created in code. setAllCaps(false) keeps the option text as
                // written.
                Button optionButton = new Button(context);
                optionButton.setAllCaps(false);
                optionButton.setText(opt.getString("text"));
                optionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // item is passed along so that the reply redraws this same poll view.
                        vote(item, pollId, optionId);
                    }
                });
                options.addView(optionButton);
            }
        }

        // The vote total appears only after voting; before that the text is emptied.
        totalText.setText(voted ? "Votes: " + total : "");
        if (AppConfig.darkMode) {
            item.setBackgroundColor(AppConfig.colorCard);
            question.setTextColor(Color.WHITE);
            totalText.setTextColor(Color.GRAY);
        } else {
            item.setBackgroundResource(R.drawable.panelborder);
            question.setTextColor(Color.BLACK);
            totalText.setTextColor(Color.GRAY);
        }
    }

    /**
     * Sends one vote. "ok" and "already" both carry the poll with its tallies, which replaces the
     * poll on screen and in the cached reply.
     */
    void vote(final View item, final String pollId, String optionId) {
        // Voting needs the network, so offline the user gets a toast and nothing is queued.
        if (!AppUtils.isOnline(context)) {
            AppUtils.showToast("Please go online to vote", context);
            return;
        }
        // The form is the user's parameters plus pollid and answer.
        final Uri.Builder form = WallFragment.userParams()
                .appendQueryParameter("pollid", pollId)
                .appendQueryParameter("answer", optionId);
        UserInfoTask.post(AppConfig.pollAnswerUrl, form, new UserInfoTask.Reply() {
            @Override
            public void on(JSONObject reply) throws Exception {
                if (reply == null) {
                    AppUtils.showToast("Error sending your vote. Please try again", context);
                    return;
                }
                String status = reply.optString("status");
                // optString gives "" for a missing status, so a reply without one is treated as a
                // failure.
                if (!status.equals("ok") && !status.equals("already")) {
                    AppUtils.showToast("Your vote could not be saved", context);
                    return;
                }
                JSONObject poll = reply.getJSONObject("poll");
                // The poll in the reply is drawn in place of the buttons, with its tallies.
                bindPoll(item, poll);
                if (pollsJson != null) {
                    JSONArray polls = pollsJson.getJSONArray("polls");
                    // The matching poll in the stored reply is replaced, so a theme redraw or an
                    // offline load shows the vote.
                    for (int i = 0; i < polls.length(); i++) {
                        if (polls.getJSONObject(i).getString("id").equals(pollId)) {
                            polls.put(i, poll);
                        }
                    }
                    // The updated reply is written to pollsFile, the same file that the polls
                    // PageLoadTask reads when offline.
                    new ApiClient().saveJson(pollsJson.toString(), context, AppConfig.pollsFile);
                }
            }
        });
    }

    void sendSuggestion() {
        String question = suggestQuestion.getText().toString().trim();
        ArrayList<String> options = new ArrayList<>();
        // Each non-blank line becomes one trimmed option. For example, "Yes\n\n No " gives Yes and
        // No, sent as "Yes|No".
        for (String line : suggestOptions.getText().toString().split("\n")) {
            if (!line.trim().equals("")) {
                options.add(line.trim());
            }
        }
        // A question and at least two options are needed before anything is sent.
        if (question.equals("") || options.size() < 2) {
            AppUtils.showToast("Please write a question and at least two options", context);
            return;
        }
        if (!AppUtils.isOnline(context)) {
            AppUtils.showToast("Please go online to send your suggestion", context);
            return;
        }
        final Uri.Builder form = WallFragment.userParams()
                .appendQueryParameter("question", question)
                .appendQueryParameter("answers", TextUtils.join("|", options));
        UserInfoTask.post(AppConfig.pollSuggestUrl, form, new UserInfoTask.Reply() {
            @Override
            public void on(JSONObject reply) throws Exception {
                // Only status "ok" clears and hides the form; on any other reply the text stays,
                // so the user can send it again.
                if (reply != null && reply.optString("status").equals("ok")) {
                    AppUtils.showToast("Thank you! Your poll suggestion was sent", context);
                    suggestQuestion.setText("");
                    suggestOptions.setText("");
                    suggestForm.setVisibility(View.GONE);
                } else {
                    AppUtils.showToast("Your suggestion could not be sent. Please try again", context);
                }
            }
        });
    }
}
