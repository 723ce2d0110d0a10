/*
 * Shows either the user's private-message threads and friend requests or a single conversation, in
 * the same activity. The mode is fixed in onCreate by whether chatUid is set, and almost every
 * method branches on it. load fills items and requests from the server, showRows copies the chosen
 * array into rows, and RowAdapter draws rows. Row taps either open another instance of this
 * activity as a chat or go through action, whose reply adds a sent message to the chat or calls
 * load again. onResume and onPause bracket the push receiver and the AppConfig flags, so pushes
 * reach this screen only while it is in front.
 */
package zalvirex.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Private messaging (request 44). Without extras it lists the conversation threads and the
 * friend requests; with the String extras "uid", "nname" and "thread" it is the chat with that
 * friend. While on screen it tells FCMListenerService so: a chat sets AppConfig.chatOpen
 * with the friend's uid in openChatUid and listens for "privatemsg.<uid>", the list sets
 * AppConfig.threadsOpen and listens for "privatemsg.threads".
 */
public class FriendsMessages extends AppCompatActivity {

    /**
     * chatUid being null means list mode; it is assigned only in onCreate. chatThread follows the
     * newest thread id seen in loads, pushes and sends. sentText keeps the text of the last send,
     * because the reply handler in action adds that text to the chat.
     */
    String chatUid = null, chatName = "", chatThread = "", sentText = "";
    /**
     * Picks the array shown in list mode: false shows the threads (items), true shows the
     * requests. A chat ignores it.
     */
    boolean showRequests = false;

    // the threads (list) or the messages (chat), and the friend requests
    JSONArray items = new JSONArray(), requests = new JSONArray();
    /**
     * The adapter reads only this list. showRows rebuilds it from items or requests, so the JSON
     * arrays are the source and rows is a snapshot of one of them.
     */
    List<JSONObject> rows = new ArrayList<>();
    RowAdapter adapter = new RowAdapter();

    LinearLayout masterLayout, tabsLayout, sendLayout;
    RecyclerView recyclerView;
    TextView titleText, emptyText;
    Button threadsTab, requestsTab, addFriendButton, closeButton, sendButton;
    EditText messageEdit;

