/*
 * Plain data holder for one wall row: callers fill the public fields directly and the adapter
 * reads them, with no methods or checks in between.
 */
package zalvirex.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the wall: a post (viewType 1) with its replies in subPosts, a house ad (2, or 3 with
 * a rounded image) with its JSON in adData, or an alert (4) that reuses the post fields.
 * Every String starts as "" because WallPostAdapter calls equals/length on them.
 */
public class WallPostItem {
    public int viewType = 1;
    public int impressionSent = 0;
    /**
     * Unlike every other field this starts as null and stays so unless the caller sets it, so any
     * reader must check it first.
     */
    public JSONObject adData = null;
    public JSONArray subPosts = new JSONArray();

    public String isAlert = "", nickname = "", uid = "", userName = "", text = "", postId = "", date = "";
    public String verified = "", verifiedColor = "", rep = "", myStar = "", myStarColor = "", edited = "";
    public String newPost = "", popular = "", bp = "", allowEdit = "", allowEditTime = "";
    public String likes = "", noLikes = "", myLike = "";
    public String type = "", image = "", url = "", urlTitle = "", urlType = "", pa = "", mentions = "", postText = "";
}
