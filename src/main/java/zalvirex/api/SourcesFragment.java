/*
 * Shows every available source as a switch and saves each flip straight away. reloadContent starts
 * a SourcesTask that fetches the source list from the server, or reads the last saved copy, and
 * merges in the user's stored choices; onPostExecute hands the resulting rows to
 * SourceSwitchAdapter. Flipping a switch writes into the shared row array and calls saveChoices,
 * which copies all rows into AppConfig.sourceStates, saves them and recomputes the checked and
 * unchecked key lists.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The list of LinksSources: every source with a switch. A change is saved at once into
 * AppConfig.sourceStates and userSavedSourcesFile, the usources/uexsources lists are rebuilt and the
 * screen's result becomes RESULT_OK, so page 0 reloads when it closes.
 */
public class SourcesFragment extends Fragment {

    Context context;
    ListView sourcesList;
    TextView infoText;
    // each row: id, name, "1" shown or "0" hidden
    ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Non-null only while a load runs; reloadContent uses it to drop overlapping requests.
     */
    SourcesTask sourcesTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.links_sources_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sourcesList = view.findViewById(R.id.linkssourceslist);
        infoText = view.findViewById(R.id.linkssourcesinfo);
        reloadContent(true, false);
    }

    /**
     * Loads the list again: online from the user sources URL (kept in userSourcesFile), offline
     * from that file, with a toast when showAlert is set. scrollToTop brings the list back to its
     * first row.
     */
    public void reloadContent(boolean showAlert, boolean scrollToTop) {
        // A call made while a load is running is ignored entirely, including its showAlert and
        // scrollToTop flags.
        if (sourcesTask != null) {
            return;
        }
        sourcesTask = new SourcesTask(showAlert, scrollToTop);
        sourcesTask.execute();
    }

    // saves every row's state as the user's choice
    void saveChoices() {
        // Every row is written, not only the one flipped, so each listed source gets a stored
        // state that overrides the server default on later loads.
        for (String[] row : rows) {
            AppConfig.sourceStates.put(row[0], row[2]);
        }
        AppUtils.saveMap(AppConfig.sourceStates, context, AppConfig.userSavedSourcesFile);
        AppConfig.checkedSources = AppUtils.joinKeysWithValue(AppConfig.sourceStates, "1");
        AppConfig.uncheckedSources = AppUtils.joinKeysWithValue(AppConfig.sourceStates, "0");
        // getActivity is null once the fragment is detached; the choices are still saved but no
        // result is set then.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private class SourcesTask extends AsyncTask<Void, Void, ArrayList<String[]>> {
        boolean showAlert;
        boolean scrollToTop;
        /**
         * Set whenever the rows come from userSourcesFile rather than a fresh reply; onPostExecute
         * shows the offline note and the optional toast from it.
         */
        boolean offline = false;

        SourcesTask(boolean showAlert, boolean scrollToTop) {
            this.showAlert = showAlert;
            this.scrollToTop = scrollToTop;
        }

        @Override
        protected ArrayList<String[]> doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            JSONObject jsonObject = null;
            try {
                // A null reply from fetchJson falls back to the saved file, while a thrown
                // exception leaves jsonObject null and the task returns null.
                if (AppUtils.isOnline(context)) {
                    jsonObject = client.fetchJson(AppConfig.baseUrl + "mobile_json_user_sources.aspx?key=" + AppConfig.appKey + "&lang=" + AppConfig.language, AppConfig.clientSecret);
                    if (jsonObject != null) {
                        client.saveJson(jsonObject.toString(), context, AppConfig.userSourcesFile);
                    } else {
                        jsonObject = client.loadJson(context, AppConfig.userSourcesFile);
                        offline = true;
                    }
                } else {
                    jsonObject = client.loadJson(context, AppConfig.userSourcesFile);
                    offline = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonObject == null) {
                return null;
            }
            ArrayList<String[]> items = new ArrayList<>();
            try {
                // A missing key throws JSONException, which ends the loop at the outer catch; the
                // rows already read are still returned, so a broken entry shortens the list.
                JSONArray array = jsonObject.getJSONArray("sources");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    String id = c.getString("id");
                    // the user's saved choice wins over the server's default
                    String checked = AppConfig.sourceStates.containsKey(id) ? AppConfig.sourceStates.get(id) : c.getString("checked");
                    // Row layout is {id, source name, state}; any state other than exactly "1" is
                    // stored as "0".
                    items.add(new String[]{id, c.getString("source"), "1".equals(checked) ? "1" : "0"});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<String[]> items) {
            // Cleared before the isAdded check so a later reloadContent can start even when this
            // result is thrown away.
            sourcesTask = null;
            if (!isAdded()) {
                return;
            }
            if (items != null) {
                // The adapter is built over this same list, so switch changes write into rows and
                // saveChoices sees them.
                rows = items;
                sourcesList.setAdapter(new SourceSwitchAdapter());
                if (scrollToTop) {
                    sourcesList.setSelection(0);
                }
            }
            // Null items show the none text and offline rows show the offline text; after a fresh
            // reply the note is hidden, so the offline text set on it is not seen.
            infoText.setVisibility(items == null || offline ? View.VISIBLE : View.GONE);
            infoText.setText(items == null ? R.string.links_sources_none : R.string.links_sources_offline);
            if (showAlert && (items == null || offline)) {
                AppUtils.showToast(getResources().getString(R.string.offalert_en), context);
            }
        }
    }

    private class SourceSwitchAdapter extends ArrayAdapter<String[]> {

        SourceSwitchAdapter() {
            super(context, 0, rows);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Switch row = (Switch) convertView;
            if (row == null) {
                row = (Switch) LayoutInflater.from(context).inflate(R.layout.links_source_row, parent, false);
            }
            final String[] item = getItem(position);
            // Cleared before setChecked so refilling a recycled switch does not fire the listener
            // bound to its previous row and save that row's state.
            row.setOnCheckedChangeListener(null);
            row.setText(item[1]);
            row.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
            row.setChecked(item[2].equals("1"));
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // item is the String[] held in rows, so this edit is what saveChoices reads
                    // back.
                    item[2] = isChecked ? "1" : "0";
                    saveChoices();
                }
            });
            return row;
        }
    }
}
