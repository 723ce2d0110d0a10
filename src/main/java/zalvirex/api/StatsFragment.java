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
        statsList = (LinearLayout) view.findViewById(R.id.statslist);
        infoText = (TextView) view.findViewById(R.id.statsinfo);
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
        if (visible && context != null && statsList != null && statsJson == null) {
            refreshStats();
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With reload false the players are drawn again in the new theme.
     */
    public void applyTheme(boolean reload) {
        infoText.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
        if (reload) {
            return;
        }
        if (statsJson != null) {
            showStats(statsJson);
        }
    }

    public void refreshStats() {
        if (statsTask != null) {
            return;
        }
        statsTask = new PageLoadTask(context, AppConfig.playerStatsUrl + WallFragment.userQuery(), AppConfig.playerStatsFile, false) {
            @Override
            protected void onPostExecute(JSONObject json) {
                statsTask = null;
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
        statsList.removeAllViews();
        try {
            JSONArray players = json.getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                JSONObject c = players.getJSONObject(i);
                View row = LayoutInflater.from(context).inflate(R.layout.statsplayerrow, statsList, false);
                TextView name = (TextView) row.findViewById(R.id.statsname);
                TextView details = (TextView) row.findViewById(R.id.statsdetails);
                LinearLayout likes = (LinearLayout) row.findViewById(R.id.statslikes);

                name.setText(c.getString("name"));
                details.setText("#" + c.getString("number") + "  " + c.getString("position") + "\n"
                        + "Games: " + c.getString("apps") + "   Goals: " + c.getString("goals") + "   Assists: " + c.getString("assists")
                        + "   Minutes: " + c.getString("mins") + "   Cards: " + c.getString("yellow") + "/" + c.getString("red"));
                name.setTextColor(AppConfig.darkMode ? Color.WHITE : Color.BLACK);
                details.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);

                LikenolikeBox likeBox = new LikenolikeBox(context, 0f, c.getString("id"), 1);
                likeBox.setLikes(c.getString("likes"));
                likeBox.setNoLikes(c.getString("nolikes"));
                likeBox.setMyLike(c.getString("mylike"));
                likes.addView(likeBox);

                statsList.addView(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
