/*
 * Shows a list of Fixture entries in a RecyclerView, one row per entry. onCreateViewHolder
 * inflates a row through inflateViewHolder, and onBindViewHolder fills it through bindRow, which
 * reads every field from items at the given position. A score of "vs" marks an unplayed fixture:
 * its score and result views are hidden and the note is shown in grey. Played fixtures get a
 * formatted score and a coloured W, D or L letter. Dark mode colours are applied last and override
 * the others.
 */
package zalvirex.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FixtureAdapter extends RecyclerView.Adapter {
    /**
     * Held as passed to the constructor, with no copy made here; getItemCount reads its size
     * directly.
     */
    List<Fixture> items;
    @Override

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns FixtureViewHolder rows.
        bindRow((FixtureViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        return inflateViewHolder(parent, itemType);
    }

    int winColor = 0xFF578511;
    int lossColor = Color.RED;
    int drawColor = 0xFFF26522;

    FixtureAdapter(List<Fixture> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }



    public FixtureViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fixturelistitem, parent, false);

        return new FixtureViewHolder(view);
    }

    public void bindRow(FixtureViewHolder fvh, final int position) {

        // The date text holds the date and the game type separated by '|'
        String dateParts[] = items.get(position).dateText.split("[|]");
        // Example: "12 Mar|League" gives ["12 Mar", "League"]. dateText needs text after a '|',
        // because split drops trailing empty parts and every branch below reads dateParts[1].
        if (dateParts.length > 0) {

            // Spaces are removed before the check, so " {nil} " also shows as TBA.
            if (dateParts[0].replace(" ", "").equals("{nil}")) {
                // For unplayed fixtures the game type moves under the date, because typeView is
                // later given the note instead.
                if(items.get(position).score.equals("vs")){
                    fvh.dateView.setText("TBA" + "\n" + dateParts[1]);
                    fvh.typeView.setText("");
                }else {
                    fvh.dateView.setText("TBA");
                    fvh.typeView.setText(dateParts[1]);
                }
            } else {
                if(items.get(position).score.equals("vs")) {
                    fvh.dateView.setText(dateParts[0] + "\n" + dateParts[1]);
                    fvh.typeView.setText("");
                }else{
                    fvh.dateView.setText(dateParts[0]);
                    fvh.typeView.setText(dateParts[1]);
                }
            }
        }
// A home value of "1" means this side plays at home, so the opponent is the away team; any other
// value is treated as away.
if(items.get(position).home.equals("1")) {
    fvh.opponentView.setText(items.get(position).awayTeam);
    fvh.homeAwayView.setText("H");
} else {
    fvh.opponentView.setText(items.get(position).homeTeam);
    fvh.homeAwayView.setText("A");

}


        if(items.get(position).score.equals("vs")){
            fvh.scoreView.setText("");
            fvh.scoreView.setVisibility(View.GONE);
            fvh.resultView.setVisibility(View.GONE);
            fvh.typeView.setText("  " + items.get(position).note );
            fvh.typeView.setTextColor(Color.GRAY);
        }else {
            // A holder recycled from an unplayed row would keep the grey note colour.
            fvh.typeView.setTextColor(fvh.typeColors);
            // Visibility is restored first because a recycled holder may come from an unplayed
            // row; if formatDate throws, the raw score string is shown instead.
            try {
                fvh.resultView.setVisibility(View.VISIBLE);
                fvh.scoreView.setVisibility(View.VISIBLE);
                fvh.scoreView.setText(AppUtils.formatDate(items.get(position).score));
                fvh.scoreView.setTextColor(AppConfig.colorPrimary);

            } catch (Exception e) {
                fvh.scoreView.setText(items.get(position).score);
            }
        }

        if(items.get(position).score.equals("vs")){
            fvh.resultView.setText("");
        }else {

            // Only "w", "d" and "l" set a letter and color. Any other result shows no letter.
            fvh.resultView.setText("");
            // The letter and its colour are set together, so a recycled holder shows the new
            // letter in its matching colour.
            if (items.get(position).result.equals("w")) {
                fvh.resultView.setText("W");
                fvh.resultView.setTextColor(winColor);
            }
            if (items.get(position).result.equals("d")) {
                fvh.resultView.setText("D");
                fvh.resultView.setTextColor(drawColor);
            }
            if (items.get(position).result.equals("l")) {
                fvh.resultView.setText("L");
                fvh.resultView.setTextColor(lossColor);
            }
        }

// Because this runs last, it overrides the grey note, the primary score colour and the restored
// type colour set above.
if(AppConfig.darkMode ) {
    fvh.dateView.setTextColor(Color.LTGRAY);
    fvh.typeView.setTextColor(Color.LTGRAY);
    fvh.scoreView.setTextColor(Color.WHITE);
    fvh.opponentView.setTextColor(Color.WHITE);
    fvh.homeAwayView.setTextColor(Color.LTGRAY);
}

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class FixtureViewHolder extends RecyclerView.ViewHolder {
        TextView  dateView, opponentView,scoreView,typeView,resultView, homeAwayView;
        /**
         * The layout's own type text colours are captured once here; bindRow restores them for
         * played rows.
         */
        ColorStateList typeColors;
        Context context;

        FixtureViewHolder(View v) {
            super(v);
            this.context = v.getContext();
            dateView = v.findViewById(R.id.fixdate);
            opponentView = v.findViewById(R.id.fixt2);
            scoreView= v.findViewById(R.id.fixscore);
            typeView = v.findViewById(R.id.fixgtype);
            resultView= v.findViewById(R.id.fixres);
            homeAwayView= v.findViewById(R.id.fixha);
            typeColors = typeView.getTextColors();

        }
    }
}
