/*
 * Loads the next game's lineup, draws one LineupBox per player, and gathers the user's picks for
 * posting. reloadLineup runs at most one PageLoadTask at a time, then stores the JSON and calls
 * showLineup. showLineup rebuilds the boxes and clears the picks. The host must implement
 * OnLineupChangedListener, and it is told after each load while the page is visible. After a
 * successful submit the lineup is fetched again.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Page 4: the next game's lineup from nextGameLineupUrl, one LineupBox per player. While
 * showaverage is "0" the user rates players 1 to 10 and submits them to lineupAnswerUrl; the
 * server then answers with showaverage "1" and each player's average, shown instead of the
 * buttons.
 */
public class LineupFragment extends Fragment {

    Context context;
    LinearLayout lineupList;
    TextView infoText, gameText;
    Button submitButton;
    OnLineupChangedListener lineupChangedListener;
    /**
     * Null until the first load succeeds. setMenuVisibility uses that to decide whether a first
     * load is still needed.
     */
    JSONObject lineupJson = null;
    /**
     * Player id to the value picked in its LineupBox, in the order picked.
     */
    LinkedHashMap<String, Integer> ratings = new LinkedHashMap<>();
    /**
     * Non-null while a fetch is running; its onPostExecute clears it.
     */
    PageLoadTask lineupTask = null;

    /**
     * Told when the lineup counter (AppConfig.newLineupCount) changes; the host updates its badge.
     */
    public interface OnLineupChangedListener {
        void onLineupChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so onPostExecute can
        // call it without a null check.
        if (context instanceof OnLineupChangedListener) {
            lineupChangedListener = (OnLineupChangedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnLineupChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the tasks and toasts. setMenuVisibility checks it because it can run before
        // onCreate.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lineup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lineupList = view.findViewById(R.id.lineuplist);
        infoText = view.findViewById(R.id.lineupinfo);
        gameText = view.findViewById(R.id.lineupgame);
        submitButton = view.findViewById(R.id.lineupsubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRatings();
            }
        });
        applyTheme(true);
        // setMenuVisibility may have run before the views existed and skipped the load, so a page
        // that is already visible loads here.
        if (isMenuVisible()) {
            reloadLineup(false);
        }
    }

    /**
     * The page loads when it first comes into view, and again when a push has raised the count.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        // Loads only when the page becomes visible, the views exist, and either nothing has loaded
        // yet or newLineupCount is not "0". Turning to the page again with a count of "0" does not
        // refetch.
        if (visible && context != null && lineupList != null && (lineupJson == null || !AppConfig.newLineupCount.equals("0"))) {
            reloadLineup(false);
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With colorsOnly false the players are drawn again in the new theme.
     */
    public void applyTheme(boolean colorsOnly) {
        if (AppConfig.darkMode) {
            infoText.setTextColor(Color.LTGRAY);
            gameText.setTextColor(Color.WHITE);
        } else {
            infoText.setTextColor(Color.DKGRAY);
            gameText.setTextColor(Color.BLACK);
        }
        if (colorsOnly) {
            return;
        }
        // Redrawing rebuilds every box, which also clears any picks not yet submitted.
        if (lineupJson != null) {
            showLineup(lineupJson);
        }
    }

    /**
     * showAlert adds a toast when only the saved lineup can be shown.
     */
    public void reloadLineup(boolean showAlert) {
        // Later calls are dropped until the running fetch finishes.
        if (lineupTask != null) {
            return;
        }
        lineupTask = new PageLoadTask(context, AppConfig.nextGameLineupUrl + WallFragment.userQuery(), AppConfig.nextGameLineupFile, showAlert) {
            @Override
            protected void onPostExecute(JSONObject json) {
                lineupTask = null;
                // showOffline runs on every completion, whether or not json is null.
                showOffline(infoText, "You are offline. The last saved lineup is shown");
                if (json != null) {
                    lineupJson = json;
                    showLineup(json);
                    AppConfig.lineupLoaded = true;
                }
                // The new lineup is on screen: the host clears the pending count (newLineupCount)
                // and its tab badge.
                if (isMenuVisible()) {
                    lineupChangedListener.onLineupChanged();
                }
            }
        };
        lineupTask.execute();
    }

    void showLineup(JSONObject json) {
        lineupList.removeAllViews();
        // Cleared together with the boxes, so picks from replaced boxes are never sent.
        ratings.clear();
        try {
            JSONObject info = json.getJSONObject("lineup");
            gameText.setText(AppUtils.toDisplayText(info.getString("game")));
            String showPlayerNumber = info.getString("showplayernumber");
            String showAverage = info.getString("showaverage");

            JSONArray players = json.getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                JSONObject item = players.getJSONObject(i);
                PlayerInfo player = new PlayerInfo(item.getString("id"), item.getString("name"), item.getString("info"),
                        item.getString("avg"), item.getString("photo"), item.getString("photoenabled"));
                LineupBox box = new LineupBox(context, player, showPlayerNumber, showAverage);
                box.setCustomEventListener(new LineupBox.CustomEventListener() {
                    @Override
                    public void onValueSelected(int selectionState, String playerid, int selectedPosition) {
                        // selectionState is not used. Picking the same player again replaces the
                        // value but keeps that player's first place in the map's order.
                        ratings.put(playerid, selectedPosition);
                    }
                });
                lineupList.addView(box);
            }
            // Submit shows only while averages are hidden and there is at least one player.
            submitButton.setVisibility(showAverage.equals("0") && players.length() > 0 ? View.VISIBLE : View.GONE);
            // Nothing here hides infoText when players are present, so it keeps whatever
            // showOffline set.
            if (players.length() == 0) {
                infoText.setText("No lineup available yet");
                infoText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the ratings as "playerId:value" pairs. After "ok" or "already" the lineup is fetched
     * again, which now carries the averages.
     */
    void submitRatings() {
        if (ratings.isEmpty()) {
            AppUtils.showToast("Please rate at least one player", context);
            return;
        }
        if (!AppUtils.isOnline(context)) {
            AppUtils.showToast("Please go online to submit your ratings", context);
            return;
        }
        StringBuilder text = new StringBuilder();
        // Example: picks "12" to 7 and then "5" to 9 give "12:7,5:9".
        for (Map.Entry<String, Integer> rating : ratings.entrySet()) {
            if (text.length() > 0) {
                text.append(",");
            }
            text.append(rating.getKey()).append(":").append(rating.getValue());
        }
        // Disabled until the reply arrives, so one tap posts the ratings only once.
        submitButton.setEnabled(false);
        final Uri.Builder form = WallFragment.userParams().appendQueryParameter("ratings", text.toString());
        UserInfoTask.post(AppConfig.lineupAnswerUrl, form, new UserInfoTask.Reply() {
            @Override
            public void on(JSONObject reply) throws Exception {
                submitButton.setEnabled(true);
                // A null reply becomes "", which takes the failure branch.
                String status = reply == null ? "" : reply.optString("status");
                if (status.equals("ok") || status.equals("already")) {
                    AppUtils.showToast("Thank you for rating the players", context);
                    // The refetch replaces the boxes and, once showaverage is "1", hides the
                    // submit button.
                    reloadLineup(false);
                } else {
                    AppUtils.showToast("Your ratings could not be sent. Please try again", context);
                }
            }
        });
    }
}
