/*
 * Drives the wall tab of MainActivity under Robolectric and checks both the views and the requests
 * the backend recorded. Setup signs a verified user in through shared preferences and resets the
 * AppConfig statics the tests read. openWall then switches the pager to page 1 and waits for
 * WallFragment to finish loading. Screens the wall opens (composer, hashtag list, likes list,
 * profile) are never launched by the framework, so each test follows the same order: click, take
 * the intent MainActivity recorded, build that activity from it, then hand its result back with
 * receiveResult.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;
import www.osfplinks.com.MyApplicationVariables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wall tab: each job run from MainActivity against the backend stand-in. */
@Config(qualifiers = "w400dp-h2400dp")
public class WallTabTest extends AppTestBase {

    /**
     * One request path serves both new posts and replies; the tests tell them apart by its
     * "postid" parameter, "0" for a new post and the parent's id for a reply.
     */
    static final String NEWPOST = "mobile_json_wall_newpost.aspx";

    /**
     * Set by openWall; these fields stay null in a test until it calls openWall.
     */
    MainActivity main;
    WallFragment wall;
    RecyclerView rv;

    @Before
    public void signedInAsAnn() throws Exception {
        // commit() writes synchronously, so the signed-in member with uid 42 is stored before
        // startMain creates the activity that reads it.
        context().getSharedPreferences("app_members", 0).edit().putBoolean("app_uloggedin", true)
                .putString("app_ustatus", "verified").putString("app_nickname", "Ann").putString("app_uname", "ann")
                .putString("app_utoken", "tok-ann").putString("app_uid", "42").commit();
        // English keeps the toast texts compared in the report test valid; "0" keeps replies in
        // server order, which newRepliesOnTopReversesTheReplies turns around.
        prefs().edit().putString("applang", "en").putString("newrepliesontop", "0").commit();
        // "0" lets the reload check see the count go from "4" back to "0", and a zero stamp means
        // "load stamped" passes only if the load itself writes the time.
        AppConfig.newWallCount = "0";
        AppConfig.lastUpdateMillis = 0;
        AppConfig.darkMode = false;
        // a browser, so that ACTION_VIEW links resolve
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The activity alone is not enough: without a matching intent filter an implicit VIEW
        // intent does not resolve.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity only matches filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    // ---------------------------------------------------------------- helpers

    void openWall() {
        // startMain comes from AppTestBase.
        main = startMain();
        ((ViewPager) main.findViewById(www.osfplinks.com.R.id.pager)).setCurrentItem(1, false);
        // Lets the page switch and the fragment's first load start before the fragment is looked
        // up.
        idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 1 finds the wall page.
        wall = (WallFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + www.osfplinks.com.R.id.pager + ":1");
        rv = wall.wallRecycler;
        // The wait comes before the drain so that any activity started during the load is
        // discarded too, and later getNextStartedActivity calls see only what a test's own click
        // started.
        waitLoaded();
        drainStarted();
    }

    void waitLoaded() {
        // The list must also be non-empty, so a fragment with no posts yet never counts as loaded.
        waitFor("the wall", () -> wall.loadTask == null && wall.posts.size() > 0);
        layout();
    }

    void layout() {
        idle();
        // idle() runs only work due now; advancing the clock 50 ms also runs work posted with a
        // short delay, such as layout passes after a scroll.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    int indexOf(String postId) {
        for (int i = 0; i < wall.posts.size(); i++) {
            if (wall.posts.get(i).postId.equals(postId)) return i;
        }
        // -1 marks a post that is not in the list, which the removal checks below assert on.
        return -1;
    }

    /** The bound row of a post, scrolled to the top of the list. */
    RecyclerView.ViewHolder row(String postId) {
        int pos = indexOf(postId);
        // Checked first, because scrolling to -1 would give no useful row.
        assertTrue("no post " + postId, pos >= 0);
        // Offset 0 puts the row at the top so it is laid out; findViewHolderForAdapterPosition
        // returns null for a position that has no bound holder.
        wall.layoutManager.scrollToPositionWithOffset(pos, 0);
        layout();
        return rv.findViewHolderForAdapterPosition(pos);
    }

    WallPostAdapter.PostViewHolder post(String postId) {
        // Only for rows held by a PostViewHolder; the alert and ad rows below are fetched with
        // row().
        return (WallPostAdapter.PostViewHolder) row(postId);
    }

    void drainStarted() {
        ShadowActivity s = shadowOf(main);
        // Pops queued intents until none remain; the loop needs no body.
        while (s.getNextStartedActivity() != null) { }
    }

    /**
     * Depth first, a view before its children and children in order, so get(0) is the first match
     * in layout order.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static Button buttonWithText(View root, String text) {
        for (Button b : find(root, Button.class)) if (b.getText().toString().equals(text)) return b;
        // null when no button's text matches exactly; the edit test turns that into its assertion
        // message.
        return null;
    }

    static void clickSpan(TextView tv, String word) {
        // The text must be a Spanned. The first span whose covered text equals word exactly is
        // clicked, so "#derby" matches but a span covering "#derby!" would not.
        Spanned text = (Spanned) tv.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) {
                span.onClick(tv);
                return;
            }
        }
        throw new AssertionError("no clickable " + word + " in " + text);
    }

    Map<String, String> last(String path) {
        List<Map<String, String>> got = backend.received(path);
        assertFalse("nothing sent to " + path, got.isEmpty());
        // The newest request for that path, as parameter name to value; earlier ones from the same
        // test are ignored.
        return got.get(got.size() - 1);
    }

    /** Runs the composer the wall started (request wallRequestCode) and hands its result back to MainActivity. */
    ActivityController<FragmentWall_NewPost> composer() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Both the target class and the request code must match before the composer is built from
        // that same intent.
        assertEquals(FragmentWall_NewPost.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MyApplicationVariables.wallRequestCode, started.requestCode);
        // setup() runs create, start and resume, so the composer's checks at creation have already
        // run when this returns.
        return Robolectric.buildActivity(FragmentWall_NewPost.class, started.intent).setup();
    }

