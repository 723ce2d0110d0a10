package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Page 7: the league table from statsUrl as StandingsRows (row 0 the header, section rows, team
 * rows), shown by StandingsAdapter. The reply is kept in statsFile and shown from there offline.
 */
public class StandingsFragment extends Fragment {

    Context context;
    RecyclerView standingsList;
    TextView infoText;
    ArrayList<StandingsRow> rows = null;
    StandingsLoadTask standingsTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_standings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        standingsList = (RecyclerView) view.findViewById(R.id.standingslist);
        infoText = (TextView) view.findViewById(R.id.standingsinfo);
        standingsList.setLayoutManager(new LinearLayoutManager(context));
        applyTheme(true);
        if (isMenuVisible()) {
            reloadStandings(false);
        }
    }

    /**
     * The page loads when it first comes into view.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible && context != null && standingsList != null && rows == null) {
            reloadStandings(false);
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With reload false the rows are made again in the new theme (the row
     * holders take their background when created).
     */
    public void applyTheme(boolean reload) {
        infoText.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
        if (reload) {
            return;
        }
        if (rows != null) {
            standingsList.setAdapter(new StandingsAdapter(rows));
        }
    }

    /**
     * showAlert adds a toast when only the saved table can be shown.
     */
    public void reloadStandings(boolean showAlert) {
        if (standingsTask != null) {
            return;
        }
        standingsTask = new StandingsLoadTask(showAlert);
        standingsTask.execute();
    }

    private class StandingsLoadTask extends AsyncTask<Void, Void, ArrayList<StandingsRow>> {
        int errorState = 0;
        boolean offline = false;
        boolean showAlert;

        StandingsLoadTask(boolean showAlert) {
            this.showAlert = showAlert;
        }

        @Override
        protected ArrayList<StandingsRow> doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            JSONObject jsonObject = null;
            try {
                if (AppUtils.isOnline(context)) {
                    jsonObject = client.fetchJson(AppConfig.statsUrl + "&lang=" + AppConfig.language, AppConfig.clientSecret);
                    if (jsonObject != null) {
                        client.saveJson(jsonObject.toString(), context, AppConfig.statsFile);
                    } else {
                        jsonObject = client.loadJson(context, AppConfig.statsFile);
                        errorState = 2;
                    }
                } else {
                    jsonObject = client.loadJson(context, AppConfig.statsFile);
                    offline = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorState = 1;
            }
            if (jsonObject == null) {
                return null;
            }

            ArrayList<StandingsRow> items = new ArrayList<>();
            try {
                JSONArray array = jsonObject.getJSONArray("standings");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    // StandingsAdapter shows the losses field in the draws cell and the draws
                    // field in the losses cell (marked "swapped" there), so the two go in
                    // crosswise here. A goal count that is not a number drops only that row.
                    try {
                        items.add(new StandingsRow(Integer.parseInt(c.getString("viewtype")), c.getString("c5"), c.getString("c2"),
                                c.getString("c3"), c.getString("c4"), c.getString("trend"), c.getString("c1"),
                                c.getString("gf"), c.getString("ga"), c.getString("w"),
                                c.getString("l"), c.getString("d"), c.getString("highlight"), c.getString("note")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<StandingsRow> items) {
            standingsTask = null;
            if (items != null) {
                rows = items;
                standingsList.setAdapter(new StandingsAdapter(items));
                AppConfig.standingsLoaded = true;
            }
            if (offline || errorState == 2) {
                infoText.setText("Offline mode");
                infoText.setVisibility(View.VISIBLE);
                if (showAlert) {
                    AppUtils.showToast("You are offline. The last saved table is shown", context);
                }
            } else {
                infoText.setVisibility(View.GONE);
            }
            if (errorState == 1) {
                AppUtils.showToast("Error retrieving data. Click refresh to try again", context);
            }
        }
    }
}
