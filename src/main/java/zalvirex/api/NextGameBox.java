/*
 * A horizontal bar that shows the next game, filled from a JSON reply. update cancels any running
 * NextGameTask and starts a new one. The task fetches the reply, or reads the saved copy, in the
 * background. Its onPostExecute parses the last "nextgame" entry into the game fields and hasGame,
 * then calls show, which themes the box and sets texts and visibility. The click listeners read
 * the same fields, so a tap sends whatever the last successful parse left.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The next game above the main screen's tabs: game, kind, date and TV channel, from the same reply
 * as the home-screen widget. A tap opens the game's details; the matches link asks the host for
 * the matches tab.
 */
public class NextGameBox extends LinearLayout {

    /**
     * The host screen, when it can switch to a tab by name ("matches").
     */
    public interface OnTabRequestListener {
        void onNextGameTab(String tabName);
    }

    private TextView titleView;
    private TextView gameView;
    private TextView typeView;
    private TextView dateView;
    private TextView channelView;
    private TextView matchesView;

    private String gameType = "";
    private String gameName = "";
    private String tvName = "";
    private String channelName = "";
    private String gameDate = "";
    private long startTime = 0;
    private boolean hasGame = false;
    private NextGameTask task;

    public NextGameBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // 8 dp converted to pixels. At density 2.0 that is 16 px left and right and 8 px top and
        // bottom.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        LayoutInflater.from(context).inflate(R.layout.screens_next_game_box, this, true);
        titleView = findViewById(R.id.nextgamebox_title);
        gameView = findViewById(R.id.nextgamebox_game);
        typeView = findViewById(R.id.nextgamebox_type);
        dateView = findViewById(R.id.nextgamebox_date);
        channelView = findViewById(R.id.nextgamebox_channel);
        matchesView = findViewById(R.id.nextgamebox_matches);
        // The box stays hidden until the first reply has been shown.
        setVisibility(GONE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a reply with a game has been parsed.
                if (!hasGame)
                    return;
                Intent intent = new Intent();
                intent.setClassName(getContext(), "www.osfplinks.com.NextGameInfo");
                intent.putExtra("gtype", gameType);
                intent.putExtra("game", gameName);
                intent.putExtra("tv", tvName);
                intent.putExtra("channel", channelName);
                intent.putExtra("gamedate", gameDate);
                // time is the kick-off in epoch milliseconds, as computed by CountdownDate in
                // onPostExecute.
                intent.putExtra("time", startTime);
                getContext().startActivity(intent);
            }
        });
        matchesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The matches link works only when the hosting Context implements
                // OnTabRequestListener; otherwise the tap does nothing.
                if (getContext() instanceof OnTabRequestListener)
                    ((OnTabRequestListener) getContext()).onNextGameTab("matches");
            }
        });
    }

    /**
     * Loads the next game and shows it in the current theme and language. With no game the box
     * says so, or hides itself when hideWhenEmpty is set.
     */
    public void update(boolean hideWhenEmpty) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // task's reply reaches show.
        if (task != null)
            task.cancel(true);
        task = new NextGameTask(hideWhenEmpty);
        task.execute();
    }

    /**
     * Fetches the reply and keeps a copy in AppConfig.nextGameFile; offline, or when the fetch
     * fails, the copy is shown. Only the last entry of "nextgame" counts, as in the widget.
     */
    private class NextGameTask extends AsyncTask<Void, Void, JSONObject> {
        private final boolean hideWhenEmpty;
        private final Context context;

        NextGameTask(boolean hideWhenEmpty) {
            this.hideWhenEmpty = hideWhenEmpty;
            // The task keeps the application context for its network and file calls, not the
            // view's own context.
            this.context = getContext().getApplicationContext();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            JSONObject json = null;
            try {
                if (AppUtils.isOnline(context)) {
                    json = client.fetchJson(AppConfig.nextGameUrl + "&tzone=" + AppUtils.getTimeZone(), AppConfig.clientSecret);
                    // The copy is overwritten only by a non-null reply, so a failed fetch keeps
                    // the last good copy.
                    if (json != null)
                        client.saveJson(json.toString(), context, AppConfig.nextGameFile);
                }
                // This covers both being offline and an online fetch that gave nothing. Any
                // exception, from either path, ends in null.
                if (json == null)
                    json = client.readJson(context, AppConfig.nextGameFile);
            } catch (Exception e) {
                json = null;
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            task = null;
            // hasGame is reset before parsing, so any failure below shows "not available" or hides
            // the box.
            hasGame = false;
            try {
                // A null json throws here. The catch turns that into no game.
                JSONArray games = json.getJSONArray("nextgame");
                // An empty array asks for index -1, which throws and also ends in no game.
                JSONObject game = games.getJSONObject(games.length() - 1);
                // Any value other than "1" leaves hasGame false, and the old game fields stay in
                // place.
                if (game.getString("hasgame").equals("1")) {
                    gameName = game.getString("thegame");
                    gameDate = game.getString("thegamedate");
                    gameType = game.getString("gtype");
                    tvName = game.getString("tv");
                    channelName = game.getString("channel");
                    // Date parts arrive as strings. A non-numeric part throws
                    // NumberFormatException, which the catch below turns into no game.
                    CountdownDate kickOff = new CountdownDate(Integer.parseInt(game.getString("year")),
                            Integer.parseInt(game.getString("month")), Integer.parseInt(game.getString("day")),
                            Integer.parseInt(game.getString("hour")), Integer.parseInt(game.getString("mins")), 0);
                    kickOff.calculate();
                    startTime = kickOff.getTimeInMillis();
                    hasGame = true;
                }
            } catch (Exception e) {
                hasGame = false;
            }
            show(hideWhenEmpty);
        }
    }

    private void show(boolean hideWhenEmpty) {
        boolean english = AppConfig.language.equals("en");
        applyTheme();
        matchesView.setText(english ? "Matches" : "Αγώνες");
        if (hasGame) {
            titleView.setText(english ? "Next Match" : "Επόμενος αγώνας");
            // Name, type and date go through Html.fromHtml, so markup in them is rendered, while
            // the channel is shown as plain text.
            gameView.setText(Html.fromHtml(gameName));
            typeView.setText(Html.fromHtml(gameType));
            dateView.setText(Html.fromHtml(gameDate));
            // An empty date or channel hides its line instead of leaving a blank row.
            dateView.setVisibility(gameDate.equals("") ? GONE : VISIBLE);
            channelView.setText(channelName);
            channelView.setVisibility(channelName.equals("") ? GONE : VISIBLE);
            gameView.setVisibility(VISIBLE);
            typeView.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
        } else {
            // With hideWhenEmpty set the whole box disappears; otherwise it stays visible with
            // only the "not available" title.
            if (hideWhenEmpty) {
                setVisibility(GONE);
                return;
            }
            // Any language other than "en" gets the Greek texts.
            titleView.setText(english ? "Next Match: Not Available" : "Δεν υπάρχει διαθέσιμος αγώνας");
            gameView.setVisibility(GONE);
            typeView.setVisibility(GONE);
            dateView.setVisibility(GONE);
            channelView.setVisibility(GONE);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Called on every show, so a theme change takes effect on the next update.
     */
    private void applyTheme() {
        int textColor;
        int accentColor;
        if (AppConfig.darkMode) {
            setBackgroundColor(AppConfig.colorCard);
            textColor = Color.LTGRAY;
            accentColor = Color.WHITE;
        } else {
            // In light mode the background and accent come from resources; in dark mode they come
            // from AppConfig.colorCard and white.
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            textColor = Color.DKGRAY;
            accentColor = ContextCompat.getColor(getContext(), R.color.bar);
        }
        titleView.setTextColor(accentColor);
        matchesView.setTextColor(accentColor);
        gameView.setTextColor(textColor);
        typeView.setTextColor(textColor);
        dateView.setTextColor(textColor);
        channelView.setTextColor(textColor);
    }
}
