/*
 * Binds a list of StandingsRow models to a RecyclerView as a standings table. Every position is
 * inflated from the same row layout, and the row's viewType decides how it is filled. Type 1 rows
 * get a trend arrow, four main cells, bold or plain styling, and a detail panel of goals, wins,
 * draws and losses that a tap on the header shows or hides. Type 2 rows become coloured section
 * captions. The expand state lives in each model's expanded field, so the click handler writes it
 * and the next bind reads it back. Colours follow the global AppConfig.darkMode flag at bind time.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter type, so the framework passes plain ViewHolders and
 * onBindViewHolder has to cast them.
 */
public class StandingsAdapter extends RecyclerView.Adapter
{

    /**
     * Held by reference, not copied. Counts, type lookups and binds all read it, and the click
     * handler writes expanded flags into its elements. Changes to the list show only after the
     * owner notifies the adapter.
     */
    List<StandingsRow> rows;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever builds StandingsViewHolder
        // instances.
        bindRow((StandingsViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // viewType is passed on but not used there, so both row kinds share one inflated layout
        // and differ only in how bindRow fills it.
        return createRowHolder(parent, viewType);
    }

    /**
     * The list must not be null, since getItemCount calls size on it.
     */
    StandingsAdapter( List<StandingsRow> rows )
    {
        this.rows = rows;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public StandingsViewHolder createRowHolder(ViewGroup parent, int viewType)
    {

        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's own layout params are applied.
        return  new StandingsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vathmologia_item_row, parent, false));

    }