    void send(ActivityController<FragmentWall_NewPost> c, String text) {
        FragmentWall_NewPost composer = c.get();
        ((EditText) composer.findViewById(R.id.wallnewposttext)).append(text);
        composer.findViewById(R.id.wallnewpostsend).performClick();
        // The send finishes the composer only once its request has completed, so finishing is the
        // signal to go on.
        waitFor("the post to be sent", composer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        // receiveResult finds the request code by matching this intent against the one
        // MainActivity started, so the composer's own intent is passed; MainActivity then reloads
        // the wall, hence the wait.
        shadowOf(main).receiveResult(composer.getIntent(), Activity.RESULT_OK, null);
        waitLoaded();
    }

    // ---------------------------------------------------------------- 1. the wall

    @Test
    public void wallShowsPostsRepliesAdsAndAlertsAndTellsTheHost() {
        openWall();
        List<Integer> types = new ArrayList<>();
        // Collects each view type once; the next line requires all four kinds of row to appear.
        for (WallPostItem p : wall.posts) if (!types.contains(p.viewType)) types.add(p.viewType);
        assertTrue(types.contains(1) && types.contains(2) && types.contains(3) && types.contains(4));
        assertTrue("load stamped", AppConfig.lastUpdateMillis > 0);
        WallPostAdapter.PostViewHolder first = post("210");
        assertEquals("Ann", first.nicknameView.getText().toString());
        // With newrepliesontop "0" the first reply of post 210 is 2101.
        assertEquals("2101", wall.posts.get(indexOf("210")).subPosts.optJSONObject(0).optString("subid"));

        // a wall push counted 4 new posts: a reload while the wall is on screen clears the count
        AppConfig.newWallCount = "4";
        // The stamp is compared with >= because two loads can land on the same millisecond.
        long before = AppConfig.lastUpdateMillis;
        // Shows the pull-to-refresh spinner as a user swipe would before the reload is run
        // directly.
        wall.swipeRefresh.setRefreshing(true);
        wall.loadWall(true, "");
        waitLoaded();
        assertEquals("0", AppConfig.newWallCount);
        assertTrue(AppConfig.lastUpdateMillis >= before);
    }

    @Test
    public void newRepliesOnTopReversesTheReplies() {
        // Set before openWall because the wall reads the preference when it loads; post 210's
        // first reply then becomes 2102 instead of 2101.
        prefs().edit().putString("newrepliesontop", "1").commit();
        openWall();
        assertEquals("2102", wall.posts.get(indexOf("210")).subPosts.optJSONObject(0).optString("subid"));
    }

    // ---------------------------------------------------------------- 2. post and reply

    @Test
    public void newPostAndReplyShowAfterTheReload() {
        openWall();
        main.findViewById(R.id.wallnewpost).performClick();
        send(composer(), "Who is going to the final? #cup");
        // After the reload the new post is first in the list.
        assertEquals("0", last(NEWPOST).get("postid"));
        WallPostItem mine = wall.posts.get(0);
        assertEquals("Who is going to the final? #cup", mine.text);
        assertEquals("Ann", mine.nickname);

        // The reply button opens the same composer, this time tied to the parent post.
        post(mine.postId).replyButton.performClick();
        send(composer(), "Me!");
        assertEquals(mine.postId, last(NEWPOST).get("postid"));
        WallPostItem parent = wall.posts.get(indexOf(mine.postId));
        // With replies in server order the newest reply is the last element of subPosts.
        assertEquals("Me!", parent.subPosts.optJSONObject(parent.subPosts.length() - 1).optString("t"));
    }

    @Test
    public void mentionPickedInUsersIsInsertedAndSent() {
        openWall();
        main.findViewById(R.id.wallnewpost).performClick();
        ActivityController<FragmentWall_NewPost> c = composer();
        FragmentWall_NewPost composer = c.get();
        // The @ button starts Users for a result with actiontype 2.
        composer.findViewById(R.id.wallnewpostat).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(Users.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(2, pick.intent.getIntExtra("actiontype", 0));
        // "atuser" is the text put into the box and "atuserdata" is what the send later puts in
        // the "mentions" parameter.
        shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("atuser", "@Bob").putExtra("atuserdata", "43|bob|@Bob"));
        // A trailing space is added after the inserted mention.
        assertEquals("@Bob ", ((EditText) composer.findViewById(R.id.wallnewposttext)).getText().toString());
        send(c, "see you there");
        assertEquals("43|bob|@Bob", last(NEWPOST).get("mentions"));
        assertEquals("@Bob see you there", wall.posts.get(0).text);
    }

    @Test
    public void composerWithoutNicknameOpensTheNicknameScreen() {
        openWall();
        main.findViewById(R.id.wallnewpost).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Cleared after the composer was requested but before it is built, so its check at
        // creation finds no nickname and opens the nickname screen.
        AppConfig.nickname = "";
        FragmentWall_NewPost composer = Robolectric.buildActivity(FragmentWall_NewPost.class, started.intent).setup().get();
        ShadowActivity.IntentForResult flow = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(FragmentWall_Nickname.class.getName(), flow.intent.getComponent().getClassName());
        // coming back still without a nickname closes the composer, nothing is sent
        int sent = backend.received(NEWPOST).size();
        shadowOf(composer).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertTrue(composer.isFinishing());
        assertEquals(sent, backend.received(NEWPOST).size());
    }

    // ---------------------------------------------------------------- 3. likes

    @Test
    public void likeSendsTheMarkAndShowsTheNewCounts() {
        openWall();
        // The like box is a child of the row's parentLikesLayout; post 216 starts with neither
        // mark set.
        LikenolikeBox box = find(post("216").parentLikesLayout, LikenolikeBox.class).get(0);
        // like and dislike read apart before either is marked
        assertNotEquals(((GradientDrawable) box.likeView.getCompoundDrawables()[0]).getShape(),
                ((GradientDrawable) box.noLikeView.getCompoundDrawables()[0]).getShape());
        int likes = Integer.parseInt(box.likeView.getText().toString());
        box.likeView.performClick();
        // likeTask goes back to null once the server reply has been applied.
        waitFor("the like reply", () -> box.likeTask == null);
        assertEquals(String.valueOf(likes + 1), box.likeView.getText().toString());
        // myLike is "1" after a like; taking it back below sets "0" and restores the count.
        assertEquals("1", box.myLike);
        assertEquals("1", last("mobile_json_wall_likesnolikes.aspx").get("like"));

        // the same mark again takes it back
        box.likeView.performClick();
        waitFor("the like reply", () -> box.likeTask == null);
        assertEquals(String.valueOf(likes), box.likeView.getText().toString());
        assertEquals("0", box.myLike);
    }

    @Test
    public void nicknameLongPressListsTheLikes() {
        openWall();
        LikenolikeBox box = find(post("214").parentLikesLayout, LikenolikeBox.class).get(0);
        // A dislike first, so that the signed-in user appears in the list with likeState "2".
        box.noLikeView.performClick();
        waitFor("the like reply", () -> box.likeTask == null);
        post("214").nicknameView.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Item 1 of the long-press menu opens ViewLikesNoLikes for post 214 with ltype 1.
        items.performItemClick(items.getChildAt(1), 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewLikesNoLikes.class.getName(), started.getComponent().getClassName());
        assertEquals("214", started.getStringExtra("postid"));
        assertEquals(1, started.getIntExtra("ltype", 0));

        ViewLikesNoLikes likes = Robolectric.buildActivity(ViewLikesNoLikes.class, started).setup().get();
        waitFor("the likes list", () -> likes.likesTask == null);
        LikeAdapter adapter = (LikeAdapter) likes.likesRecycler.getAdapter();
        boolean annDislikes = false;
        for (UserItem u : adapter.items) annDislikes |= u.displayName.equals("Ann") && u.likeState.equals("2");
        assertTrue(annDislikes);
        // The header shows the nickname of the post's author, not of the viewer.
        assertEquals("Bob", ((TextView) likes.findViewById(R.id.viewlikesnick)).getText().toString());
    }

    // ---------------------------------------------------------------- 4. edit

    @Test
    public void ownPostIsEditedAndItsRowRefreshed() {
        openWall();
        main.findViewById(R.id.wallnewpost).performClick();
        // The typo makes the later check prove the text was replaced.
        send(composer(), "Typo in this psot");
        String id = wall.posts.get(0).postId;
        Button edit = buttonWithText(post(id).parentLikesLayout, "Edit");
        assertNotNull("own fresh post has an Edit button", edit);
        edit.performClick();
        // Edit first fetches the text; the dialog exists only after that task ends.
        waitFor("the text to edit", () -> wall.actionTask == null && ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Typo in this psot", input.getText().toString());
        input.setText("Typo in this post");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the edited flag too, since the task ending alone does not show the list was
        // updated.
        waitFor("the edit to be saved", () -> wall.actionTask == null && wall.posts.get(indexOf(id)).edited.equals("1"));
        assertEquals("Typo in this post", wall.posts.get(indexOf(id)).text);
        // post() rebinds the row, so the icon reflects the updated item.
        assertEquals(View.VISIBLE, post(id).editedIcon.getVisibility());
    }

    // ---------------------------------------------------------------- 5. report

    @Test
    public void reportIsConfirmedThenSentOnce() {
        openWall();
        // Both rounds confirm and send; the server's second answer differs, which the toast text
        // shows.
        for (int round = 0; round < 2; round++) {
            post("212").reportButton.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Nothing is sent until the confirmation dialog's positive button is pressed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the report reply", () -> wall.actionTask == null);
            assertEquals("212", last("mobile_json_wall_report.aspx").get("postid"));
            assertEquals(round == 0 ? "Thank you. The post was reported" : "You have already reported this post",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    // ---------------------------------------------------------------- 6. scroll to the end

    @Test
    public void scrollToEndShowsTheBottomOfALongThread() {
        openWall();
        WallPostAdapter.PostViewHolder longPost = post("216");
        // The button shows for a thread too long for the screen.
        assertEquals(View.VISIBLE, longPost.scrollToEndButton.getVisibility());
        int pos = indexOf("216");
        // only the top of the thread is on screen
        wall.layoutManager.scrollToPositionWithOffset(pos, rv.getHeight() - 100);
        layout();
        View rowView0 = wall.layoutManager.findViewByPosition(pos);
        assertTrue(rowView0.getBottom() > rv.getHeight());
        ((WallPostAdapter.PostViewHolder) rv.findViewHolderForAdapterPosition(pos)).scrollToEndButton.performClick();
        layout();
        View rowView = wall.layoutManager.findViewByPosition(pos);
        int bottomMargin = ((RecyclerView.LayoutParams) rowView.getLayoutParams()).bottomMargin;
        // After the click the row's bottom plus its bottom margin equals the list height, so the
        // end of the thread sits at the bottom edge.
        assertEquals(rv.getHeight(), rowView.getBottom() + bottomMargin);
    }

    // ---------------------------------------------------------------- 7. hashtags

    @Test
    public void hashtagTapAndHashtagListFilterTheWall() {
        openWall();
        // Tapping the tag reloads the wall filtered by it.
        clickSpan(post("210").postView.textView, "#derby");
        waitLoaded();
        assertEquals("#derby", last("mobile_json_wall_posts.aspx").get("hashtag"));
        assertEquals(View.VISIBLE, wall.hashtagLayout.getVisibility());
        // A filtered wall holds only type 1 rows, so no ads or alerts.
        for (WallPostItem p : wall.posts) assertEquals(1, p.viewType);
        assertTrue(indexOf("210") >= 0);
        // Post 214 lacks the tag, so it is filtered out.
        assertEquals(-1, indexOf("214"));

        main.findViewById(R.id.wallhashtags).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppConfig.hashtagRequestCode, started.requestCode);
        FragmentWall_Hashtags list = Robolectric.buildActivity(FragmentWall_Hashtags.class, started.intent).setup().get();
        waitFor("the hashtags", () -> list.hashtagsTask == null);
        int at = list.tags.indexOf("#awaydays");
        assertTrue(at >= 0);
        // A null view is accepted; position and id are both the tag's index.
        list.listView.performItemClick(null, at, at);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("#awaydays", result.getStringExtra("thehashtag"));
        // The result goes back to MainActivity, which reloads the wall with that tag.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitLoaded();
        // Only post 214 carries #awaydays.
        assertEquals(1, wall.posts.size());
        assertEquals("214", wall.posts.get(0).postId);

        // the clear button shows the whole wall again
        wall.clearHashtagButton.performClick();
        waitLoaded();
        assertEquals(View.GONE, wall.hashtagLayout.getVisibility());
        // The alert 211 returns once the filter is gone.
        assertTrue(indexOf("211") >= 0);
    }

    // ---------------------------------------------------------------- 8. post body

    @Test
    public void postBodyShowsMentionImageLinkPreviewAndStars() {
        // Previews are shown only with this flag on.
        AppConfig.showOgLinks = true;
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        // Emptied so the preview is built in this test instead of being taken from the static
        // field.
        WallPostObject.previews = null;
        openWall();
        // link button by urlType, with its preview kept in ographLinksFile
        WallPostObject body = post("212").postView;
        assertEquals(View.VISIBLE, body.linkButton.getVisibility());
        assertEquals("Coach names squad for the derby", body.linkButton.getText().toString());
        waitFor("the link preview", () -> body.previewLayout.getVisibility() == View.VISIBLE);
        assertTrue(body.previewTitle.getText().length() > 0);
        String url = wall.posts.get(indexOf("212")).url;
        // The fetched preview is stored in ographLinksFile under the post's URL.
        assertTrue(AppUtils.loadMap(context(), AppConfig.ographLinksFile).containsKey(url));
        body.linkButton.performClick();
        // The link opens through the browser activity registered in setup.
        assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());

        // the @mention in the reply opens that user's profile
        List<WallPostObject> replies = find(post("212").subPostsLayout, WallPostObject.class);
        // The reply's @mention carries uid 42, the signed-in user's id.
        clickSpan(replies.get(0).textView, "@Ann");
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewUser.class.getName(), profile.getComponent().getClassName());
        assertEquals("42", profile.getStringExtra("uid"));

        // an image post shows its image; no link there
        WallPostObject imagePost = post("214").postView;
        assertEquals(View.VISIBLE, imagePost.imageView.getVisibility());
        assertEquals(View.GONE, imagePost.linkButton.getVisibility());
        // stars of a user who has them
        boolean starsShown = false;
        for (WallPostItem p : wall.posts) {
            // Picks the first post row whose author has a user name and a star count above zero,
            // then stops.
            if (p.viewType == 1 && p.userName.length() > 0 && Integer.parseInt(p.myStar) > 0) {
                WallStars stars = post(p.postId).myStars;
                starsShown = stars.getVisibility() == View.VISIBLE && stars.starCount == Integer.parseInt(p.myStar);
                break;
            }
        }
        assertTrue(starsShown);
    }

    // ---------------------------------------------------------------- 9. profiles

    @Test
    public void nicknameTapOpensThePublicProfile() {
        openWall();
        // Post 212's author has uid 44.
        post("212").nicknameView.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewUser.class.getName(), started.getComponent().getClassName());
        assertEquals("44", started.getStringExtra("uid"));
        assertEquals("Chris", started.getStringExtra("nname"));
        ViewUser user = Robolectric.buildActivity(ViewUser.class, started).setup().get();
        waitFor("the profile", () -> user.userTask == null);
        assertEquals("Chris", user.nickText.getText().toString());
        assertTrue(user.infoText.getText().toString().startsWith("Member since: "));
        // The profile screen requests its data with that uid as "viewuid".
        assertEquals("44", last("mobile_json_wall_nicknameinfo.aspx").get("viewuid"));
    }

    // ---------------------------------------------------------------- 10. alerts

    @Test
    public void alertOpensItsLinkAndStaysClosed() {
        openWall();
        RecyclerView.ViewHolder alert = row("211");
        ((Button) alert.itemView.findViewById(R.id.wallalertbutton)).performClick();
        // The alert's button opens the item's URL.
        assertEquals(wall.posts.get(indexOf("211")).url, shadowOf(main).getNextStartedActivity().getDataString());

        ((ImageButton) alert.itemView.findViewById(R.id.wallalertclose)).performClick();
        // Closing takes the item out of the list at once, with no reload.
        assertEquals(-1, indexOf("211"));
        layout();
        // the post below the closed alert acts on its own item
        post("212").nicknameView.performClick();
        assertEquals("44", shadowOf(main).getNextStartedActivity().getStringExtra("uid"));
        // A full reload must not bring it back.
        wall.loadWall(true, "");
        waitLoaded();
        assertEquals("closed for good", -1, indexOf("211"));
        // The closed id is stored in wallAlertsFile, which is what keeps it out after a reload.
        assertTrue(AppUtils.loadMap(context(), AppConfig.wallAlertsFile).containsKey("211"));
    }

    @Test
    public void closingASecondAlertRemovesThatAlert() {
        openWall();
        // two alerts in a row: after the first is closed the second sits one place higher
        WallPostItem second = new WallPostItem();
        second.viewType = 4;
        second.postId = "999";
        second.nickname = "Second";
        second.text = "another";
        wall.posts.add(indexOf("211") + 1, second);
        wall.adapter.notifyDataSetChanged();
        RecyclerView.ViewHolder first = row("211");
        // Binds both alert rows so each holder exists before any close.
        layout();
        RecyclerView.ViewHolder next = rv.findViewHolderForAdapterPosition(indexOf("999"));
        int size = wall.posts.size();
        // both closed before the rows are bound again
        first.itemView.findViewById(R.id.wallalertclose).performClick();
        next.itemView.findViewById(R.id.wallalertclose).performClick();
        // The size falls by exactly two and posts 210 and 212 remain, so each close removed its
        // own alert and nothing else.
        assertEquals(size - 2, wall.posts.size());
        assertEquals(-1, indexOf("999"));
        assertTrue(indexOf("210") >= 0 && indexOf("212") >= 0);
    }

    // ---------------------------------------------------------------- 11. house ads

    /** Impressions of the wall's house ads (the links feed's sponsored row, adid 4, sends its own). */
    int wallImpressions() {
        // Counts every ad impression except those with adid 4.
        int n = 0;
        for (Map<String, String> r : backend.received("adimp.aspx")) {
            if (!r.get("adid").equals("4")) n++;
        }
        return n;
    }

    @Test
    public void houseAdsSendOneImpressionEachAndOpenTheirLink() {
        // Counted before the wall opens so only impressions caused here are compared.
        int before = wallImpressions();
        openWall();
        RecyclerView.ViewHolder ad = row("213");
        TextView title = (TextView) ad.itemView.findViewById(R.id.adtitle);
        assertEquals("Official club store", title.getText().toString());
        // Scrolling between the two ads rebinds each of them twice.
        row("215");
        row("213");
        row("215");
        // Two impressions, one per ad, even though each row was bound twice; the idle after the
        // wait lets any late extra request arrive before the exact count.
        waitFor("the impressions", () -> wallImpressions() >= before + 2);
        idle();
        assertEquals(before + 2, wallImpressions());
        // No impression carries a "tc" parameter.
        for (Map<String, String> r : backend.received("adimp.aspx")) assertNull(r.get("tc"));
        assertEquals(1, wall.posts.get(indexOf("213")).impressionSent);

        // The ad button opens the ad's url2.
        row("213").itemView.findViewById(R.id.adbutton).performClick();
        assertEquals(wall.posts.get(indexOf("213")).adData.optString("url2"), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRecycledRowKeepsNothingOfItsLastPost() {
        openWall();
        // an ad without a link, bound to the holder of one with a link
        RecyclerView.ViewHolder ad = row("213");
        try {
            // Blanking both links makes this ad one with nowhere to go.
            wall.posts.get(indexOf("213")).adData.put("url2", "").put("adsbyurl", "");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        // Rebinding the same holder makes it reuse the views and listeners set for the linked ad.
        wall.adapter.onBindViewHolder(ad, indexOf("213"));
        drainStarted();
        // None of the ad's views may start anything after the rebind.
        for (int id : new int[]{R.id.adtitle, R.id.adtext, R.id.adbutton, R.id.adby}) {
            ad.itemView.findViewById(id).performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // an admin's post with bp other than "0", bound to the holder of Ann's post
        WallPostAdapter.PostViewHolder annsRow = post("210");
        assertTrue(annsRow.parentLikesLayout.getChildCount() > 0);
        WallPostItem admin = wall.posts.get(indexOf("214"));
        admin.nickname = "admin";
        // Post 214 now reads as an admin post with bp "1" and is bound into post 210's holder.
        admin.bp = "1";
        wall.adapter.onBindViewHolder(annsRow, indexOf("214"));
        // The likes layout is emptied for it.
        assertEquals(0, annsRow.parentLikesLayout.getChildCount());
        annsRow.nicknameView.performClick();
        // false means the long click was not handled, so no likes menu opens.
        assertFalse(annsRow.nicknameView.performLongClick());
        idle();
        // Neither tap on the nickname started a profile screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
