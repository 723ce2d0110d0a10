/*
 * Turns each SourceItem into a list row, reusing recycled rows. The theme and the selected
 * position are read from AppConfig at bind time, so a redraw picks up a change to either.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// rows of the sources pane: logo and name; the selected source (AppConfig.selectedSourcePosition) is bold with a check mark
public class SourcesAdapter extends ArrayAdapter<SourceItem> {

    private final int layoutRes;

    public SourcesAdapter(Context context, int layoutRes, ArrayList<SourceItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the last item's image, typeface and check visibility, so
        // every one of them is set below on each call rather than only for the selected row.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        SourceItem item = getItem(position);
        ImageView icon = row.findViewById(R.id.menuitemicon);
        TextView title = row.findViewById(R.id.menuitemtitle);
        ImageView check = row.findViewById(R.id.menuitemcheck);

        title.setText(item.title);
        title.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
        // A downloaded logo wins; only without one is the drawable id used.
        if (item.logo != null) {
            icon.setImageBitmap(item.logo);
        } else {
            icon.setImageResource(item.icon);
        }

        boolean selected = position == AppConfig.selectedSourcePosition;
        title.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
        return row;
    }
}
