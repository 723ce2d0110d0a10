/*
 * Gives ListPageFragment the fixtures page's URL, cache file, JSON parsing and adapter; the base
 * class does the loading. reload() from the base class ends in reloadFixtures, and the Runnable
 * handed to load sets AppConfig.fixturesLoaded.
 */
package zalvirex.api;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Page 3: fixtures and results from fixturesUrl, shown by FixtureAdapter. The reply is kept in
 * fixturesFile and shown from there offline.
 */
public class FixturesFragment extends ListPageFragment<Fixture> {

    public void reloadFixtures(boolean showAlert) {
        // The language is joined with "&", so fixturesUrl must already carry a query string.
        load(AppConfig.fixturesUrl + "&lang=" + AppConfig.language, AppConfig.fixturesFile, showAlert,
                "You are offline. The last saved fixtures are shown", new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.fixturesLoaded = true;
                    }
                });
    }

    @Override
    void reload(boolean showAlert) {
        reloadFixtures(showAlert);
    }

    /**
     * A row with a missing key ends the list there; the rows before it are kept.
     */
    @Override
    ArrayList<Fixture> read(JSONObject json) {
        ArrayList<Fixture> items = new ArrayList<>();
        try {
            // A reply without a "fixtures" array is caught below and yields an empty list rather
            // than an error.
            JSONArray array = json.getJSONArray("fixtures");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new Fixture(item.getString("date"), item.getString("home"), item.getString("hometeam"),
                        item.getString("awayteam"), item.getString("score"), item.getString("result"), item.getString("note")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    RecyclerView.Adapter<?> adapter(ArrayList<Fixture> rows) {
        return new FixtureAdapter(rows);
    }
}
