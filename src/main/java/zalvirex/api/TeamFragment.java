/*
 * Lets the user fill eleven pitch places from the squad and save the pitch as an image.
 * onViewCreated inflates one place view per slot into its formation row and wires taps to
 * pickPlayer. reloadTeam loads the squad with a PageLoadTask. applySettings shows or hides the
 * pitch, background, powered-by lines, website and banner from AppConfig flags, then redraws every
 * place with bindPlace. picks and places share indexes, so the player picked for a slot is drawn
 * into that slot's view.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Page 5: "build your XI". A pitch with eleven places (a 4-4-2); tapping a place picks a player
 * of the squad, the players of playerStatsUrl. Save writes the pitch as a PNG file. The look
 * follows the lineup-build settings that ConfigTask stores in AppConfig.
 */
public class TeamFragment extends Fragment {

    Context context;
    TextView infoText, poweredTop, poweredMiddle, poweredBottom, websiteText, bannerText;
    LinearLayout pitch, rowForwards, rowMidfielders, rowDefenders, rowGoalkeeper;
    Button saveButton;
    /**
     * The players array of the last reply; null until a load succeeds, which both blocks
     * pickPlayer and lets setMenuVisibility retry.
     */
    JSONArray squad = null;
    /**
     * The player picked for each place: 0 the goalkeeper, 1-4 defenders, 5-8 midfielders, 9-10
     * forwards. Null while the place is empty.
     */
    JSONObject[] picks = new JSONObject[11];
    /**
     * Inflated place views, index-matched with picks.
     */
    View[] places = new View[11];
    PageLoadTask teamTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoText = view.findViewById(R.id.teaminfo);
        pitch = view.findViewById(R.id.teampitch);
        rowForwards = view.findViewById(R.id.teamrowfwd);
        rowMidfielders = view.findViewById(R.id.teamrowmid);
        rowDefenders = view.findViewById(R.id.teamrowdef);
        rowGoalkeeper = view.findViewById(R.id.teamrowgk);
        poweredTop = view.findViewById(R.id.teampoweredtop);
        poweredMiddle = view.findViewById(R.id.teampoweredmiddle);
        poweredBottom = view.findViewById(R.id.teampoweredbottom);
        websiteText = view.findViewById(R.id.teamwebsite);
        bannerText = view.findViewById(R.id.teambanner);
        saveButton = view.findViewById(R.id.teamsave);

