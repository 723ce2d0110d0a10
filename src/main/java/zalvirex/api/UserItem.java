/*
 * Plain data holder for one user row, filled by Users and the likes screen and read by their
 * adapters. UserAdapter later changes requestStatus after a request is sent.
 */
package zalvirex.api;

// one user row: the user list (Users) and the likes list (LikeAdapter)
public class UserItem {

    public int viewType;
    public String userId, userName, nickname, displayName, likeState, requestStatus, verified;

    /**
     * viewType 1 is a user row, any other value a section label that shows only the nickname.
     * Users passes "" for displayName, likeState and date; the likes list fills displayName and
     * likeState ("1" like, "2" dislike). The date is not shown by either list.
     */
    public UserItem(int viewType, String userId, String userName, String nickname, String displayName,
                    String likeState, String date, String requestStatus, String verified) {
        this.viewType = viewType;
        this.userId = userId;
        this.userName = userName;
        this.nickname = nickname;
        this.displayName = displayName;
        this.likeState = likeState;
        // The date argument is not kept in any field.
        this.requestStatus = requestStatus;
        this.verified = verified;
    }
}
