/*
 * Shows a post's header from the launching intent and loads, in the background, the users who
 * reacted to it. LikesTask builds one UserItem per entry of the reply's "likes" array, then
 * attaches a LikeAdapter on the main thread. onDestroy cancels a running task so that it does not
 * touch a closed screen.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Who liked and disliked a post: the post header (extras pdate, puser, puname, ptext) and one
 * LikeAdapter row per user from AppConfig.wallViewLikesUrl (extras postid, ltype).
 */
public class ViewLikesNoLikes extends AppCompatActivity {
    RecyclerView likesRecycler;
    String postId = "";
    /**
     * Defaults to 1 when the intent carries no ltype, and is sent to the server as it is.
     */
    int likeType = 1;
    LikesTask likesTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewlikes);
        postId = getIntent().getStringExtra("postid");
        likeType = getIntent().getIntExtra("ltype", 1);
        TextView nick = findViewById(R.id.viewlikesnick);
        TextView user = findViewById(R.id.viewlikesuser);
        TextView date = findViewById(R.id.viewlikesdate);
        TextView text = findViewById(R.id.viewlikestext);
        nick.setText(getIntent().getStringExtra("puser"));
        user.setText(getIntent().getStringExtra("puname"));
        date.setText(getIntent().getStringExtra("pdate"));
        text.setText(getIntent().getStringExtra("ptext"));
        if (AppConfig.darkMode) {
            findViewById(R.id.viewlikesmainlayout).setBackgroundColor(AppConfig.colorBackground);
            findViewById(R.id.viewlikesheader).setBackgroundColor(AppConfig.colorCard);
            nick.setTextColor(Color.WHITE);
            text.setTextColor(Color.WHITE);
            user.setTextColor(Color.LTGRAY);
            date.setTextColor(Color.LTGRAY);
        } else {
            // Light mode colours only the nickname; the other texts keep their layout colours.
            nick.setTextColor(AppConfig.colorPrimary);
        }
        likesRecycler = findViewById(R.id.rvlikes);
        likesRecycler.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.viewlikesclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        likesTask = new LikesTask(this);
        likesTask.execute();
    }

    private class LikesTask extends AsyncTask<Void, Void, List<UserItem>> {
        Context context;

        LikesTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<UserItem> doInBackground(Void... params) {
            try {
                // The query adds the user fields from WallFragment.userQuery, the encoded post id
                // and the like type.
                JSONObject json = new ApiClient().fetchJson(AppConfig.wallViewLikesUrl + WallFragment.userQuery()
                        + "&postid=" + WallFragment.enc(postId) + "&ltype=" + likeType, AppConfig.clientSecret);
                // No reply, a missing "likes" array or any malformed row makes the whole load fail
                // with null, rather than return a partial list.
                if (json == null) return null;
                List<UserItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("likes");
                for (int i = 0; i < array.length(); i++) {
                    // Each row must hold uid, uname, nname and like; date, requestStatus and
                    // verified are left empty.
                    JSONObject row = array.getJSONObject(i);
                    // nickname carries the uid: LikeAdapter marks the row equal to AppConfig.userUid (app_uid)
                    items.add(new UserItem(1, row.getString("uid"), row.getString("uname"), row.getString("uid"),
                            row.getString("nname"), row.getString("like"), "", "", ""));
                }
                return items;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<UserItem> items) {
            // Cleared first so onDestroy does not cancel a task that has already finished.
            likesTask = null;
            // A failed load shows a toast and leaves the list empty, with no retry.
            if (items == null) {
                AppUtils.showToast("Error retrieving data. Please try again", context);
                return;
            }
            // The adapter is set once, after all rows are built.
            likesRecycler.setAdapter(new LikeAdapter(items));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so the adapter is never set on a destroyed
        // activity. Passing true also asks to interrupt a blocked network read.
        if (likesTask != null) likesTask.cancel(true);
    }
}
