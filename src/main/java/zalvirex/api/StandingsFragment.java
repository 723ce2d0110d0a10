package zalvirex.api;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Page 7: the league table from statsUrl as StandingsRows (row 0 the header, section rows, team
 * rows), shown by StandingsAdapter. The reply is kept in statsFile and shown from there offline.
 */
public class StandingsFragment extends ListPageFragment<StandingsRow> {

    public void reloadStandings(boolean showAlert) {
        load(AppConfig.statsUrl + "&lang=" + AppConfig.language, AppConfig.statsFile, showAlert,
                "You are offline. The last saved table is shown", new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.standingsLoaded = true;
                    }
                });
    }

    @Override
    void reload(boolean showAlert) {
        reloadStandings(showAlert);
    }

    @Override
    ArrayList<StandingsRow> read(JSONObject json) {
        ArrayList<StandingsRow> items = new ArrayList<>();
        try {
            JSONArray array = json.getJSONArray("standings");
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                // A goal count that is not a number drops only that row.
                try {
                    items.add(new StandingsRow(Integer.parseInt(c.getString("viewtype")), c.getString("c5"), c.getString("c2"),
                            c.getString("c3"), c.getString("c4"), c.getString("trend"), c.getString("c1"),
                            c.getString("gf"), c.getString("ga"), c.getString("w"),
                            c.getString("d"), c.getString("l"), c.getString("highlight"), c.getString("note")));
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
    RecyclerView.Adapter<?> adapter(ArrayList<StandingsRow> rows) {
        return new StandingsAdapter(rows);
    }
}
