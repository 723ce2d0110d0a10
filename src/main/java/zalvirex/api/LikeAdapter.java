/*
 * Shows a list of UserItem entries in a RecyclerView, one row per entry. Each row shows an icon
 * for the entry's like state, a display name and a user name, with the name in bold when the row's
 * nickname equals AppConfig.userUid. The constructor keeps the caller's list by reference.
 * RecyclerView calls onCreateViewHolder to inflate rows and onBindViewHolder to fill them by
 * position.
 */
package zalvirex.api;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// adapter for likes list view

public class LikeAdapter extends RecyclerView.Adapter<LikeAdapter.LikeViewHolder> {

    /**
     * This is the caller's own list, not a copy. Changes to it appear only after a notify call on
     * the adapter.
     */
    List<UserItem> items;

    LikeAdapter(List<UserItem> items) {

        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class LikeViewHolder extends RecyclerView.ViewHolder {

        TextView nicknameView, userView;
        ImageView iconView;

        LikeViewHolder(View itemView) {

            super(itemView);

            // get views from res
            nicknameView = itemView.findViewById(R.id.lnolnickname);
            userView = itemView.findViewById(R.id.lnoluser);
            iconView = itemView.findViewById(R.id.lnolicon);

            // The background is set only when the holder is built. A holder created while darkMode
            // is false keeps the layout's default background.
            if (AppConfig.darkMode ) itemView.setBackgroundColor(AppConfig.colorCard);

        }
    }

    // inflate layout
    @Override
    public LikeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new LikeViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.likenolikervitem, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(LikeViewHolder viewHolder, final int pos) {

        // select icon by like state
        if (items.get(pos).likeState.equals("1")) viewHolder.iconView.setImageResource(R.drawable.ilike);
        // A likeState other than "1" or "2" leaves the icon that the recycled holder last showed.
        // A null likeState or nickname throws NullPointerException.
        if (items.get(pos).likeState.equals("2")) viewHolder.iconView.setImageResource(R.drawable.nolike);

        // show the current user's entry in bold
        if (items.get(pos).nickname.equals(AppConfig.userUid) && !AppConfig.userUid.equals("")) {
            // The empty check keeps rows with an empty nickname from being bolded when no userUid
            // is known.
            viewHolder.nicknameView.setTypeface(Typeface.DEFAULT_BOLD);
        } else viewHolder.nicknameView.setTypeface(Typeface.DEFAULT);

        // set content in views
        viewHolder.nicknameView.setText(items.get(pos).displayName);
        viewHolder.userView.setText(items.get(pos).userName);

        // Text color is only ever set to white, and only in dark mode, so rows keep the layout's
        // color otherwise.
        if (AppConfig.darkMode ) viewHolder.nicknameView.setTextColor(Color.WHITE);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
