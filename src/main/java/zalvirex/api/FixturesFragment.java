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
 * Page 3: fixtures and results from fixturesUrl, shown by FixtureAdapter. The reply is kept in
 * fixturesFile and shown from there offline.
 */
public class FixturesFragment extends Fragment {

    Context context;
    RecyclerView fixturesList;
    TextView infoText;
    ArrayList<Fixture> fixtures = null;
    FixturesLoadTask fixturesTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fixtures, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fixturesList = (RecyclerView) view.findViewById(R.id.fixtureslist);
        infoText = (TextView) view.findViewById(R.id.fixturesinfo);
        fixturesList.setLayoutManager(new LinearLayoutManager(context));
        applyTheme(true);
        if (isMenuVisible()) {
            reloadFixtures(false);
        }
    }

    /**
     * The page loads when it first comes into view.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible && context != null && fixturesList != null && fixtures == null) {
            reloadFixtures(false);
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With reload false the rows are bound again in the new theme.
     */
    public void applyTheme(boolean reload) {
        infoText.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
        if (reload) {
            return;
        }
        if (fixtures != null) {
            fixturesList.setAdapter(new FixtureAdapter(fixtures));
        }
    }

    /**
     * showAlert adds a toast when only the saved list can be shown.
     */
    public void reloadFixtures(boolean showAlert) {
        if (fixturesTask != null) {
            return;
        }
        fixturesTask = new FixturesLoadTask(showAlert);
        fixturesTask.execute();
    }

    private class FixturesLoadTask extends AsyncTask<Void, Void, ArrayList<Fixture>> {
        int errorState = 0;
        boolean offline = false;
        boolean showAlert;

        FixturesLoadTask(boolean showAlert) {
            this.showAlert = showAlert;
        }

        @Override
        protected ArrayList<Fixture> doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            JSONObject jsonObject = null;
            try {
                if (AppUtils.isOnline(context)) {
                    jsonObject = client.fetchJson(AppConfig.fixturesUrl + "&lang=" + AppConfig.language, AppConfig.clientSecret);
                    if (jsonObject != null) {
                        client.saveJson(jsonObject.toString(), context, AppConfig.fixturesFile);
                    } else {
                        jsonObject = client.loadJson(context, AppConfig.fixturesFile);
                        errorState = 2;
                    }
                } else {
                    jsonObject = client.loadJson(context, AppConfig.fixturesFile);
                    offline = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorState = 1;
            }
            if (jsonObject == null) {
                return null;
            }

            // A row with a missing key ends the list there; the rows before it are kept.
            ArrayList<Fixture> items = new ArrayList<>();
            try {
                JSONArray array = jsonObject.getJSONArray("fixtures");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    items.add(new Fixture(c.getString("date"), c.getString("home"), c.getString("hometeam"),
                            c.getString("awayteam"), c.getString("score"), c.getString("result"), c.getString("note")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<Fixture> items) {
            fixturesTask = null;
            if (items != null) {
                fixtures = items;
                fixturesList.setAdapter(new FixtureAdapter(items));
                AppConfig.fixturesLoaded = true;
            }
            if (offline || errorState == 2) {
                infoText.setText("Offline mode");
                infoText.setVisibility(View.VISIBLE);
                if (showAlert) {
                    AppUtils.showToast("You are offline. The last saved fixtures are shown", context);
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
