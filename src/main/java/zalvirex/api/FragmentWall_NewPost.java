/*
 * Composes a wall post or reply and sends it with the user's account parameters. onCreate sets the
 * title from the parent id and the language, wires the mention, cancel and send buttons, and runs
 * startNicknameFlow when no nickname is known. That flow may fetch the account, then opens the
 * nickname or login screen. onActivityResult continues the chain and closes the screen if it ends
 * without a nickname. Mentions picked through Users are collected in a list and filtered against
 * the text at send time. Only one NewPostTask runs at a time.
 */
package zalvirex.api;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The wall's post composer. Extra "postid" is the parent post for a reply ("0" for a new post).
 * It needs a nickname: without one it runs the nickname flow
 * first. The @ button picks a user (Users, actiontype 2) and inserts the mention. Send POSTs to
 * AppConfig.wallNewPostUrl and returns RESULT_OK, so the wall reloads.
 */
public class FragmentWall_NewPost extends AppCompatActivity {
    /**
     * Request code for the Users picker; onActivityResult checks it before the account codes.
     */
    static final int mentionRequestCode = 61;

    /**
     * Stays "0" when the intent has no "postid" extra, which marks a new top-level post.
     */
    String parentId = "0";
    EditText postText;
    Button sendButton;
    /** picked users, each "uid|uname|@Nick" as Users returns them */
    final ArrayList<String> mentions = new ArrayList<>();
    NewPostTask postTask;
    UserInfoTask userInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallnewpost);
        if (getIntent().getStringExtra("postid") != null) {
            parentId = getIntent().getStringExtra("postid");
        }
        TextView title = findViewById(R.id.wallnewposttitle);
        postText = findViewById(R.id.wallnewposttext);
        sendButton = findViewById(R.id.wallnewpostsend);
        // Any language other than "en" gets the Greek titles.
        boolean en = AppConfig.language.equals("en");
        if (!parentId.equals("0")) {
            title.setText(en ? "Reply" : "Απάντηση");
        } else {
            title.setText(en ? "New post" : "Νέα ανάρτηση");
        }
        if (AppConfig.darkMode) {
            findViewById(R.id.wallnewpostlayout).setBackgroundColor(AppConfig.colorBackground);
            title.setTextColor(Color.WHITE);
            postText.setTextColor(Color.WHITE);
            postText.setHintTextColor(Color.GRAY);
        }

        findViewById(R.id.wallnewpostat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(FragmentWall_NewPost.this, Users.class);
                in.putExtra("actiontype", 2);
                in.putExtra("pid", parentId);
                startActivityForResult(in, mentionRequestCode);
            }
        });
        findViewById(R.id.wallnewpostcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Checked after the views are wired, so the composer is ready behind any screens the flow
        // opens.
        if (AppConfig.nickname.equals("")) {
            startNicknameFlow();
        }
    }

    /**
     * As MainActivity does it: the account is fetched first when it is not known; then the
     * nickname screen, or the login screen for a known account that is logged out.
     */
    void startNicknameFlow() {
        AppUtils.showToast("You have to set a nickname before posting on the Wall", this);
        // Without a stored id and token the account must first be fetched, which needs a
        // connection.
        if (AppConfig.userId.equals("") || AppConfig.userToken.equals("")) {
            if (!AppUtils.isOnline(this)) {
                AppUtils.showToast("Please go online to perform this action", this);
                finish();
                return;
            }
            userInfoTask = new UserInfoTask(this);
            userInfoTask.setCallback(new UserInfoTask.UserInfoCallback() {
                @Override
                public void onComplete() {
                    // The callback re-enters this method when the fetch gave an account but still
                    // no nickname, so the flow starts over with a known account. With no account
                    // the composer closes, and with a nickname it stays open.
                    userInfoTask = null;
                    if (AppConfig.userId.equals("") || AppConfig.userToken.equals("")) {
                        finish();
                    } else if (AppConfig.nickname.equals("")) {
                        startNicknameFlow();
                    }
                }
            });
            userInfoTask.execute();
            // Returning here means the nickname or login screen opens only from the callback,
            // after the fetch.
            return;
        }
        // Because && binds before ||, the nickname screen opens when the status is none of
        // verified, deleted and pending_new, or when the user is logged in. Only a logged-out
        // account in one of those three states goes to login.
        if (!AppConfig.userStatus.equals("verified") && !AppConfig.userStatus.equals("deleted")
                && !AppConfig.userStatus.equals("pending_new") || AppConfig.isLoggedIn) {
            startActivityForResult(new Intent(this, FragmentWall_Nickname.class), AppConfig.nicknameRequestCode);
        } else {
            startActivityForResult(new Intent(this, User_Login.class), AppConfig.loginRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == mentionRequestCode) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("atuser")) {
                String atuser = data.getStringExtra("atuser") + " ";
                // getSelectionStart gives -1 when there is no cursor; clamping to 0 then inserts
                // the mention at the start of the text.
                int at = Math.max(postText.getSelectionStart(), 0);
                postText.getText().insert(at, atuser);
                String entry = data.getStringExtra("atuserdata");
                // Each entry is stored once, even when the same user is picked twice.
                if (entry != null && !mentions.contains(entry)) mentions.add(entry);
            }
            // Mention results return early so they never reach the nickname checks below.
            return;
        }
        // A login that succeeded but left no nickname leads on to the nickname screen.
        if (requestCode == AppConfig.loginRequestCode && resultCode == RESULT_OK && AppConfig.nickname.equals("")) {
            startActivityForResult(new Intent(this, FragmentWall_Nickname.class), AppConfig.nicknameRequestCode);
            return;
        }
        if (requestCode == AppConfig.nicknameRequestCode || requestCode == AppConfig.loginRequestCode) {
            // without a nickname there is nothing to post as
            if (AppConfig.nickname.equals("")) {
                finish();
            }
        }
    }

    void send() {
        String text = postText.getText().toString().trim();
        if (text.length() == 0) {
            AppUtils.showToast("Please write your post first", this);
            return;
        }
        if (!AppUtils.isOnline(this)) {
            AppUtils.showToast("Please go online to send your post", this);
            return;
        }
        // A send while a task is running is ignored; the button also stays disabled until
        // onPostExecute.
        if (postTask != null) return;
        // only the users still named in the text are sent as mentions
        StringBuilder sent = new StringBuilder();
        for (String entry : mentions) {
            String[] parts = entry.split("\\|");
            // An entry is kept only when its third field, the "@Nick" text, still appears in the
            // post; for example, "7|u7|@Nick" is dropped after "@Nick" is deleted from the text.
            if (parts.length == 3 && text.contains(parts[2])) {
                // Kept entries are joined with ";", for example "7|u7|@Nick;9|u9|@Nick2".
                if (sent.length() > 0) sent.append(";");
                sent.append(entry);
            }
        }
        sendButton.setEnabled(false);
        postTask = new NewPostTask(text, sent.toString());
        postTask.execute();
    }

    private class NewPostTask extends AsyncTask<Void, Void, String> {
        String text, mentionData;

        NewPostTask(String text, String mentionData) {
            this.text = text;
            this.mentionData = mentionData;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The form adds the parent id, the text, the joined mentions and the language to
            // WallFragment.userParams(), and statusOf turns the reply into the string that
            // onPostExecute compares.
            return WallFragment.statusOf(WallFragment.postForm(AppConfig.wallNewPostUrl, WallFragment.userParams()
                    .appendQueryParameter("postid", parentId)
                    .appendQueryParameter("text", text)
                    .appendQueryParameter("mentions", mentionData)
                    .appendQueryParameter("lang", AppConfig.language)));
        }

        @Override
        protected void onPostExecute(String status) {
            postTask = null;
            sendButton.setEnabled(true);
            if (status.equals("ok")) {
                setResult(RESULT_OK);
                finish();
            } else if (status.equals("banned_device") || status.equals("banned_nickname")) {
                AppUtils.showMessage("You are not allowed to post on the Wall", FragmentWall_NewPost.this);
            } else {
                AppUtils.showToast("Error sending your post. Please try again", FragmentWall_NewPost.this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a send that is still in flight when the screen goes away.
        if (postTask != null) postTask.cancel(true);
    }
}
