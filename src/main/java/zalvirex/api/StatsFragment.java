/*
 * Shows the players of the stats reply, one inflated row per player with a details line and a like
 * box. The first time the page is visible with its view in place, refreshStats starts a
 * PageLoadTask. Its result is kept in statsJson, drawn by showStats and used again by applyTheme
 * to redraw in a new theme. A failed load leaves statsJson null, so the next showing of the page
 * tries again.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page 6: the players' stats from playerStatsUrl, each with its like/dislike pair (a
 * LikenolikeBox of kind 1, which posts to playerStatsLikeUrl). The reply is kept in
 * playerStatsFile and shown from there offline.
 */
public class StatsFragment extends Fragment {

    Context context;
    LinearLayout statsList;
    TextView infoText;
    /**
     * Last reply that loaded; null until then, which is what lets setMenuVisibility start a load.
     */
    JSONObject statsJson = null;
    PageLoadTask statsTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statsList = view.findViewById(R.id.statslist);
        infoText = view.findViewById(R.id.statsinfo);
        applyTheme(true);
        if (isMenuVisible()) {
            refreshStats();
        }
    }

    /**
     * The page loads when it first comes into view.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        // context and statsList are null before onCreate and onViewCreated run, so an early
        // visibility call waits for onViewCreated, which loads when the page is already visible.
        if (visible && context != null && statsList != null && statsJson == null) {
            refreshStats();
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With colorsOnly false the players are drawn again in the new theme.
     */
    public void applyTheme(boolean colorsOnly) {
        infoText.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
        // Names and details get their colours only inside showStats, so a full theme change needs
        // the rows drawn again.
        if (colorsOnly) {
            return;
        }
        if (statsJson != null) {
            showStats(statsJson);
        }
    }

    public void refreshStats() {
        // One load at a time; statsTask is cleared in onPostExecute, whether the load worked or
        // not.
        if (statsTask != null) {
            return;
        }
        statsTask = new PageLoadTask(context, AppConfig.playerStatsUrl + WallFragment.userQuery(), AppConfig.playerStatsFile, false) {
            @Override
            protected void onPostExecute(JSONObject json) {
                statsTask = null;
                // A null result keeps whatever rows are already on screen.
                if (json != null) {
                    statsJson = json;
                    showStats(json);
                    AppConfig.statsLoaded = true;
                }
                showOffline(infoText, null);
            }
        };
        statsTask.execute();
    }

    void showStats(JSONObject json) {
        // Clearing first keeps a redraw from adding a second copy of every row.
        statsList.removeAllViews();
        try {
            JSONArray players = json.getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                JSONObject player = players.getJSONObject(i);
                View row = LayoutInflater.from(context).inflate(R.layout.statsplayerrow, statsList, false);
                TextView name = row.findViewById(R.id.statsname);
                TextView details = row.findViewById(R.id.statsdetails);
                LinearLayout likes = row.findViewById(R.id.statslikes);

                name.setText(player.getString("name"));
                // Example: number 9, position FW, 20 apps, 7 goals, 3 assists, 1650 mins, 2 yellow
                // and 0 red give "#9  FW", then "Games: 20   Goals: 7   Assists: 3   Minutes: 1650
                // Cards: 2/0".
                details.setText("#" + player.getString("number") + "  " + player.getString("position") + "\n"
                        + "Games: " + player.getString("apps") + "   Goals: " + player.getString("goals") + "   Assists: " + player.getString("assists")
                        + "   Minutes: " + player.getString("mins") + "   Cards: " + player.getString("yellow") + "/" + player.getString("red"));
                name.setTextColor(AppConfig.darkMode ? Color.WHITE : Color.BLACK);
                details.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);

                LikenolikeBox likeBox = new LikenolikeBox(context, 0f, player.getString("id"), 1);
                likeBox.setLikes(player.getString("likes"));
                likeBox.setNoLikes(player.getString("nolikes"));
                likeBox.setMyLike(player.getString("mylike"));
                likes.addView(likeBox);

                statsList.addView(row);
            }
        } catch (Exception e) {
            // A missing field ends the loop here; players already added stay on screen.
            e.printStackTrace();
        }
    }
}
