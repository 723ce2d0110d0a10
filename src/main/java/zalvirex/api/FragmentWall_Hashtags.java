/*
 * Lists the wall's hashtags with their counts and hands the tapped tag back to the caller.
 * onCreate starts HashtagsTask, which fetches the JSON when online, saves it, and otherwise falls
 * back to the saved copy. onPostExecute then fills the tags list and the ListView in one loop, so
 * a row position indexes the matching tag. onDestroy cancels a task that is still running.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The wall's hashtag list from AppConfig.wallHashtagsUrl (kept in AppConfig.hashtagsFile for
 * offline use). A tap returns RESULT_OK with the tag as extra "thehashtag".
 */
public class FragmentWall_Hashtags extends AppCompatActivity {
    ListView listView;
    TextView infoText;
    /**
     * Holds the bare tags in row order while the adapter shows labels with counts; onItemClick
     * reads this list by position.
     */
    final ArrayList<String> tags = new ArrayList<>();
    /**
     * Set to null once the task has delivered, so onDestroy cancels only a task that is still
     * running.
     */
    HashtagsTask hashtagsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallhashtags);
        listView = findViewById(R.id.wallhashtagslist);
        infoText = findViewById(R.id.wallhashtagsinfo);
        TextView title = findViewById(R.id.wallhashtagstitle);
        if (AppConfig.darkMode) {
            findViewById(R.id.wallhashtagsmainlayout).setBackgroundColor(AppConfig.colorBackground);
            title.setTextColor(Color.WHITE);
            infoText.setTextColor(Color.LTGRAY);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position is valid here because tags and the adapter's labels are built in
                // the same loop.
                result.putExtra("thehashtag", tags.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.wallhashtagsclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hashtagsTask = new HashtagsTask(this);
        hashtagsTask.execute();
    }

    private class HashtagsTask extends AsyncTask<Void, Void, ArrayList<String[]>> {
        Context context;

        HashtagsTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String[]> doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            JSONObject json = null;
            try {
                if (AppUtils.isOnline(context)) {
                    json = client.fetchJson(AppConfig.wallHashtagsUrl + "&lang=" + AppConfig.language, AppConfig.clientSecret);
                    // Only a non-null reply is saved, so the previous copy survives when the fetch
                    // gives nothing.
                    if (json != null) client.saveJson(json.toString(), context, AppConfig.hashtagsFile);
                }
                // Reached when offline or after a fetch that gave nothing; the saved file is the
                // fallback.
                if (json == null) json = client.loadJson(context, AppConfig.hashtagsFile);
            } catch (Exception e) {
                // Any exception while fetching, saving or loading ends as null, which is shown as
                // the retrieval error.
                json = null;
            }
            if (json == null) return null;
            ArrayList<String[]> rows = new ArrayList<>();
            try {
                // A row with a missing key stops parsing there, and the rows before it are still
                // returned. A missing array gives an empty list, which shows "No hashtags yet".
                JSONArray array = json.getJSONArray("hashtags");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject row = array.getJSONObject(i);
                    rows.add(new String[]{row.getString("tag"), row.getString("count")});
                }
            } catch (Exception e) {
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<String[]> rows) {
            hashtagsTask = null;
            if (rows == null) {
                infoText.setText("Error retrieving data. Please try again");
                infoText.setVisibility(View.VISIBLE);
                return;
            }
            // An empty list still falls through and sets an empty adapter, so the message appears
            // over an empty list.
            if (rows.size() == 0) {
                infoText.setText("No hashtags yet");
                infoText.setVisibility(View.VISIBLE);
            }
            ArrayList<String> labels = new ArrayList<>();
            tags.clear();
            for (String[] row : rows) {
                tags.add(row[0]);
                labels.add(row[0] + "  (" + row[1] + ")");
            }
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    // The colour is set on each getView call, so recycled rows get it as well.
                    tv.setTextColor(AppConfig.darkMode ? Color.WHITE : Color.BLACK);
                    return tv;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hashtagsTask != null) hashtagsTask.cancel(true);
    }
}
