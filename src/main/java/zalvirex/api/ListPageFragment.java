/*
 * Base for list pages that fetch one JSON reply and show its rows. Subclasses supply reload, which
 * picks the URL and calls load, plus read, which turns the reply into rows, and adapter, which
 * draws them. A load starts from onViewCreated when the page is already visible, or from
 * setMenuVisibility the first time the page becomes visible while rows is still null. load allows
 * only one PageLoadTask at a time. Its onPostExecute fills rows, sets the adapter and updates the
 * offline notice.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Pages 3 and 7: the rows of one reply in a list. The page loads when it first comes into view;
 * the reply is kept in the page's file and shown from there offline.
 */
abstract class ListPageFragment<T> extends Fragment {

    Context context;
    RecyclerView list;
    TextView infoText;
    /**
     * rows stays null until a reply has been shown, and setMenuVisibility uses that to load only
     * once.
     */
    ArrayList<T> rows = null;
    PageLoadTask task = null;

    /**
     * showAlert adds a toast when only the saved reply can be shown.
     */
    abstract void reload(boolean showAlert);

    abstract ArrayList<T> read(JSONObject json);

    abstract RecyclerView.Adapter<?> adapter(ArrayList<T> rows);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_listpage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.listpagelist);
        infoText = view.findViewById(R.id.listpageinfo);
        list.setLayoutManager(new LinearLayoutManager(context));
        applyTheme(true);
        // The visible page may get its visibility call before its view exists, so the load happens
        // here instead.
        if (isMenuVisible()) {
            reload(false);
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // context and list are null before onCreate and onViewCreated, and a load then would touch
        // views that do not exist yet.
        if (visible && context != null && list != null && rows == null) {
            reload(false);
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With colorsOnly false the rows are made again in the new theme (the row
     * holders take their background when created).
     */
    public void applyTheme(boolean colorsOnly) {
        // Only the info text is recoloured here; the rows take their colours when the adapter is
        // rebuilt.
        infoText.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
        if (colorsOnly) {
            return;
        }
        if (rows != null) {
            list.setAdapter(adapter(rows));
        }
    }

    /**
     * Loads url into rows; loaded runs once a reply, fetched or saved, is shown.
     */
    void load(String url, String file, boolean showAlert, final String alert, final Runnable loaded) {
        // While a load runs, further calls do nothing, and their loaded callback never runs.
        if (task != null) {
            return;
        }
        task = new PageLoadTask(context, url, file, showAlert) {
            @Override
            protected void onPostExecute(JSONObject json) {
                // task is cleared first so that a later reload can start even if the rest of this
                // method throws.
                task = null;
                // A null reply leaves the previous rows and skips loaded, but the offline notice
                // is still updated.
                if (json != null) {
                    rows = read(json);
                    list.setAdapter(adapter(rows));
                    loaded.run();
                }
                showOffline(infoText, alert);
            }
        };
        task.execute();
    }
}
