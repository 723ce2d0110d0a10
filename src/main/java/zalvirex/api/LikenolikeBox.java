/*
 * Draws two count-and-icon buttons side by side and keeps three strings as state: likes, noLikes
 * and myLike. The host's setters and the server's replies both end in showState, which repaints
 * the text, colour, weight and icon tint from that state. A tap works out the new mark and posts
 * it through at most one LikeTask at a time. The shown state changes only when the server replies,
 * never ahead of it.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * The like / dislike pair of a post, a reply (kind 0, AppConfig.wallLikeUrl) or a player
 * (kind 1, AppConfig.playerStatsLikeUrl). It shows both counts and the user's own mark
 * ("1" like, "2" dislike). A tap sends the mark, or "0" to take back the same mark, and shows
 * the counts the server returns.
 */
public class LikenolikeBox extends LinearLayout {
    String postId;
    int kind;
    /**
     * Kept exactly as the server sends them and shown as text, so a count is never parsed as a
     * number.
     */
    String likes = "0", noLikes = "0", myLike = "0";
    TextView likeView, noLikeView;
    LikeTask likeTask;

    public LikenolikeBox(Context context, float indent, String postId, int kind) {
        super(context);
        this.postId = postId;
        this.kind = kind;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding((int) AppUtils.dp2px(indent, context), 0, 0, (int) AppUtils.dp2px(4, context));
        likeView = makeButton(context, R.drawable.ilike);
        noLikeView = makeButton(context, R.drawable.nolike);
        addView(likeView);
        addView(noLikeView);
        likeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Worked example: with myLike "1", a like tap sends "0"; with myLike "2", it sends
                // "1". So switching from dislike to like takes a single request.
                sendLike(myLike.equals("1") ? "0" : "1");
            }
        });
        noLikeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLike(myLike.equals("2") ? "0" : "2");
            }
        });
        showState();
    }

    private TextView makeButton(Context context, int icon) {
        TextView tv = new TextView(context);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) AppUtils.dp2px(6, context);
        tv.setPadding(pad, pad, pad * 2, pad);
        tv.setCompoundDrawablePadding(pad);
        Drawable d = ContextCompat.getDrawable(context, icon);
        if (d != null) {
            // mutate gives this button its own drawable state, so the tint in paint does not
            // change other uses of the same resource.
            d = d.mutate();
            int size = (int) AppUtils.dp2px(16, context);
            d.setBounds(0, 0, size, size);
        }
        // setCompoundDrawables uses the bounds set above; without them the icon would have no
        // size.
        tv.setCompoundDrawables(d, null, null, null);
        return tv;
    }

    public void setLikes(String likes) {
        this.likes = likes;
        showState();
    }

    public void setNoLikes(String noLikes) {
        this.noLikes = noLikes;
        showState();
    }

    public void setMyLike(String myLike) {
        this.myLike = myLike;
        showState();
    }

    private void showState() {
        int plain = AppConfig.darkMode ? Color.LTGRAY : Color.GRAY;
        int likeColor = ContextCompat.getColor(getContext(), R.color.likecolor);
        int noLikeColor = Color.parseColor("#d32f2f");
        // Only the button that matches myLike is coloured and bold. With myLike "0", both buttons
        // are drawn plain.
        paint(likeView, likes, myLike.equals("1") ? likeColor : plain, myLike.equals("1"));
        paint(noLikeView, noLikes, myLike.equals("2") ? noLikeColor : plain, myLike.equals("2"));
    }

    private void paint(TextView tv, String count, int color, boolean mine) {
        tv.setText(count);
        tv.setTextColor(color);
        tv.setTypeface(mine ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        Drawable d = tv.getCompoundDrawables()[0];
        // SRC_ATOP tints the icon with the same colour as the count.
        if (d != null) d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private void sendLike(String mark) {
        if (!AppUtils.isOnline(getContext())) {
            AppUtils.showToast("Please go online to like or dislike", getContext());
            return;
        }
        // A tap made while a request is in flight is dropped.
        if (likeTask != null) return;
        likeTask = new LikeTask();
        likeTask.execute(mark);
    }

    private class LikeTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            String url = kind == 1 ? AppConfig.playerStatsLikeUrl : AppConfig.wallLikeUrl;
            // kind 1 uses the player stats URL; any other value uses the wall URL.
            String reply = WallFragment.postForm(url, WallFragment.userParams()
                    .appendQueryParameter("postid", postId)
                    .appendQueryParameter("like", params[0]));
            try {
                return reply == null ? null : new JSONObject(reply);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // Cleared first, so a failed request still allows a new tap.
            likeTask = null;
            try {
                // The reply must have status "ok" and all three keys; otherwise the old state
                // stays on screen and a toast asks the user to retry.
                if (reply != null && reply.getString("status").equals("ok")) {
                    likes = reply.getString("likes");
                    noLikes = reply.getString("nolikes");
                    myLike = reply.getString("mylike");
                    showState();
                    return;
                }
            } catch (Exception e) {
            }
            AppUtils.showToast("Error sending your choice. Please try again", getContext());
        }
    }
}