    /**
     * Stops load from starting a second request while one is outstanding. Only the reply handler
     * clears it.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_messages);

        // The uid extra alone selects chat mode. nname and thread are read only when uid is
        // present.
        if (getIntent().hasExtra("uid")) {
            chatUid = getIntent().getStringExtra("uid");
            chatName = getIntent().getStringExtra("nname");
            chatThread = getIntent().getStringExtra("thread");
        }

        masterLayout = findViewById(R.id.fmmasterlayout);
        tabsLayout = findViewById(R.id.fmtabs);
        sendLayout = findViewById(R.id.fmsendlayout);
        titleText = findViewById(R.id.fmtitle);
        emptyText = findViewById(R.id.fmempty);
        threadsTab = findViewById(R.id.fmtabthreads);
        requestsTab = findViewById(R.id.fmtabrequests);
        addFriendButton = findViewById(R.id.fmaddfriend);
        closeButton = findViewById(R.id.fmclose);
        sendButton = findViewById(R.id.fmsend);
        messageEdit = findViewById(R.id.fmmessage);

        recyclerView = findViewById(R.id.fmlist);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // A chat stacks from the bottom so the newest message sits next to the input. This matches
        // the scroll to the last row in showRows.
        llm.setStackFromEnd(chatUid != null);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(AppConfig.darkMode ? new DarkDividerDecoration(this) : new DividerDecoration(this));
        recyclerView.setAdapter(adapter);

        // A chat hides the tabs and the add-friend button, and the list hides the send bar, so
        // each mode shows only its own controls.
        if (chatUid != null) {
            titleText.setText(chatName);
            tabsLayout.setVisibility(View.GONE);
            addFriendButton.setVisibility(View.GONE);
        } else {
            titleText.setText("Private Messaging");
            sendLayout.setVisibility(View.GONE);
        }

        threadsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRequests = false;
                showRows();
            }
        });
        requestsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRequests = true;
                showRows();
            }
        });
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(FriendsMessages.this, Users.class);
                in.putExtra("actiontype", 3);
                startActivity(in);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input sends nothing. The edit box is not cleared here;
                // it is cleared only after the server answers ok in action.
                String text = messageEdit.getText().toString().trim();
                if (text.equals("")) return;
                sentText = text;
                action(AppConfig.newMessageUrl, new String[]{"receiver", chatUid, "msg", text, "msgtype", "1"});
            }
        });

        if (AppConfig.darkMode) {
            masterLayout.setBackgroundColor(AppConfig.colorBackground);
            titleText.setTextColor(Color.WHITE);
            emptyText.setTextColor(Color.GRAY);
            messageEdit.setTextColor(Color.LTGRAY);
            messageEdit.setHintTextColor(Color.DKGRAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // If the uid does not parse as a long, openChatUid keeps whatever value it held before,
        // but chatOpen is still set to true.
        if (chatUid != null) {
            try {
                AppConfig.openChatUid = Long.parseLong(chatUid);
            } catch (Exception e) {}
            AppConfig.chatOpen = true;
            manager.registerReceiver(pushReceiver, new IntentFilter("privatemsg." + chatUid));
        } else {
            AppConfig.threadsOpen = true;
            manager.registerReceiver(pushReceiver, new IntentFilter("privatemsg.threads"));
        }
        // Reloads on every resume. While paused no pushes arrive, so this catches up after a chat
        // or the Users screen is closed.
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes exactly what onResume set up: the matching flag is cleared and the receiver is
        // unregistered before the screen leaves the front.
        if (chatUid != null) AppConfig.chatOpen = false;
        else AppConfig.threadsOpen = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    /**
     * A pushed message: the chat shows it at once and marks it read, the list reloads.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // In list mode the intent's extras are not used; the whole list is fetched again.
            if (chatUid == null) {
                load();
                return;
            }
            try {
                JSONObject msg = new JSONObject();
                // Uses the same keys as a loaded message, so RowAdapter draws it the same way.
                // mine "0" puts it on the start side under chatName.
                msg.put("mine", "0");
                msg.put("msg", intent.getStringExtra("msg"));
                msg.put("date", intent.getStringExtra("msgdate"));
                items.put(msg);
                showRows();
                // getLongExtra returns 0 when msgthread is absent, so chatThread becomes "0" in
                // that case. The read call is posted at once because the chat is already on
                // screen.
                chatThread = "" + intent.getLongExtra("msgthread", 0);
                action(AppConfig.messageReadUrl, new String[]{"thread", chatThread});
            } catch (Exception e) {}
        }
    };

    /**
     * Loads the threads and requests (AppConfig.threadsUrl), or the chat's messages
     * (AppConfig.messagesUrl), which are then marked read.
     */
    void load() {
        // A call made while a request is running is dropped, not queued.
        if (loading) return;
        // When offline, the current rows stay and only the empty label shows the notice.
        if (!AppUtils.isOnline(this)) {
            emptyText.setText("Please go online to see your messages");
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        loading = true;
        new UserInfoTask.Call(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                // chatUid alone picks the URL. Every fetch carries vcode, and a chat also sends
                // the receiver uid URL-encoded as UTF-8.
                return new ApiClient().request(chatUid == null
                        ? AppConfig.threadsUrl + "&vcode=" + AppConfig.versionCode
                        : AppConfig.messagesUrl + "&vcode=" + AppConfig.versionCode + "&receiver=" + URLEncoder.encode(chatUid, "UTF-8"),
                        AppConfig.clientSecret, AppConfig.userToken);
            }
        }, new UserInfoTask.Reply() {
            @Override
            public void on(JSONObject reply) throws Exception {
                // Cleared before the null check, so a failed fetch does not block later loads.
                loading = false;
                if (reply == null) {
                    AppUtils.showMessage("Error retrieving data. Please try again", FriendsMessages.this);
                    return;
                }
                if (chatUid == null) {
                    // Both arrays are replaced whole. getJSONArray throws if a key is missing,
                    // which ends this handler before showRows.
                    items = reply.getJSONArray("threads");
                    requests = reply.getJSONArray("requests");
                    // Each thread's unread count arrives as a string. For example, "2", "0" and
                    // "3" give 5. A non-numeric value throws NumberFormatException.
                    int unread = 0;
                    for (int i = 0; i < items.length(); i++)
                        unread += Integer.parseInt(items.getJSONObject(i).getString("unread"));
                    AppConfig.unreadMessageCount = unread;
                    AppConfig.friendRequestCount = requests.length();
                } else {
                    items = reply.getJSONArray("messages");
                    // Every message overwrites chatThread, so the last message's thread wins.
                    // unread becomes true if any message from the friend (mine "0") has read "0".
                    // For example, [mine 1, read 0] and [mine 0, read 1] post nothing; adding
                    // [mine 0, read 0] posts one read call for the whole thread.
                    boolean unread = false;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject msg = items.getJSONObject(i);
                        chatThread = msg.getString("thread");
                        if (msg.getString("mine").equals("0") && msg.getString("read").equals("0")) unread = true;
                    }
                    if (unread) action(AppConfig.messageReadUrl, new String[]{"thread", chatThread});
                }
                showRows();
            }
        }).execute();
    }

    // fills the list from the threads, the requests or the chat's messages
    void showRows() {
        // Cleared first, so if an exception stops the copy part way, the rows copied so far
        // remain. The empty label and the adapter are still updated after the try.
        rows.clear();
        try {
            if (chatUid == null) {
                JSONArray source = showRequests ? requests : items;
                for (int i = 0; i < source.length(); i++) rows.add(source.getJSONObject(i));
                // A count appears only when it is above zero: 5 gives "Messages (5)" and 0 gives
                // "Messages". The messages count comes from AppConfig, set in load; the requests
                // count comes from the local array.
                threadsTab.setText("Messages" + (AppConfig.unreadMessageCount > 0 ? " (" + AppConfig.unreadMessageCount + ")" : ""));
                requestsTab.setText("Requests" + (requests.length() > 0 ? " (" + requests.length() + ")" : ""));
                // The active tab is bold, the other normal.
                threadsTab.setTypeface(null, showRequests ? Typeface.NORMAL : Typeface.BOLD);
                requestsTab.setTypeface(null, showRequests ? Typeface.BOLD : Typeface.NORMAL);
                emptyText.setText(showRequests ? "You have no friend requests" : "You have no conversations yet. Add a friend to start one");
            } else {
                for (int i = 0; i < items.length(); i++) rows.add(items.getJSONObject(i));
                emptyText.setText("No messages yet");
            }
        } catch (Exception e) {}
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        // Runs after every refresh in a chat, including pushed and sent messages, so the newest
        // one stays in view.
        if (chatUid != null && !rows.isEmpty()) recyclerView.scrollToPosition(rows.size() - 1);
    }

    void rowClicked(int pos) {
        // Chat rows have no tap action. The bounds check also covers getAdapterPosition returning
        // RecyclerView.NO_POSITION (-1) while a row is being removed.
        if (chatUid != null || pos < 0 || pos >= rows.size()) return;
        final JSONObject row = rows.get(pos);
        try {
            final String nname = row.getString("nname");
            if (!showRequests) {
                // Opens a new instance of this activity in chat mode. This list stays on the back
                // stack and reloads when it is resumed.
                Intent in = new Intent(this, FriendsMessages.class);
                in.putExtra("uid", row.getString("uid"));
                in.putExtra("nname", nname);
                in.putExtra("thread", row.getString("thread"));
                startActivity(in);
                return;
            }
            final String requestId = row.getString("id");
            // The item index picks the action: 0 accepts, 1 deletes, and 2 (Cancel) does nothing.
            // A successful accept or delete reloads the list through the last branch of action.
            dialog("Friend request from " + nname, new String[]{"Accept", "Delete", "Cancel"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) action(AppConfig.acceptRequestUrl, new String[]{"id", requestId});
                    if (which == 1) action(AppConfig.deleteRequestUrl, new String[]{"id", requestId});
                }
            });
        } catch (Exception e) {}
    }

    void rowLongClicked(int pos) {
        // Long press works only on thread rows in list mode.
        if (chatUid != null || showRequests || pos < 0 || pos >= rows.size()) return;
        try {
            JSONObject row = rows.get(pos);
            final String uid = row.getString("uid");
            // blocked "1" turns the first item into Unblock with the unblock URL. Any other value
            // offers Block.
            final boolean blocked = row.getString("blocked").equals("1");
            dialog(row.getString("nname"), new String[]{blocked ? "Unblock" : "Block", "Report", "Unfriend", "Cancel"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Indices follow the items array: 0 is block or unblock, 1 report, 2 unfriend,
                    // and 3 (Cancel) does nothing.
                    if (which == 0) action(blocked ? AppConfig.unblockUrl : AppConfig.blockUrl, new String[]{"receiver", uid});
                    if (which == 1) action(AppConfig.friendReportUrl, new String[]{"receiver", uid});
                    if (which == 2) action(AppConfig.unfriendUrl, new String[]{"receiver", uid});
                }
            });
        } catch (Exception e) {}
    }

    /**
     * The items parameter shadows the items field inside this method.
     */
    void dialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = AppConfig.darkMode
                ? new AlertDialog.Builder(this, R.style.Darkmodethemestyle)
                : new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, listener);
        builder.create().show();
    }

    /**
     * Posts one action with the account fields plus the given name/value pairs: a sent message is
     * added to the chat, any other action reloads the list.
     */
    void action(final String url, String[] fields) {
        // When offline, nothing is posted and no reply handler runs.
        if (!AppUtils.isOnline(this)) {
            AppUtils.showMessage("Please go online to perform this action", this);
            return;
        }
        final Uri.Builder form = UserInfoTask.accountForm(this);
        // fields holds alternating names and values. An odd last name is skipped because the loop
        // needs i+1 in range, so both 4 and 5 entries give two parameters.
        for (int i = 0; i + 1 < fields.length; i += 2) form.appendQueryParameter(fields[i], fields[i + 1]);
        UserInfoTask.post(url, form, new UserInfoTask.Reply() {
            @Override
            public void on(JSONObject reply) throws Exception {
                // The reply to a read call is ignored, even on failure, so it shows no message and
                // starts no load.
                if (url.equals(AppConfig.messageReadUrl)) return;
                // A missing reply or any status other than "ok" shows the text
                // UserInfoTask.messageFor gives for that reply.
                if (reply == null || !reply.optString("status").equals("ok")) {
                    AppUtils.showMessage(UserInfoTask.messageFor(reply), FriendsMessages.this);
                } else if (url.equals(AppConfig.newMessageUrl)) {
                    // Mirrors the pushed message, but with mine "1" so it is drawn on the end
                    // side. The date and thread come from the server's reply.
                    JSONObject msg = new JSONObject();
                    msg.put("mine", "1");
                    msg.put("msg", sentText);
                    msg.put("date", reply.getString("date"));
                    chatThread = reply.getString("thread");
                    messageEdit.setText("");
                    items.put(msg);
                    showRows();
                } else {
                    // Block, unblock, report, unfriend, accept and delete all end here, and the
                    // list is fetched again to show the new state.
                    load();
                }
            }
        });
    }

    /**
     * Rows with a title, a text, a date and an unread badge: a thread (nickname, last message),
     * a request (nickname, user name) or a message (sender, text; own messages to the right).
     */
    class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {

        /**
         * Dark-mode colours are set once when the holder is created, because RecyclerView reuses
         * holders across rows.
         */
        class RowHolder extends RecyclerView.ViewHolder {
            LinearLayout rowLayout;
            TextView title, text, date, badge;

            RowHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.fmrowlayout);
                title = itemView.findViewById(R.id.fmrowtitle);
                text = itemView.findViewById(R.id.fmrowtext);
                date = itemView.findViewById(R.id.fmrowdate);
                badge = itemView.findViewById(R.id.fmrowbadge);
                if (AppConfig.darkMode) {
                    itemView.setBackgroundColor(AppConfig.colorCard);
                    title.setTextColor(Color.WHITE);
                    text.setTextColor(Color.LTGRAY);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, so it follows any change in the list
                        // since the row was bound.
                        rowClicked(getAdapterPosition());
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        rowLongClicked(getAdapterPosition());
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fmrowitem, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int pos) {
            JSONObject row = rows.get(pos);
            // Defaults to "0", so chat rows, request rows and rows that fail to parse all hide the
            // badge.
            String unread = "0";
            try {
                if (chatUid != null) {
                    boolean mine = row.getString("mine").equals("1");
                    holder.title.setText(mine ? "You" : chatName);
                    holder.text.setText(row.getString("msg"));
                    // Own messages go to the end side and the friend's to the start side.
                    holder.rowLayout.setGravity(mine ? Gravity.END : Gravity.START);
                } else if (showRequests) {
                    holder.title.setText(row.getString("nname"));
                    holder.text.setText(row.getString("uname") + " wants to be your friend");
                } else {
                    holder.title.setText(row.getString("nname") + (row.getString("blocked").equals("1") ? " (blocked)" : ""));
                    holder.text.setText(row.getString("lastmsg"));
                    unread = row.getString("unread");
                }
                // All three row kinds show a date. If an earlier key is missing, the exception
                // skips this line and the date keeps its previous text.
                holder.date.setText(row.getString("date"));
            } catch (Exception e) {}
            holder.badge.setText(unread);
            holder.badge.setVisibility(unread.equals("0") ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