    // view type 1 is a team row, view type 2 a coloured section row
    public void bindRow(final StandingsViewHolder holder, final int position)
    {

        // Any type other than 1 or 2 is left unbound and keeps whatever the layout or an earlier
        // bind put there.
        if (holder.getItemViewType() == 1)
        {
            try
            {
                // Each trend code picks its image: "1" up, "-1" down, "0" a flat line, "-2" the
                // white image. Any other code leaves the image from the holder's previous row. A
                // null trend throws here, and the outer catch then skips the rest of the bind.
                if (rows.get(position).trend.equals("-2")){
                    holder.arrowIcon.setImageResource(R.drawable.white);
                }

                if (rows.get(position).trend.equals("0")){
                    holder.arrowIcon.setImageResource(R.drawable.staticline);
                }

                if (rows.get(position).trend.equals("1")){
                    holder.arrowIcon.setImageResource(R.drawable.up);
                }

                if (rows.get(position).trend.equals("-1")){
                    holder.arrowIcon.setImageResource(R.drawable.down);
                }


                holder.arrowIcon.setVisibility(View.VISIBLE);

                    holder.rowNumber.setVisibility(View.VISIBLE);


                // Position 0 is the table header. Its text goes through AppUtils.toDisplayText and
                // gets a fixed white or dark grey colour, and later steps stop it from expanding
                // and hide its more icon.
                if (position == 0)
                {
                    try
                    {
                        holder.rowNumber.setText(AppUtils.toDisplayText(rows.get(position).column1));
                        holder.teamName.setText(AppUtils.toDisplayText(rows.get(position).column2));
                        holder.gamesCell.setText(AppUtils.toDisplayText(rows.get(position).column3));
                        holder.pointsCell.setText(AppUtils.toDisplayText(rows.get(position).column4));

                        if (AppConfig.darkMode)
                        {
                            holder.rowNumber.setTextColor(Color.WHITE);
                            holder.teamName.setTextColor(Color.WHITE);
                            holder.gamesCell.setTextColor(Color.WHITE);
                            holder.pointsCell.setTextColor(Color.WHITE);
                        }
                        else
                        {
                            holder.rowNumber.setTextColor(Color.DKGRAY);
                            holder.teamName.setTextColor(Color.DKGRAY);
                            holder.gamesCell.setTextColor(Color.DKGRAY);
                            holder.pointsCell.setTextColor(Color.DKGRAY);
                        }
                    }
                    catch (Exception e)
                    {
                        // If the display conversion throws, the raw strings are parsed as HTML
                        // instead. From API 24 (N) the overload that takes a flag is used, and
                        // below that the older one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            holder.rowNumber.setText(Html.fromHtml(rows.get(position).column1, Html.FROM_HTML_MODE_LEGACY));
                            holder.teamName.setText(Html.fromHtml(rows.get(position).column2, Html.FROM_HTML_MODE_LEGACY));
                            holder.gamesCell.setText(Html.fromHtml(rows.get(position).column3, Html.FROM_HTML_MODE_LEGACY));
                            holder.pointsCell.setText(Html.fromHtml(rows.get(position).column4, Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            holder.rowNumber.setText(Html.fromHtml(rows.get(position).column1));
                            holder.teamName.setText(Html.fromHtml(rows.get(position).column2));
                            holder.gamesCell.setText(Html.fromHtml(rows.get(position).column3));
                            holder.pointsCell.setText(Html.fromHtml(rows.get(position).column4));
                        }
                    }
                }
                else
                {
                    // All other team rows show the model strings as they are, with no HTML
                    // handling.
                    holder.rowNumber.setText(rows.get(position).column1);
                    holder.teamName.setText(rows.get(position).column2);
                    holder.gamesCell.setText(rows.get(position).column3);
                    holder.pointsCell.setText(rows.get(position).column4);
                }

                // make text bold
                if(rows.get(position).highlighted.equals("yes"))
                {
                    // Only the exact string "yes" counts, and a null value throws into the outer
                    // catch. This block overrides the header colours set above. It sets no
                    // background, so rowHeader keeps the colour given in the holder constructor.
                    holder.rowNumber.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.teamName.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.gamesCell.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.pointsCell.setTypeface(Typeface.DEFAULT_BOLD);

                    if (AppConfig.darkMode)
                    {
                        holder.rowNumber.setTextColor(AppConfig.colorWhite);
                        holder.teamName.setTextColor(AppConfig.colorWhite);
                        holder.gamesCell.setTextColor(AppConfig.colorWhite);
                        holder.pointsCell.setTextColor(AppConfig.colorWhite);
                    }
                    else
                    {
                        holder.rowNumber.setTextColor(AppConfig.colorPrimary);
                        holder.teamName.setTextColor(AppConfig.colorPrimary);
                        holder.gamesCell.setTextColor(AppConfig.colorPrimary);
                        holder.pointsCell.setTextColor(AppConfig.colorPrimary);
                    }

                }
                else
                {
                    holder.rowNumber.setTypeface(Typeface.DEFAULT);
                    holder.teamName.setTypeface(Typeface.DEFAULT);
                    holder.gamesCell.setTypeface(Typeface.DEFAULT);
                    holder.pointsCell.setTypeface(Typeface.DEFAULT);

                    // Repeats the holder constructor's background choice at bind time, so a plain
                    // row follows the current darkMode value.
                    if (AppConfig.darkMode)
                    {
                        // main row background color
                        holder.rowHeader.setBackgroundColor(AppConfig.colorCard);
                    }
                    else
                    {
                        // main row background color
                        holder.rowHeader.setBackgroundColor(Color.WHITE);
                    }

                    // The rank number stays grey in both modes; only the other three cells switch
                    // between light grey and dark grey.
                    if (AppConfig.darkMode)
                    {
                        holder.rowNumber.setTextColor(Color.GRAY);
                        holder.teamName.setTextColor(Color.LTGRAY);
                        holder.gamesCell.setTextColor(Color.LTGRAY);
                        holder.pointsCell.setTextColor(Color.LTGRAY);
                    }
                    else
                    {
                        holder.rowNumber.setTextColor(Color.GRAY);
                        holder.teamName.setTextColor(Color.DKGRAY);
                        holder.gamesCell.setTextColor(Color.DKGRAY);
                        holder.pointsCell.setTextColor(Color.DKGRAY);
                    }


                }

                // Each detail value is prefixed with ": " to follow its caption in the layout.
                // Goals and results are shown as the raw model strings.
                holder.goalsForCell.setText(": " + rows.get(position).goalsFor);
                holder.goalsAgainstCell.setText(": " + rows.get(position).goalsAgainst);

                // Only a positive difference gets an explicit sign. A difference of 5 shows ": +5"
                // and 0 shows ": 0". A difference of -3 shows ": -3", with the minus coming from
                // the int itself.
                if (rows.get(position).goalDifference>0)
                {
                    holder.goalsDiffCell.setText(": +" + rows.get(position).goalDifference);
                }
                else
                {
                    holder.goalsDiffCell.setText(": " + rows.get(position).goalDifference);
                }

                holder.winsCell.setText(": " + rows.get(position).wins );
                holder.drawsCell.setText(": " + rows.get(position).draws );
                holder.lossesCell.setText(": " + rows.get(position).losses );
                // Position, games and points in the panel reuse column1, column3 and column4, the
                // same values as the main cells.
                holder.positionCell.setText(": " + rows.get(position).column1);
                holder.gamesTotal.setText(": " + rows.get(position).column3);
                holder.pointsTotal.setText(": " + rows.get(position).column4);

                // Only dark mode sets the detail colours. In light mode these views keep the
                // colours from the layout. The caption views get a colour here but no text.
                if (AppConfig.darkMode) {
                    holder.goalsForCell.setTextColor(Color.GRAY);
                    holder.goalsAgainstCell.setTextColor(Color.GRAY);
                    holder.goalsDiffCell.setTextColor(Color.GRAY);
                    holder.winsCell.setTextColor(Color.GRAY);
                    holder.drawsCell.setTextColor(Color.GRAY);
                    holder.lossesCell.setTextColor(Color.GRAY);
                    holder.positionCell.setTextColor(Color.GRAY);
                    holder.gamesTotal.setTextColor(Color.GRAY);
                    holder.pointsTotal.setTextColor(Color.GRAY);
                    holder.goalsForLabel.setTextColor(Color.GRAY);
                    holder.goalsAgainstLabel.setTextColor(Color.GRAY);
                    holder.goalsDiffLabel.setTextColor(Color.GRAY);
                    holder.winsLabel.setTextColor(Color.GRAY);
                    holder.drawsLabel.setTextColor(Color.GRAY);
                    holder.lossesLabel.setTextColor(Color.GRAY);
                    holder.positionLabel.setTextColor(Color.GRAY);
                    holder.gamesLabel.setTextColor(Color.GRAY);
                    holder.pointsLabel.setTextColor(Color.GRAY);
                }

                // Captured by the listener below, which works on these views at click time.
                final ImageView moreIcon = holder.moreIcon;
                final LinearLayout extraRow = holder.extraRow;

                // A new listener replaces the old one on every bind, so a recycled header always
                // toggles the row it now shows. position is the bind-time index captured by the
                // closure.
                holder.rowHeader.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        // The header row never expands.
                        if (position == 0) return;

                        // Flips the model's flag and the panel together, without notifying the
                        // adapter. The flag restores the same state when the row is bound again
                        // after scrolling.
                        if (rows.get(position).expanded == 0)
                        {
                            rows.get(position).expanded = 1;
                            extraRow.setVisibility(View.VISIBLE);
                            if (moreIcon != null) moreIcon.setRotation(90);
                        }
                        else
                        {
                            rows.get(position).expanded = 0;
                            extraRow.setVisibility(View.GONE);
                            if (moreIcon != null) moreIcon.setRotation(0);
                        }
                    }
                });


                // Rebuilds the panel from the stored flag, because a recycled holder may still
                // show another row's expanded state.
                if (rows.get(position).expanded == 0)
                {
                    holder.moreIcon.setVisibility(View.VISIBLE);
                    extraRow.setVisibility(View.GONE);
                    holder.moreIcon.setRotation(0);
                }
                else
                {
                    holder.moreIcon.setVisibility(View.VISIBLE);
                    extraRow.setVisibility(View.VISIBLE);
                    holder.moreIcon.setRotation(0);
                    holder.moreIcon.setRotation(90);
                }

                // For the header, this overrides the visibility set just above.
                if (position == 0){
                    holder.moreIcon.setVisibility(View.GONE);

                }
                else {
                    holder.moreIcon.setVisibility(View.VISIBLE);
                }

            }
            catch (Exception e)
            {
                // Any failure above is logged at debug level, and the row stays only partly bound.
                Log.d("jh", e.toString());
            }
        }
        else if (holder.getItemViewType() == 2 )
        {

            try {

                // Section rows take colours from the model as colour strings. column4 is the text
                // colour in both modes, and column3 is the background in light mode only. Dark
                // mode uses the app background instead of column3.
                if (AppConfig.darkMode)
                {
                    holder.itemView.setBackgroundColor(AppConfig.colorBackground);
                    holder.teamName.setTextColor(Color.parseColor(rows.get(position).column4));
                }
                else
                {
                    holder.itemView.setBackgroundColor(Color.parseColor(rows.get(position).column3));
                    holder.teamName.setTextColor(Color.parseColor(rows.get(position).column4));
                }


            } catch (Exception e) {
                // An unparseable colour string lands here and falls back to a light grey
                // background with black text.
                holder.itemView.setBackgroundColor(Color.parseColor("#f5f5f5"));
                holder.teamName.setTextColor(Color.BLACK);
            }

            // Only column2 is shown, as the caption. The other cells are blanked and the icons and
            // rank are hidden.
            holder.rowNumber.setText("");
            holder.teamName.setText(rows.get(position).column2);
            holder.gamesCell.setText("");
            holder.pointsCell.setText("");
            holder.moreIcon.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.GONE);
            holder.rowNumber.setVisibility(View.GONE);


        }
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here is what holder.getItemViewType reports inside bindRow.
        return rows.get(position).viewType;
    }

    @Override
    public int getItemCount()
    {
        return rows.size();
    }

    /**
     * Looks up every view of the row layout once, when the holder is created, so each bind only
     * sets values.
     */
    public static class StandingsViewHolder extends RecyclerView.ViewHolder
    {

        ImageView arrowIcon, moreIcon;
        TextView rowNumber, teamName, gamesCell, pointsCell;
        Context context;
        LinearLayout rowHeader;
        LinearLayout extraRow;

        TextView goalsForCell, goalsAgainstCell, goalsDiffCell, winsCell, drawsCell, lossesCell,
                gamesTotal, positionCell, pointsTotal;
        TextView goalsForLabel, goalsAgainstLabel, goalsDiffLabel, winsLabel, drawsLabel, lossesLabel,
                gamesLabel, positionLabel, pointsLabel;

        StandingsViewHolder(View row)
        {
            super(row);
            context = row.getContext();

            arrowIcon = row.findViewById(R.id.updown);
            moreIcon = row.findViewById(R.id.morerow);
            rowNumber = row.findViewById(R.id.row);
            teamName = row.findViewById(R.id.omada);
            gamesCell = row.findViewById(R.id.games);
            pointsCell = row.findViewById(R.id.points);
            rowHeader = row.findViewById(R.id.vathrowid);
            extraRow = row.findViewById(R.id.extravath);

            goalsForCell = row.findViewById(R.id.goalsiper);
            goalsAgainstCell = row.findViewById(R.id.goalskata);
            goalsDiffCell = row.findViewById(R.id.goalsdif);
            winsCell = row.findViewById(R.id.wins);
            drawsCell = row.findViewById(R.id.draws);
            lossesCell = row.findViewById(R.id.loses);
            gamesTotal = row.findViewById(R.id.gamest);
            positionCell = row.findViewById(R.id.positiont);
            pointsTotal = row.findViewById(R.id.pointst);

            goalsForLabel = row.findViewById(R.id.goalsfor0);
            goalsAgainstLabel = row.findViewById(R.id.goalsagainst0);
            goalsDiffLabel = row.findViewById(R.id.goalsdiff0);
            winsLabel = row.findViewById(R.id.wins0);
            drawsLabel = row.findViewById(R.id.draws0);
            lossesLabel = row.findViewById(R.id.loses0);
            gamesLabel = row.findViewById(R.id.games0);
            positionLabel = row.findViewById(R.id.position0);
            pointsLabel = row.findViewById(R.id.points0);

            // Sets the header background from darkMode when the holder is created. Plain team rows
            // set it again on each bind; highlighted rows and section rows do not.
            if (AppConfig.darkMode) {
                // main row background color
                rowHeader.setBackgroundColor(AppConfig.colorCard);
            }
            else
            {
                // main row background color
                rowHeader.setBackgroundColor(Color.WHITE);
            }
        }
    }

}
