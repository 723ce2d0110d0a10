/*
 * Runs the fans' wall page. onAttach requires the host to implement OnWallChangedListener.
 * onViewCreated wires the RecyclerView, a WallPostAdapter over the shared posts list, the toolbar
 * buttons and pull-to-refresh, restores the dismissed alerts, then calls loadWall. loadWall
 * cancels any running WallLoadTask and starts a new one, which fetches or reads the cached wall
 * off the UI thread and swaps the parsed items into posts. Edit and report requests are AsyncTasks
 * built on the static helpers userQuery, userParams, postForm and statusOf; onDestroy cancels the
 * load task and the latest of these.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import www.osfplinks.com.MyApplicationVariables;

/**
 * Page 1, the fans' wall: posts with their replies, house ads and alerts from
 * AppConfig.wallPostsUrl, shown by WallPostAdapter. A hashtag narrows the list; pull-to-refresh
 * reloads it. After an online load it stamps AppConfig.lastUpdateMillis (MainActivity's
 * background-refresh throttle); after every load it tells the host, which shows or clears the
 * wall counter (AppConfig.newWallCount).
 */
public class WallFragment extends Fragment {

    /**
     * Implemented by the host activity and called after every finished wall load, whether it
     * succeeded or not.
     */
    public interface OnWallChangedListener {
        void onWallChanged();
    }