        for (int i = 0; i < 11; i++) {
            // The chained test sends i to a row by range, so i = 6 fails i == 0 and i < 5 and
            // lands in the midfielder row.
            LinearLayout row = i == 0 ? rowGoalkeeper : i < 5 ? rowDefenders : i < 9 ? rowMidfielders : rowForwards;
            View place = LayoutInflater.from(context).inflate(R.layout.teamplace, row, false);
            // A copy of i fixed for this place, since each click listener needs its own unchanging
            // index.
            final int index = i;
            place.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickPlayer(index);
                }
            });
            places[i] = place;
            row.addView(place);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTeam();
            }
        });

        // Lays out the pitch from the current settings before any squad arrives, so the empty
        // places already show.
        applyTheme(false);
        if (isMenuVisible()) {
            reloadTeam(false);
        }
    }

    /**
     * The page loads when it first comes into view.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        // Loads only on first visibility once the view exists; after a failed load squad stays
        // null, so showing the page again retries.
        if (visible && context != null && pitch != null && squad == null) {
            reloadTeam(false);
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Recolours the page. With colorsOnly false the pitch is laid out again from the current
     * settings.
     */
    public void applyTheme(boolean colorsOnly) {
        infoText.setTextColor(AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY);
        if (colorsOnly) {
            return;
        }
        applySettings();
    }

    /**
     * showAlert adds a toast when only the saved squad can be used.
     */
    public void reloadTeam(boolean showAlert) {
        // Drops the call while a load runs, including its showAlert.
        if (teamTask != null) {
            return;
        }
        teamTask = new PageLoadTask(context, AppConfig.playerStatsUrl + WallFragment.userQuery(), AppConfig.playerStatsFile, showAlert) {
            @Override
            protected void onPostExecute(JSONObject json) {
                teamTask = null;
                try {
                    if (json != null) {
                        // A reply without a players array leaves the previous squad in place.
                        squad = json.getJSONArray("players");
                        AppConfig.teamLoaded = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when nothing loaded, so the pitch reflects the current settings after
                // every reload.
                applySettings();
                alertOffline("You are offline. The last saved squad is used");
            }
        };
        teamTask.execute();
    }

    void applySettings() {
        // With the builder off, the pitch and save button are hidden and nothing else is laid out,
        // so saving cannot start.
        if (!AppConfig.allowLineupBuild) {
            infoText.setText("The team builder is off at the moment");
            infoText.setVisibility(View.VISIBLE);
            pitch.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            return;
        }
        infoText.setVisibility(View.GONE);
        pitch.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);

        if (AppConfig.showLineupBuildBackground) {
            pitch.setBackgroundResource(R.drawable.team_pitch);
        } else {
            // Without the pitch image the background is a flat colour: the card colour in dark
            // mode, dark grey otherwise.
            pitch.setBackgroundColor(AppConfig.darkMode ? AppConfig.colorCard : Color.DKGRAY);
        }

        String powered = "Powered by " + getString(R.string.app_name);
        poweredTop.setText(powered);
        poweredMiddle.setText(powered);
        poweredBottom.setText(powered);
        // At most one line shows, the one whose name matches poweredByPosition; any other value
        // shows none.
        poweredTop.setVisibility(AppConfig.showLineupBuildPoweredBy && AppConfig.poweredByPosition.equals("top") ? View.VISIBLE : View.GONE);
        poweredMiddle.setVisibility(AppConfig.showLineupBuildPoweredBy && AppConfig.poweredByPosition.equals("middle") ? View.VISIBLE : View.GONE);
        poweredBottom.setVisibility(AppConfig.showLineupBuildPoweredBy && AppConfig.poweredByPosition.equals("bottom") ? View.VISIBLE : View.GONE);

        websiteText.setText(getString(R.string.linkswebsite));
        websiteText.setVisibility(AppConfig.showLineupBuildWebsite ? View.VISIBLE : View.GONE);

        bannerText.setText(AppConfig.sponsoredLabel);
        bannerText.setVisibility(AppConfig.allowLineupBuildFieldBannerAd ? View.VISIBLE : View.GONE);

        // Every place is redrawn so shirt or circle changes apply to filled and empty places
        // alike.
        for (int i = 0; i < 11; i++) {
            bindPlace(i);
        }
    }

    /**
     * An empty place shows the "+" circle when lineupBuildShowCircleAdd is set, else a bare
     * shirt. A filled place shows the shirt number and the full name or, without
     * lineupBuildShowFullNames, the last word of it. The goalkeeper wears his own shirt when
     * lineupBuildUseGkShirt is set.
     */
    void bindPlace(int index) {
        TextView shirt = places[index].findViewById(R.id.teamplaceshirt);
        TextView name = places[index].findViewById(R.id.teamplacename);
        // Computed before the empty check because an empty place without the circle option also
        // shows the shirt.
        int shirtDrawable = index == 0 && AppConfig.lineupBuildUseGkShirt ? R.drawable.team_shirt_gk : R.drawable.team_shirt;
        JSONObject player = picks[index];
        if (player == null) {
            if (AppConfig.lineupBuildShowCircleAdd) {
                shirt.setBackgroundResource(R.drawable.team_place_add);
                shirt.setText("+");
            } else {
                shirt.setBackgroundResource(shirtDrawable);
                shirt.setText("");
            }
            name.setText("");
            return;
        }
        shirt.setBackgroundResource(shirtDrawable);
        shirt.setText(player.optString("number"));
        String fullName = player.optString("name");
        // Without full names, only the text after the last space is kept, so "first middle last"
        // shows "last"; a name without a space has lastIndexOf -1, so substring(0) keeps it whole.
        name.setText(AppConfig.lineupBuildShowFullNames ? fullName : fullName.substring(fullName.lastIndexOf(' ') + 1));
    }

    void pickPlayer(final int index) {
        // A missing or empty squad stops here with a toast, before any dialog is built.
        if (squad == null || squad.length() == 0) {
            AppUtils.showToast("The squad is not loaded yet", context);
            return;
        }
        // Names are built in squad order, so the dialog's which index maps straight back to squad.
        String[] names = new String[squad.length()];
        for (int i = 0; i < squad.length(); i++) {
            JSONObject player = squad.optJSONObject(i);
            names[i] = player.optString("number") + "  " + player.optString("name") + " (" + player.optString("position") + ")";
        }
        AlertDialog.Builder builder = AppConfig.darkMode ? new AlertDialog.Builder(context, R.style.Darkmodethemestyle) : new AlertDialog.Builder(context);
        builder.setTitle("Pick a player")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing stops the same player being picked for two places, and a new
                        // pick simply replaces the old one.
                        picks[index] = squad.optJSONObject(which);
                        bindPlace(index);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Draws the pitch into a bitmap and writes it to the app's pictures folder. The field banner
     * is left out of the image unless allowLineupBuildFieldBannerAdInSave is set.
     */
    void saveTeam() {
        // Only a banner that is showing is hidden, and INVISIBLE keeps its space so the layout
        // does not move in the image.
        boolean hideBanner = bannerText.getVisibility() == View.VISIBLE && !AppConfig.allowLineupBuildFieldBannerAdInSave;
        try {
            if (hideBanner) {
                bannerText.setVisibility(View.INVISIBLE);
            }
            // A pitch not yet laid out has zero width or height, which createBitmap rejects; that
            // lands in the catch and shows the failure toast.
            Bitmap bitmap = Bitmap.createBitmap(pitch.getWidth(), pitch.getHeight(), Bitmap.Config.ARGB_8888);
            pitch.draw(new Canvas(bitmap));

            // The millisecond timestamp gives each save its own file, so earlier images are not
            // overwritten.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "myteam_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            AppUtils.showToast("Your team was saved to " + file.getAbsolutePath(), context);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast("The image could not be saved", context);
        } finally {
            // Restores the banner whether or not the save worked.
            if (hideBanner) {
                bannerText.setVisibility(View.VISIBLE);
            }
        }
    }
}
