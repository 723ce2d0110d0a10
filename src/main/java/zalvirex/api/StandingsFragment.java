/*
 * Supplies ListPageFragment with the standings URL, cache file, offline message and parsing for
 * the league table. reload routes to reloadStandings, read turns the reply's standings array into
 * StandingsRow objects and adapter wraps them in a StandingsAdapter. The callback passed to load
 * sets AppConfig.standingsLoaded.
 */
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
                JSONObject item = array.getJSONObject(i);
                // A goal count that is not a number drops only that row.
                try {
                    // viewtype goes through Integer.parseInt, so a non-numeric value there also
                    // drops just this row; a missing key instead throws JSONException, ending the
                    // loop at the outer catch with the rows read so far.
                    items.add(new StandingsRow(Integer.parseInt(item.getString("viewtype")), item.getString("c5"), item.getString("c2"),
                            item.getString("c3"), item.getString("c4"), item.getString("trend"), item.getString("c1"),
                            item.getString("gf"), item.getString("ga"), item.getString("w"),
                            item.getString("d"), item.getString("l"), item.getString("highlight"), item.getString("note")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the list even when parsing stopped early or found no array; it is then empty or
        // partial, never null.
        return items;
    }

    @Override
    RecyclerView.Adapter<?> adapter(ArrayList<StandingsRow> rows) {
        return new StandingsAdapter(rows);
    }
}