    RecyclerView wallRecycler;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout toolbarLayout;
    Button newPostButton;
    Button hashtagsButton;
    TextView nicknameText;
    LinearLayout hashtagLayout;
    TextView hashtagText;
    ImageButton clearHashtagButton;
    TextView offlineText;
    /**
     * Set in onAttach and used for views, dialogs, toasts and connectivity checks.
     */
    Context context;
    OnWallChangedListener wallListener;
    /**
     * Never replaced, because the adapter holds this exact list. Loads clear and refill it and
     * edits set one entry, each followed by a notify call.
     */
    final List<WallPostItem> posts = new ArrayList<>();
    WallPostAdapter adapter;
    /**
     * The current filter; empty means the whole wall. It is kept so that refreshes and theme
     * changes reload the same view.
     */
    String hashtag = "";
    /**
     * Non-null only while a load runs; a new load cancels it first.
     */
    WallLoadTask loadTask;
    /**
     * Holds the latest edit or report task for cancellation in onDestroy. A newer task overwrites
     * the reference, so only the latest is cancelled.
     */
    AsyncTask<?, ?, ?> actionTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnWallChangedListener) {
            wallListener = (OnWallChangedListener) context;
        } else {
            // Throwing here makes a host without the interface fail at attach time rather than
            // later at the first wall load.
            throw new RuntimeException(context.toString() + " must implement OnWallChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wall, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wallRecycler = view.findViewById(R.id.rvwall);
        swipeRefresh = view.findViewById(R.id.wallswiperefresh);
        toolbarLayout = view.findViewById(R.id.walltoolbar);
        newPostButton = view.findViewById(R.id.wallnewpost);
        hashtagsButton = view.findViewById(R.id.wallhashtags);
        nicknameText = view.findViewById(R.id.wallnickname);
        hashtagLayout = view.findViewById(R.id.wallhashtaglayout);
        hashtagText = view.findViewById(R.id.wallhashtagtext);
        clearHashtagButton = view.findViewById(R.id.wallclearhashtag);
        offlineText = view.findViewById(R.id.wallofflinetext);

        layoutManager = new LinearLayoutManager(context);
        wallRecycler.setLayoutManager(layoutManager);
        Drawable verifiedIcon = ContextCompat.getDrawable(context, R.drawable.baseline_verified_user_black_24);
        adapter = new WallPostAdapter(posts, verifiedIcon);
        adapter.setReplyListener(new WallPostAdapter.ReplyListener() {
            @Override
            public void onReply(String postId, int position) {
                openComposer(postId);
            }
        });
        adapter.setEditListener(new WallPostAdapter.EditListener() {
            @Override
            public void onEdit(String postId, int position) {
                // Editing starts with a fetch of the post's editable text; the dialog opens only
                // if the server answers ok.
                actionTask = new EditLoadTask(postId).execute();
            }
        });
        adapter.setReportListener(new WallPostAdapter.ReportListener() {
            @Override
            public void onReport(String postId) {
                confirmReport(postId);
            }
        });
        adapter.setScrollListener(new WallPostAdapter.ScrollToEndListener() {
            @Override
            public void onScrollToEnd(int position) {
                scrollToEnd(position);
            }
        });
        adapter.setHashtagListener(new WallPostAdapter.HashtagListener() {
            @Override
            public void onHashtag(String tag) {
                // Tapping a hashtag in a post starts a new, filtered list from the top.
                loadWall(false, tag);
            }
        });
        wallRecycler.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh keeps the current filter and does not scroll back to the top.
                loadWall(true, hashtag);
            }
        });
        newPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComposer("0");
            }
        });
        hashtagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.clearAdvertisingIdOnStop = false;
                // Started from the activity, so MainActivity gets the request code as it is.
                getActivity().startActivityForResult(new Intent(context, FragmentWall_Hashtags.class), AppConfig.hashtagRequestCode);
            }
        });
        clearHashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWall(false, "");
            }
        });

        // Alert ids the user has dismissed are loaded into AppConfig.closedAlerts, which
        // WallLoadTask checks. A null from loadMap keeps whatever map is already there.
        HashMap<String, String> dismissed = AppUtils.loadMap(context, AppConfig.wallAlertsFile);
        if (dismissed != null) {
            AppConfig.closedAlerts = dismissed;
        }
        // Texts, nickname and colours are set before the first load. applyTheme(true) only
        // recolours, since the load follows anyway.
        refreshLanguage();
        refreshNickname();
        applyTheme(true);
        loadWall(true, "");
    }

    /**
     * Loads the wall, narrowed to hashtag when it is not empty. reload true refreshes the list in
     * place; false shows a new list from its top.
     */
    public void loadWall(boolean reload, String hashtag) {
        // A null tag counts as none. The filter is stored even when the method returns early
        // below.
        this.hashtag = hashtag == null ? "" : hashtag;
        // Until onViewCreated has run, or once the fragment is detached, there are no views to
        // update, so nothing loads.
        if (wallRecycler == null || !isAdded()) {
            return;
        }
        if (this.hashtag.equals("")) {
            hashtagLayout.setVisibility(View.GONE);
        } else {
            hashtagText.setText(this.hashtag);
            hashtagLayout.setVisibility(View.VISIBLE);
        }
        // Only the newest request may fill the list. cancel(true) makes the older task run
        // onCancelled instead of onPostExecute, and the new task restarts the spinner.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new WallLoadTask(reload, this.hashtag);
        loadTask.execute();
    }

    /** Shows the posts already loaded again, as they came. */
    public void resetPosts() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the nickname, or a no-nickname text in English or Greek when none is set.
     */
    public void refreshNickname() {
        if (nicknameText == null) return;
        if (AppConfig.nickname.equals("")) {
            nicknameText.setText(AppConfig.language.equals("en") ? "No nickname" : "Χωρίς ψευδώνυμο");
        } else {
            nicknameText.setText(AppConfig.nickname);
        }
    }

    public void refreshLanguage() {
        if (newPostButton == null) return;
        if (AppConfig.language.equals("en")) {
            newPostButton.setText("New post");
        } else {
            newPostButton.setText("Νέα ανάρτηση");
        }
        refreshNickname();
        // reply captions follow the language
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Recolours the page. With colorsOnly true it returns after the colours. With colorsOnly
     * false, as MainActivity calls it after a theme change, the rows are created again (holders
     * read the theme when they are made) and the wall reloads.
     */
    public void applyTheme(boolean colorsOnly) {
        // toolbarLayout is null until onViewCreated, so calls from the host before then are
        // ignored.
        if (toolbarLayout == null) return;
        if (AppConfig.darkMode) {
            wallRecycler.setBackgroundColor(AppConfig.colorBackground);
            toolbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
            nicknameText.setTextColor(Color.LTGRAY);
            hashtagText.setTextColor(Color.WHITE);
            offlineText.setBackgroundColor(AppConfig.colorCard);
            offlineText.setTextColor(AppConfig.colorDivider);
            swipeRefresh.setColorSchemeColors(AppConfig.colorBackground);
        } else {
            wallRecycler.setBackgroundColor(ContextCompat.getColor(context, R.color.fragmentback));
            toolbarLayout.setBackgroundColor(Color.WHITE);
            nicknameText.setTextColor(Color.DKGRAY);
            hashtagText.setTextColor(AppConfig.colorPrimary);
            offlineText.setBackgroundColor(Color.WHITE);
            offlineText.setTextColor(Color.DKGRAY);
            swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        }
        if (colorsOnly) return;
        // Setting the same adapter again drops the recycled view holders, so new rows are built
        // with the current theme.
        wallRecycler.setAdapter(adapter);
        loadWall(true, hashtag);
    }

    void openComposer(String parentId) {
        // Posting needs a connection; offline, the user gets a toast and no screen opens.
        if (!AppUtils.isOnline(context)) {
            AppUtils.showToast("Please go online to post on the Wall", context);
            return;
        }
        Intent in = new Intent(context, FragmentWall_NewPost.class);
        // Parent id 0 asks for a new top post; any other id makes the post a reply to that post.
        in.putExtra("postid", parentId);
        AppConfig.clearAdvertisingIdOnStop = false;
        getActivity().startActivityForResult(in, MyApplicationVariables.wallRequestCode);
    }

    void scrollToEnd(int position) {
        // Brings the bottom of a long row (the last replies) to the bottom of the list.
        View row = layoutManager.findViewByPosition(position);
        // If the row isn't laid out, the offset stays 0 and the row's top is placed at the top of
        // the list.
        int offset = 0;
        if (row != null) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) row.getLayoutParams();
            // Example: a 1200 px list and a 900 px row with 8 px margins above and below give 1200
            // − 900 − 16 = 284, which puts the row's bottom at the list's bottom. A row taller
            // than the list gives a negative offset.
            offset = wallRecycler.getHeight() - layoutManager.getDecoratedMeasuredHeight(row) - lp.topMargin - lp.bottomMargin;
        }
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    void confirmReport(final String postId) {
        AlertDialog.Builder builder = AppConfig.darkMode ? new AlertDialog.Builder(context, R.style.Darkmodethemestyle) : new AlertDialog.Builder(context);
        builder.setTitle("Report post");
        builder.setMessage("Do you want to report this post as inappropriate?");
        builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                actionTask = new ReportTask(postId).execute();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    void showEditDialog(final String postId, String text, final String mentions) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(text);
        input.setSelection(input.getText().length());
        AlertDialog.Builder builder = AppConfig.darkMode ? new AlertDialog.Builder(context, R.style.Darkmodethemestyle) : new AlertDialog.Builder(context);
        builder.setTitle("Edit post");
        builder.setView(input);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newText = input.getText().toString().trim();
                // Text is trimmed, so whitespace-only input counts as empty. The dialog still
                // closes and nothing is sent.
                if (newText.length() == 0) {
                    AppUtils.showToast("Your post cannot be empty", context);
                    return;
                }
                // mentions comes from the server's edit reply and is sent back unchanged.
                actionTask = new EditSaveTask(postId, newText, mentions).execute();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /** Index of the top post that is, or holds the reply, id; -1 if none. */
    int findTopPost(String id) {
        // Example: if posts[3] is a top post holding a reply with subid 77, findTopPost("77")
        // returns 3. Only viewType 1 rows are searched, so ads and alerts never match.
        for (int i = 0; i < posts.size(); i++) {
            WallPostItem item = posts.get(i);
            if (item.viewType != 1) continue;
            if (item.postId.equals(id)) return i;
            for (int j = 0; j < item.subPosts.length(); j++) {
                // optJSONObject gives null for an entry that isn't an object, so such entries are
                // skipped.
                if (item.subPosts.optJSONObject(j) != null && item.subPosts.optJSONObject(j).optString("subid").equals(id))
                    return i;
            }
        }
        return -1;
    }

    static String enc(String value) {
        try {
            // null becomes an empty value, and if encoding fails the parameter is sent empty.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The query every wall GET carries after the endpoint's own key and os. */
    static String userQuery() {
        // vcode and lang are appended as they are; the user values are URL-encoded through enc.
        return "&vcode=" + AppConfig.versionCode + "&nname=" + enc(AppConfig.nickname) + "&uid=" + enc(AppConfig.userId)
                + "&utoken=" + enc(AppConfig.userToken) + "&deviceid=" + enc(AppConfig.deviceId) + "&lang=" + AppConfig.language;
    }

    /** The form fields every wall POST carries, as the friend request sends them. */
    static Uri.Builder userParams() {
        // appendQueryParameter encodes each value when the query is built, so callers add raw
        // values.
        return new Uri.Builder()
                .appendQueryParameter("nickname", AppConfig.nickname)
                .appendQueryParameter("uid", AppConfig.userId)
                .appendQueryParameter("utoken", AppConfig.userToken)
                .appendQueryParameter("key", AppConfig.appKey)
                .appendQueryParameter("os", "1")
                .appendQueryParameter("deviceid", AppConfig.deviceId);
    }

    /** POSTs the form to url with the Team-Selector header; the reply body, or null on failure. */
    static String postForm(String url, Uri.Builder params) {
        HttpURLConnection urlConnection = null;
        try {
            // getEncodedQuery joins the fields as a=1&b=2, ready to use as the form body.
            String query = params.build().getEncodedQuery();
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(22000);
            urlConnection.setReadTimeout(22000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Team-Selector", AppConfig.clientSecret);
            // The body length is declared up front from the same bytes written below, so the
            // request streams without buffering.
            urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(query.getBytes());
            out.flush();
            out.close();
            // Any failure gives null, including an error status, for which getInputStream throws.
            // The finally block always disconnects.
            return StreamUtils.readString(new BufferedInputStream(urlConnection.getInputStream()));
        } catch (Exception e) {
            Log.d("wallpost", e.toString());
            return null;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    static String statusOf(String reply) {
        try {
            // A null reply, non-JSON, or a reply without status all give an empty string, which
            // every caller treats as failure.
            return new JSONObject(reply).getString("status");
        } catch (Exception e) {
            return "";
        }
    }

    /** One post from its JSON (keys as WallPostAdapter reads them for replies, with pid for the id). */
    static WallPostItem parsePost(JSONObject p) throws Exception {
        WallPostItem item = new WallPostItem();
        // vtype picks the row kind: 1 is a post with replies, which findTopPost searches; 2 and 3
        // carry an ad object; and 4 is an alert the user can dismiss.
        item.viewType = Integer.parseInt(p.getString("vtype"));
        // Every key is required. A missing one throws, and in WallLoadTask the list then ends with
        // the posts read before it.
        item.postId = p.getString("pid");
        item.nickname = p.getString("c");
        item.uid = p.getString("uid");
        item.userName = p.getString("uname");
        item.text = p.getString("t");
        item.postText = p.getString("pstxt");
        item.date = p.getString("date");
        item.verified = p.getString("isver");
        item.verifiedColor = p.getString("vericlr");
        item.rep = p.getString("myrep");
        item.myStar = p.getString("mystar");
        item.myStarColor = p.getString("mystarclr");
        item.edited = p.getString("edited");
        item.newPost = p.getString("np");
        item.popular = p.getString("popular");
        item.bp = p.getString("bp");
        item.allowEdit = p.getString("allowe");
        item.allowEditTime = p.getString("allowetime");
        item.likes = p.getString("likes");
        item.noLikes = p.getString("nolikes");
        item.myLike = p.getString("mylike");
        item.type = p.getString("type");
        item.image = p.getString("img");
        item.url = p.getString("url");
        item.urlTitle = p.getString("urlt");
        item.urlType = p.getString("urltype");
        item.pa = p.getString("pa");
        item.mentions = p.getString("mentions");
        item.isAlert = p.getString("isalert");
        JSONArray replies = p.getJSONArray("subposts");
        // The server sends replies oldest first; pref newrepliesontop ("1") shows the newest first.
        if (AppConfig.newRepliesOnTop.equals("1")) {
            // Example: replies [a, b, c] become [c, b, a]. The reversal happens once, here, as
            // each post is parsed.
            JSONArray reversed = new JSONArray();
            for (int i = replies.length() - 1; i >= 0; i--) {
                reversed.put(replies.get(i));
            }
            replies = reversed;
        }
        item.subPosts = replies;
        // Only ad rows read the ad object; other rows leave adData unset.
        if (item.viewType == 2 || item.viewType == 3) {
            item.adData = p.getJSONObject("ad");
        }
        return item;
    }

    private class WallLoadTask extends AsyncTask<Void, Void, List<WallPostItem>> {
        boolean reload;
        String tag;
        boolean online;
        /**
         * 0 means an error-free online load. 1 means an exception while fetching. 2 means the
         * server gave no answer, so the cache was used instead (for the whole wall only).
         */
        int errorState = 0;

        WallLoadTask(boolean reload, String tag) {
            this.reload = reload;
            this.tag = tag;
        }

        @Override
        protected void onPreExecute() {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
            // Connectivity is checked on the UI thread before the background work, and the result
            // also decides the offline banner afterwards.
            online = AppUtils.isOnline(context);
        }

        @Override
        protected List<WallPostItem> doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            JSONObject json = null;
            try {
                if (online) {
                    json = client.fetchJson(AppConfig.wallPostsUrl + userQuery() + "&hashtag=" + enc(tag), AppConfig.clientSecret);
                    if (json != null) {
                        // Only the whole wall is kept for offline use.
                        if (tag.equals("")) client.saveJson(json.toString(), context, AppConfig.wallPostsFile);
                    } else {
                        // A failed fetch of the whole wall falls back to the cached copy. A failed
                        // hashtag fetch leaves json null, so the current list stays.
                        errorState = 2;
                        if (tag.equals("")) json = client.loadJson(context, AppConfig.wallPostsFile);
                    }
                } else {
                    // Offline, the cached whole wall is shown even when a hashtag is set, while
                    // the hashtag bar still shows the tag.
                    json = client.loadJson(context, AppConfig.wallPostsFile);
                }
            } catch (Exception e) {
                Log.d("wall", e.toString());
                errorState = 1;
            }
            // null tells onPostExecute to keep the current list and only update the banner.
            if (json == null) return null;
            List<WallPostItem> items = new ArrayList<>();
            try {
                JSONArray array = json.getJSONArray("posts");
                for (int i = 0; i < array.length(); i++) {
                    WallPostItem item = parsePost(array.getJSONObject(i));
                    // alerts closed by the user stay hidden
                    if (item.viewType == 4 && AppConfig.closedAlerts != null && AppConfig.closedAlerts.containsKey(item.postId)) {
                        continue;
                    }
                    items.add(item);
                }
            } catch (Exception e) {
                Log.d("wall", e.toString());
            }
            // A parse error keeps the posts read before it; an empty array clears the list.
            return items;
        }

        @Override
        protected void onPostExecute(List<WallPostItem> items) {
            loadTask = null;
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
            // After detaching there are no views to update and the host isn't told; the spinner is
            // still stopped above.
            if (!isAdded()) return;
            if (items != null) {
                posts.clear();
                posts.addAll(items);
                adapter.notifyDataSetChanged();
                // Only a new list (reload false) jumps to the top; a refresh keeps the reader's
                // place.
                if (!reload) layoutManager.scrollToPosition(0);
            }
            // Only an error-free online load hides the offline banner and stamps lastUpdateMillis.
            // A cache fallback or an exception shows the banner and, with an error, a toast.
            if (online && errorState == 0) {
                offlineText.setVisibility(View.GONE);
                AppConfig.lastUpdateMillis = System.currentTimeMillis();
            } else {
                offlineText.setText(AppConfig.language.equals("en") ? "Offline mode" : "Εκτός σύνδεσης");
                offlineText.setVisibility(View.VISIBLE);
                if (errorState != 0)
                    AppUtils.showToast("Error retrieving the Wall. Check your internet connection and click refresh to try again", context);
            }
            // the wall counter (AppConfig.newWallCount) may have changed since the last load; the host
            // clears it when the wall is on screen
            wallListener.onWallChanged();
        }
    }

    /** Loads the text of an own post or reply for editing. */
    private class EditLoadTask extends AsyncTask<Void, Void, JSONObject> {
        String postId;

        EditLoadTask(String postId) {
            this.postId = postId;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return new ApiClient().fetchJson(AppConfig.wallPostEditUrl + userQuery() + "&postid=" + enc(postId), AppConfig.clientSecret);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            actionTask = null;
            if (!isAdded()) return;
            try {
                // A null reply, a status other than ok, or a missing key all fall through to the
                // same toast.
                if (json != null && json.getString("status").equals("ok")) {
                    showEditDialog(postId, json.getString("t"), json.optString("mentions"));
                    return;
                }
            } catch (Exception e) {
            }
            AppUtils.showToast("This post can no longer be edited", context);
        }
    }

    /** Saves the edited text, then refreshes the row that shows it. */
    private class EditSaveTask extends AsyncTask<Void, Void, WallPostItem> {
        String postId, text, mentions;
        String status = "";
        int index;

        EditSaveTask(String postId, String text, String mentions) {
            this.postId = postId;
            this.text = text;
            this.mentions = mentions;
            // The row is found here on the UI thread, while posts still holds what the user
            // edited; -1 means the post is no longer listed.
            this.index = findTopPost(postId);
        }

        @Override
        protected WallPostItem doInBackground(Void... params) {
            String reply = postForm(AppConfig.wallPostUpdateUrl, userParams()
                    .appendQueryParameter("postid", postId)
                    .appendQueryParameter("text", text)
                    .appendQueryParameter("mentions", mentions));
            status = statusOf(reply);
            // When the post is saved but is not in the list, nothing is fetched again and
            // onPostExecute shows no error.
            if (!status.equals("ok") || index < 0) return null;
            try {
                // The whole top post is fetched again, even for an edited reply, because replies
                // are stored inside their top post's row.
                String topId = posts.get(index).postId;
                JSONObject json = new ApiClient().fetchJson(AppConfig.wallPostSingleUrl + userQuery() + "&postid=" + enc(topId), AppConfig.clientSecret);
                return parsePost(json.getJSONArray("posts").getJSONObject(0));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(WallPostItem item) {
            actionTask = null;
            if (!isAdded()) return;
            if (!status.equals("ok")) {
                AppUtils.showToast("Error saving your post. Please try again", context);
                return;
            }
            // A failed refetch after a successful save leaves the row as it was, without a
            // message.
            if (item != null && index < posts.size()) {
                posts.set(index, item);
                adapter.notifyItemChanged(index);
            }
        }
    }

    private class ReportTask extends AsyncTask<Void, Void, String> {
        String postId;

        ReportTask(String postId) {
            this.postId = postId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The report sends the post id with the common user fields; statusOf turns any failure
            // into an empty status.
            return statusOf(postForm(AppConfig.wallReportUrl, userParams().appendQueryParameter("postid", postId)));
        }

        @Override
        protected void onPostExecute(String status) {
            actionTask = null;
            if (!isAdded()) return;
            // exists is the server's answer for a post this user has already reported. Anything
            // other than ok or exists counts as an error.
            if (status.equals("ok"))
                AppUtils.showToast("Thank you. The post was reported", context);
            else if (status.equals("exists"))
                AppUtils.showToast("You have already reported this post", context);
            else
                AppUtils.showToast("Error sending your report. Please try again", context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes the tasks run onCancelled instead of onPostExecute once the fragment is
        // gone.
        if (loadTask != null) loadTask.cancel(true);
        if (actionTask != null) actionTask.cancel(true);
    }
}
