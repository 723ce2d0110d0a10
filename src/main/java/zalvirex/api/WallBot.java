/*
 * Lists info tags from the server and opens the one tapped. onCreate wires the list and the search
 * box and, when the actiontype extra is 1 (the default), starts a TagsTask with an empty search.
 * Each TagsTask fetches the full tag list, or the result for a typed search, and parses it into
 * maps keyed id, title, mode, type and descr. Back on the UI thread, the task swaps these into
 * tags and a two-line SimpleAdapter. A tapped row is looked up by position in tags and handed to
 * TagLauncher.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * InfoTags (extra "actiontype" 1): the list of info tags from AppConfig.infoTagsUrl, searchable by
 * text; a tapped tag opens through TagLauncher. The full list is kept in infoTagsFile for offline use.
 */
public class WallBot extends AppCompatActivity {

    ListView tagsList;
    TextView infoText;
    EditText searchText;
    /**
     * Only the value 1 triggers the initial load; any other actiontype leaves the list empty until
     * a search is submitted.
     */
    int actionType = 1;
    /**
     * Replaced whole by each successful TagsTask. The click listener indexes into it, so it must
     * stay the same list the adapter shows.
     */
    ArrayList<HashMap<String, String>> tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_wallbot);
        actionType = getIntent().getIntExtra("actiontype", 1);
        tagsList = findViewById(R.id.wallbotlist);
        infoText = findViewById(R.id.wallbotinfo);
        searchText = findViewById(R.id.wallbotsearch);
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> tag = tags.get(position);
                new TagLauncher(WallBot.this, tag.get("id"), tag.get("title"), tag.get("mode"), tag.get("type"));
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Only the keyboard's search action submits. The text is trimmed, so an
                    // all-space entry becomes an empty search and reloads the full list.
                    new TagsTask(WallBot.this, v.getText().toString().trim()).execute();
                    return true;
                }
                return false;
            }
        });
        if (actionType == 1) {
            new TagsTask(this, "").execute();
        }
    }

    private class TagsTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        private final Context context;
        private final String search;

        TagsTask(Context context, String search) {
            this.context = context;
            this.search = search;
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            JSONObject jsonObject = null;
            try {
                // Online, the empty search fetches the full list and caches it in infoTagsFile. A
                // non-empty search adds the URL-encoded squery parameter and is never cached, so
                // the file only ever holds the full list.
                if (AppUtils.isOnline(context)) {
                    String url = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode;
                    if (search.equals("")) {
                        jsonObject = client.fetchJson(url, AppConfig.clientSecret);
                        if (jsonObject != null) {
                            client.saveJson(jsonObject.toString(), context, AppConfig.infoTagsFile);
                        }
                    } else {
                        jsonObject = client.fetchJson(url + "&squery=" + URLEncoder.encode(search, "UTF-8"), AppConfig.clientSecret);
                    }
                } else if (search.equals("")) {
                    jsonObject = client.loadJson(context, AppConfig.infoTagsFile);
                }
                if (jsonObject == null) {
                    return null;
                }
                ArrayList<HashMap<String, String>> items = new ArrayList<>();
                // Every tag must carry all five keys; a missing one throws, and the whole result
                // becomes null rather than a partial list.
                JSONArray array = jsonObject.getJSONArray("infotags");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tagJson = array.getJSONObject(i);
                    HashMap<String, String> tag = new HashMap<>();
                    tag.put("id", tagJson.getString("id"));
                    tag.put("title", tagJson.getString("title"));
                    tag.put("mode", tagJson.getString("mode"));
                    tag.put("type", tagJson.getString("type"));
                    tag.put("descr", tagJson.getString("descr"));
                    items.add(tag);
                }
                return items;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
            // On failure the previous list and adapter stay as they were; only the error text is
            // shown.
            if (items == null) {
                infoText.setText(R.string.links_infotags_error);
                infoText.setVisibility(View.VISIBLE);
                return;
            }
            tags = items;
            tagsList.setAdapter(new SimpleAdapter(context, tags, android.R.layout.simple_list_item_2,
                    new String[]{"title", "descr"}, new int[]{android.R.id.text1, android.R.id.text2}));
            // The none message is set every time but shown only when the result is empty, for
            // example a search with no matches.
            infoText.setText(R.string.links_infotags_none);
            infoText.setVisibility(tags.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
