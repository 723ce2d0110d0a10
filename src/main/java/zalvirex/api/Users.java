/*
 * Shows a dialog-sized, searchable list of users fetched from a server. Depending on the intent's
 * "actiontype", it either just lists them, returns a tapped user as a mention to the caller, or
 * sends a friend request for a tapped user. Typing and swipe-to-refresh both go through loadUsers,
 * which rebuilds searchUrl and starts a UserLoader. That loader fetches JSON online or from a
 * cache file, builds userList and hands a new UserAdapter to the RecyclerView on the UI thread. A
 * tap in friend mode starts a FriendRequestTask that updates the tapped row through the adapter by
 * position, and both tasks sit in fields so onDestroy can cancel them.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users extends AppCompatActivity {

    /**
     * Holds the latest UserLoader started by loadUsers; onPostExecute and onDestroy set it back to
     * null.
     */
    private UserLoader loadTask  = null;

    SwipeRefreshLayout refreshLayout;
    LinearLayout masterLayout;
    EditText searchText;
    TextView infoText, bottomText;
    Button closeButton;
    ImageButton clearSearchButton;

    private RecyclerView recyclerView;
    /**
     * Only a starting value: onCreate calls loadUsers("") before any load, which replaces it with
     * a URL that also carries actype and pid.
     */
    private String searchUrl = AppConfig.usersUrl + "&lang=" +AppConfig.language+"&vcode="+AppConfig.versionCode;
    int actionType = 1; //1. nothing, 2.mention user  3. friend request

    /**
     * pid is sent as the "pid" parameter on every user load; searchQuery remembers the active
     * search so swipe-to-refresh repeats it.
     */
    String pid = "0",searchQuery ="";

    /**
     * Both are written by UserLoader.doInBackground on a background thread, and userList is given
     * to the adapter that the loader builds.
     */
    JSONArray usersArray = null;
    ArrayList<UserItem> userList = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        // Sizes the window to 92% of the screen width and 80% of its height, so a 1080 x 2400
        // screen gives 993 x 1920 (the casts truncate); any failure here is ignored and the
        // default size stays.
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.92);

            int height;
            height = (int) (dm.heightPixels * 0.8);
            getWindow().setLayout(width, height);
        }catch (Exception e){}

        AppConfig.actionPending=false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // If extras exist but hold no "actiontype", getInt returns 0, which matches none of 1,
            // 2 or 3: the info text is hidden, the button reads "Cancel" and taps do nothing.
            actionType =  getIntent().getExtras().getInt("actiontype");
            if(getIntent().hasExtra("pid")){
                pid =  getIntent().getStringExtra("pid");
            }
        }

        masterLayout = findViewById(R.id.usersmasterlayout);
        bottomText = findViewById(R.id.bott);
        infoText = findViewById(R.id.infotagattchinfo);

        if(actionType==2){
            infoText.setVisibility(View.VISIBLE);
            infoText.setText("Mention a user to your post or reply");
        }
        else if(actionType==3){
            infoText.setVisibility(View.VISIBLE);
            infoText.setText("Tap on a user to add as a friend");
        }else{
                infoText.setVisibility(View.GONE);
        }

        refreshLayout = findViewById(R.id.mSwipeRefreshLayout);
        refreshLayout.setColorSchemeColors(AppConfig.accentColor);
        // Refresh reloads with the remembered searchQuery rather than the raw box text, so with 1
        // or 2 typed characters it reloads the last query of 3 or more, or the full list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers(searchQuery);
            }
        });

        recyclerView = findViewById(R.id.rvbot);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SpacingDecoration(this));
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(this));

        // Item taps are handled by a touch listener, and position indexes the adapter currently
        // set, which a finished load may have replaced.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                try {
                    if(actionType==2)
                    {
                        UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                        if(adapter!=null)
                        {
                            final UserItem item = adapter.getItem(position);

                            // Rows whose userId is "-1" are skipped in both mention and friend
                            // mode.
                            if(item.userId.equals("-1")==false){
                                // The result is returned 220 ms after the tap instead of at once.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        Intent resultIntent = new Intent();

                                        resultIntent.putExtra("atuser", "@" + item.nickname);
                                        // Packs id, user name without any "@", and "@" plus
                                        // nickname with "|" between them: userId "42", userName
                                        // "@neo", nickname "Neo" give "42|neo|@Neo".
                                        resultIntent.putExtra("atuserdata", item.userId+"|"+item.userName.replace("@","")+"|@"+item.nickname);
                                        setResult(RESULT_OK,resultIntent);
                                        Users.this.finish();


                                    }
                                }, 220);


                            }
                        }


                    }

                    if(actionType==3)
                    {
                        UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                        if(adapter!=null) {
                            UserItem item = adapter.getItem(position);

                            // A friend request goes ahead only for a real row that isn't the
                            // signed-in user, is verified ("1") and has requestStatus "-2"; any
                            // other requestStatus is ignored without a message.
                            if(item.userId.equals("-1")==false && item.userId.equals(AppConfig.userId)==false){

                                if(item.verified.equals("1")){
                                    if(item.requestStatus.equals("-2")){
                                        if(AppUtils.isOnline(view.getContext())){

                                                // The row shows "Sending request..." before the task
                                                // starts, and the task later replaces that state by
                                                // the same position.
                                                adapter.setRequestState("Sending request...",position);
                                                requestTask = new FriendRequestTask(item.userId, item.nickname, position);
                                                requestTask.execute((Void) null);

                                        }else{
                                            AppUtils.showMessage("Please go online to send this friend request",view.getContext());
                                        }
                                    }

                                }else{
                                    AppUtils.showMessage("You cannot send a friend request to a non Verified User",view.getContext());
                                }

                            }
                        }
                    }

                }
                catch (Exception e){}



            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        closeButton = findViewById(R.id.btnlistclose);

        // Only plain list mode (1) gets "Close"; every other actionType, including 0, gets
        // "Cancel".
        if(actionType==1){
            closeButton.setText("Close");
        }
        else{
            closeButton.setText("Cancel");
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Users.this.finish();
            }
        });


        clearSearchButton = findViewById(R.id.botclearsearch);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the text fires onTextChanged with length 0, which resets searchQuery
                // and reloads the full list.
                searchText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

            }
        });



        searchText = findViewById(R.id.botsearchtext);
        searchText.setSingleLine(true);
        searchText.clearFocus();
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text reloads everything, 1 or 2 characters start no load, and 3 or more
                // load a search; each qualifying keystroke starts another UserLoader.
                if(s.length()==0){
                    searchQuery = "";
                    loadUsers("");
                }

                if(s.length()>2){

                    searchQuery = s.toString();
                    loadUsers(s.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The clear button shows only while the box holds text.
                if(s.toString().length()>0){
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
                else{
                    clearSearchButton.setVisibility(View.GONE);
                }
            }


        });

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);


        // Initial load with no search; the adapter reaches the list later, from
        // UserLoader.onPostExecute.
        loadUsers("");



        // Dark mode recolors the views and sets the darker spinner accent, overriding the color
        // set when refreshLayout was found.
        if(AppConfig.darkMode){
            masterLayout.setBackgroundColor(AppConfig.colorBackground);
            refreshLayout.setColorSchemeColors(AppConfig.darkAccentColor);
            bottomText.setTextColor(Color.WHITE);
            infoText.setTextColor(Color.GRAY);
            searchText.setTextColor(Color.LTGRAY);
            searchText.setHintTextColor(Color.DKGRAY);
            closeButton.setTextColor(Color.WHITE);
            recyclerView.setBackgroundColor(AppConfig.colorBackground);
            // Adds one more decoration on top of the spacing and divider decorations added when
            // the list was set up.
            recyclerView.addItemDecoration(new DarkDividerDecoration(this));

            clearSearchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_white_24dp));
        }
        else{
            refreshLayout.setColorSchemeColors(AppConfig.accentColor);
            recyclerView.addItemDecoration(new DividerDecoration(this));
        }

    }

    /**
     * Holds the in-flight friend request; cleared in onPostExecute or onCancelled, and cancelled
     * by onDestroy if still running.
     */
    private FriendRequestTask requestTask = null;

    /**
     * Posts a form-encoded friend request for one row. The server reply passes to onPostExecute
     * through the task's own field responseBody.
     */
    public class FriendRequestTask extends AsyncTask<Void, Void, Boolean> {

        String responseBody = "";

        String receiverId = "", receiverName = "";
         int position=0;
        /**
         * position is the adapter index of the tapped row, used afterward to update that same row.
         */
        public FriendRequestTask(String targetId, String targetName, int itemindex) {

            this.receiverId = targetId;
            this.receiverName = targetName;
            this.position = itemindex;

        }

        @Override
        protected Boolean doInBackground(Void... params) {


            HttpURLConnection urlConnection = null;
            try {

                // Uri.Builder percent-encodes each value, so the encoded query is ASCII and its
                // byte count matches what is written.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", AppConfig.nickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("receiver", "" + receiverId)
                        .appendQueryParameter("utoken", AppConfig.userToken)
                        .appendQueryParameter("key", AppConfig.appKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.deviceId);


                String query = builder.build().getEncodedQuery();

                urlConnection = (HttpURLConnection) new URL(AppConfig.friendRequestUrl).openConnection();
                // Connect and read each time out after 22 seconds; a timeout lands in the
                // SocketTimeoutException branch.
                urlConnection.setConnectTimeout(22000);
                urlConnection.setReadTimeout(22000);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.clientSecret);
                // Fixed-length streaming needs the exact body length up front, so it is computed
                // from the same getBytes call that write uses.
                urlConnection.setFixedLengthStreamingMode(
                        query.getBytes().length);

                urlConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();


                // The whole reply is read into responseBody, which onPostExecute parses as JSON.
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                responseBody = StreamUtils.readString(inputStream);



            } catch (MalformedURLException e) {

                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, which
                // marks the row "err" and tells the user.
                this.cancel(true);
            } catch (SocketTimeoutException e) {
                this.cancel(true);
            } catch (IOException e) {
                this.cancel(true);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }


            // Always true; onPostExecute never reads success and goes only by the status in
            // responseBody.
            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the field so onDestroy won't try to cancel a finished task.
            requestTask = null;

            try {

                // If the body isn't JSON with a "status" string, the exception is swallowed, and
                // the row keeps the "Sending request..." state set at tap time.
                JSONObject root = new JSONObject(responseBody);
                String responseStatus = root.getString("status");


                // "ok" and "exists" both use the one-argument setRequestState; a status matching
                // none of the five checks changes nothing.
                if (responseStatus.equals("ok")) {

                    UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.setRequestState(position);
                    }
                }
                if (responseStatus.equals("exists")) {
                    UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.setRequestState(position);
                    }
                }
                // "error" and both banned statuses mark the row "err"; only the banned ones also
                // show a message.
                if (responseStatus.equals("error")) {

                    UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.setRequestState("err",position);
                    }
                }

                if (responseStatus.equals("banned_device")) {

                    UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.setRequestState("err",position);
                    }

                    AppUtils.showMessage("You cannot send a friend request as you have been banned from using the Wall in the past",Users.this);
                }

                if (responseStatus.equals("banned_nickname")) {

                    UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.setRequestState("err",position);
                    }

                    AppUtils.showMessage("You have to change your nickname in order to send a friend request",Users.this);
                }

            }
            catch (Exception e){}


        }

        /**
         * Reached after cancel(true), either from doInBackground's catch blocks or from onDestroy;
         * in both cases the row is marked "err" and the error message shows.
         */
        @Override
        protected void onCancelled() {
            requestTask = null;
            UserAdapter adapter = (UserAdapter) recyclerView.getAdapter();
            if(adapter!=null)
            {
                adapter.setRequestState("err",position);
            }
            AppUtils.showMessage("Error sending the friend request. Check your internet connection and try again",Users.this);

        }
    }



    /**
     * Fetches the user list off the UI thread and returns a ready adapter, or null when no JSON
     * could be obtained.
     */
    private class UserLoader extends AsyncTask<Void, Void, UserAdapter> {

        private Context context;

        // 0 = ok, 1 = error while loading, 2 = online request failed, cached data shown
        private int loadStatus = 0;

        public UserLoader(Context ctx) {

            this.context = ctx;
        }


        @Override
        protected void onPreExecute() {

            // Turns the spinner on while loading; onPostExecute turns it off the same way.
            refreshLayout.post(new Runnable() {
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });


        }

        @Override
        protected UserAdapter doInBackground(Void... params) {

            // Replaces the shared list each run instead of clearing it, so an adapter already
            // built keeps its own list.
            userList = new ArrayList<>();

            ApiClient apiClient = new ApiClient();

            JSONObject response = null;

            try {

                // Each load has its own loadStatus, so a message shows only for this load.
                loadStatus = 0;

                // Online: a non-null fetch is cached, while a null fetch falls back to the cache
                // and sets loadStatus 2. Offline: the cache is used and no message shows.
                if(AppUtils.isOnline(context)){

                    response = apiClient.fetchOnline(searchUrl,AppConfig.clientSecret);

                    if(response!=null){
                        apiClient.saveCache(response.toString(),context,AppConfig.usersFile);
                    }else{
                        response = apiClient.loadCache(context,AppConfig.usersFile);
                        loadStatus = 2;

                    }

                }else{

                    response = apiClient.loadCache(context,AppConfig.usersFile);

                }


            } catch (Exception e) {
                e.printStackTrace();

                Log.i("---TAG",e.toString());
                loadStatus = 1;


            }

            // With no response, for example after an exception or with an empty cache, no adapter
            // is returned and the list shown before stays.
            if (response==null)
                return null;


            try {

                // A JSONException partway through is only logged, so the rows parsed before it are
                // still shown.
                usersArray = response.getJSONArray("users");

                for (int j = 0; j < usersArray.length(); j++) {

                    JSONObject jsonObject = usersArray.getJSONObject(j);


                    String nickname = jsonObject.getString("nname");
                    String userName = jsonObject.getString("uname");
                    String userId = jsonObject.getString("uid");
                    String reqstatus = jsonObject.getString("reqstatus");
                    String verified = jsonObject.getString("isverified");
                    String viewType =jsonObject.getString("vtype");

                    // vtype is parsed as an int view type; the three empty strings fill fields
                    // this screen doesn't use.
                    userList.add(new UserItem(Integer.parseInt(viewType), userId, userName, nickname, "", "", "", reqstatus, verified));

                }




            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The verified icon is tinted a light gray in every mode and passed to every adapter.
            Drawable verifiedIcon = ContextCompat.getDrawable(context, R.drawable.baseline_verified_user_black_24);
            verifiedIcon.setColorFilter(Color.parseColor("#bfbfbf"), PorterDuff.Mode.SRC_ATOP);


            UserAdapter adapter = null;

            // Only friend mode gets the three tinted icons and true as the second argument; other
            // modes pass false and null icons.
            if(actionType==3){

                if(AppConfig.darkMode){

                    Drawable requestIcon = ContextCompat.getDrawable(context, R.drawable.round_person_add_black_24);
                    // mutate() gives this drawable its own state, so the color filter doesn't
                    // spread to other drawables loaded from the same resource.
                    requestIcon.mutate();
                    requestIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                    Drawable friendIcon = ContextCompat.getDrawable(context, R.drawable.round_how_to_reg_black_24);
                    friendIcon.mutate();
                    friendIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                    Drawable pendingIcon=ContextCompat.getDrawable(context, R.drawable.round_pending_black_24);
                    pendingIcon.mutate();
                    pendingIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                    adapter = new UserAdapter(userList, true, requestIcon, verifiedIcon, friendIcon,pendingIcon);

                }
                else{
                    Drawable requestIcon = ContextCompat.getDrawable(context, R.drawable.round_person_add_black_24);
                    requestIcon.mutate();
                    requestIcon.setColorFilter(AppConfig.accentColor, PorterDuff.Mode.SRC_ATOP);

                    Drawable friendIcon = ContextCompat.getDrawable(context, R.drawable.round_how_to_reg_black_24);
                    friendIcon.mutate();
                    friendIcon.setColorFilter(AppConfig.accentColor, PorterDuff.Mode.SRC_ATOP);

                    Drawable pendingIcon=ContextCompat.getDrawable(context, R.drawable.round_pending_black_24);
                    pendingIcon.mutate();
                    pendingIcon.setColorFilter(AppConfig.accentColor, PorterDuff.Mode.SRC_ATOP);

                    adapter = new UserAdapter(userList, true, requestIcon, verifiedIcon, friendIcon,pendingIcon);
                }

            }else{
                adapter = new UserAdapter(userList,false,null,verifiedIcon,null,null);
            }


            return adapter;
        }




        @Override
        protected void onPostExecute(final UserAdapter result) {


            // Cleared before the UI update, so onDestroy sees no task to cancel once a load has
            // finished.
            loadTask = null;

            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });

            // A null result leaves the current adapter in place, so earlier rows stay visible
            // after a failed load.
            if (result != null) {


                recyclerView.setAdapter(result);

            }

            // Messages depend only on loadStatus: 1 after an exception during the fetch, 2 when
            // the online fetch gave nothing and the cache was used.
            if (loadStatus == 1) {

                AppUtils.showMessage("Error retrieving data. Click refresh to try again",context);

            }

            if (loadStatus == 2) {

                AppUtils.showMessage("Error retrieving bot data. Check your internet connection and click refresh to try again",context);

            }

        }
    }


    /**
     * Builds searchUrl for the query and starts a new UserLoader, which reads searchUrl on its
     * background thread.
     */
    public void loadUsers(String query){

        String encodedQuery = "";
        // Only a non-empty query adds squery; an empty one asks for the unfiltered list with the
        // same lang, vcode, actype and pid.
        if(query.length()>0){
            try {
                // UTF-8 form encoding turns "a b&c" into "a+b%26c", so spaces and "&" can't break
                // the URL; on an encoding error the raw text is used.
                encodedQuery = URLEncoder.encode(query, "UTF-8");

                searchUrl = AppConfig.usersUrl + "&lang=" +AppConfig.language+"&vcode="+AppConfig.versionCode+"&actype="+actionType+"&pid="+pid+"&squery="+encodedQuery;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                searchUrl = AppConfig.usersUrl + "&lang=" +AppConfig.language+"&vcode="+AppConfig.versionCode+"&actype="+actionType+"&pid="+pid+"&squery="+query;

            }
        }
        else{
            searchUrl = AppConfig.usersUrl + "&lang=" +AppConfig.language+"&vcode="+AppConfig.versionCode+"&actype="+actionType+"&pid="+pid;

        }


        // Each call starts a new loader and overwrites the field, so only the newest task stays
        // referenced for onDestroy.
        loadTask = new UserLoader(this);
        loadTask.execute();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            // Only tasks in the RUNNING state are cancelled; both fields are then cleared, and any
            // exception during this is ignored.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadTask.cancel(true);
                }
            }

            loadTask = null;

            if (requestTask != null) {
                // Cancelling a running friend request makes AsyncTask call its onCancelled, which
                // marks the row "err" and shows the error message.
                if (requestTask.getStatus() == AsyncTask.Status.RUNNING) {
                    requestTask.cancel(true);
                }
            }

            requestTask = null;


        } catch (Exception e) {
        }

    }
}
