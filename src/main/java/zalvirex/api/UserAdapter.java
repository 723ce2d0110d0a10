/*
 * Binds UserItem rows to the userlistitem layout. Rows with viewType 1 show the user name and an
 * optional verified badge. When showRequestState is true they also show either a status text or an
 * icon picked from requestStatus. Other rows show only the nickname. Callers change a row through
 * the two setRequestState overloads, which edit stateTexts or the item and then rebind that one
 * position.
 */
package zalvirex.api;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

// adapter for the user list: nickname, @username, verified badge and, when picking friends, the
// state of a friend request
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    List<UserItem> items;
    boolean showRequestState;
    Drawable requestIcon, verifiedIcon, friendIcon, pendingIcon;
    // text shown instead of the state icon, by row ("Sending request...", "err")
    HashMap<Integer, String> stateTexts = new HashMap<>();

    /**
     * requestStatus "-2" shows requestIcon (a request can be sent), "1" friendIcon, any other
     * value pendingIcon. The three state icons may be null when showRequestState is false.
     */
    public UserAdapter(List<UserItem> itemData, boolean showRequestState, Drawable requestIcon,
                       Drawable verifiedIcon, Drawable friendIcon, Drawable pendingIcon) {
        // The list is kept by reference, so setRequestState(int) changes the caller's own
        // UserItem.
        this.items = itemData;
        this.showRequestState = showRequestState;
        this.requestIcon = requestIcon;
        this.verifiedIcon = verifiedIcon;
        this.friendIcon = friendIcon;
        this.pendingIcon = pendingIcon;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {

        TextView nicknameView, userView, stateText;
        ImageView verifiedView, stateView;

        UserViewHolder(View itemView) {
            super(itemView);
            nicknameView = itemView.findViewById(R.id.ulnickname);
            userView = itemView.findViewById(R.id.ulusername);
            verifiedView = itemView.findViewById(R.id.ulverified);
            stateView = itemView.findViewById(R.id.ulstateicon);
            stateText = itemView.findViewById(R.id.ulstatetext);
            if (AppConfig.darkMode) itemView.setBackgroundColor(AppConfig.colorCard);
        }
    }

    public UserItem getItem(int pos) {
        return items.get(pos);
    }

    // shows text in place of the state icon
    public void setRequestState(String text, int pos) {
        // Keyed by adapter position. A text stays over any requestStatus until
        // setRequestState(int) removes it, and notifyItemChanged rebinds just this row.
        stateTexts.put(pos, text);
        notifyItemChanged(pos);
    }

    // marks the row as requested: the pending icon
    public void setRequestState(int pos) {
        // Removal must come first: onBindViewHolder checks stateTexts before requestStatus, so a
        // leftover text would hide the pending icon. Any value but "-2" or "1" yields pendingIcon.
        stateTexts.remove(pos);
        items.get(pos).requestStatus = "0";
        notifyItemChanged(pos);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.userlistitem, viewGroup, false);
        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int pos) {
        UserItem item = items.get(pos);
        holder.nicknameView.setText(item.nickname);
        // Colours and visibilities are set on every bind because holders are recycled between
        // label rows and user rows.
        holder.nicknameView.setTextColor(AppConfig.darkMode ? Color.WHITE : Color.BLACK);

        // a section label shows its text only
        if (item.viewType != 1) {
            // Every optional view is hidden, since a recycled holder may still show a badge or
            // state from a user row.
            holder.userView.setVisibility(View.GONE);
            holder.verifiedView.setVisibility(View.GONE);
            holder.stateView.setVisibility(View.GONE);
            holder.stateText.setVisibility(View.GONE);
            return;
        }
        holder.userView.setVisibility(View.VISIBLE);
        holder.userView.setText(item.userName);

        // item.verified must not be null. A verified row whose icon is null shows no badge.
        if (item.verified.equals("1") && verifiedIcon != null) {
            holder.verifiedView.setImageDrawable(verifiedIcon);
            holder.verifiedView.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedView.setVisibility(View.GONE);
        }

        // Both state views start hidden, so at most one of them shows, and neither shows when
        // showRequestState is false.
        holder.stateView.setVisibility(View.GONE);
        holder.stateText.setVisibility(View.GONE);
        if (showRequestState) {
            if (stateTexts.containsKey(pos)) {
                holder.stateText.setText(stateTexts.get(pos));
                holder.stateText.setVisibility(View.VISIBLE);
            } else {
                Drawable icon;
                if (item.requestStatus.equals("-2")) icon = requestIcon;
                else if (item.requestStatus.equals("1")) icon = friendIcon;
                else icon = pendingIcon;
                holder.stateView.setImageDrawable(icon);
                holder.stateView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
