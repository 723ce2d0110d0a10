/*
 * Lets the user pick the dark-mode setting and edit the schedule's two times. onCreate reads the
 * saved type and times into fields, checks the matching radio button and wires the buttons.
 * showTimes redraws the button labels and shows the time row only for the schedule mode; it runs
 * after every radio change and every picked time. The times live only in the fields until save()
 * writes them to preferences and AppConfig together.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Dark mode off, on, or on a schedule between a start and an end time ("HH:mm", the window may
 * pass midnight). Save stores the choice (night_mode_type 0/1/2 and the two times), puts it in
 * AppConfig and returns RESULT_OK; the main screen then applies it.
 */
public class DarkModeActivity extends AppCompatActivity {

    private RadioGroup modeGroup;
    private Button startButton;
    private Button endButton;
    private View timesView;
    private String startTime;
    private String endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_activity_dark_mode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stored value other than 1 or 2 falls through to the off button below.
        int type = prefs.getInt("night_mode_type", 0);
        // These defaults apply only while nothing is saved under these keys, which save() writes.
        startTime = prefs.getString("night_mode_schedule_start_time", "19:00");
        endTime = prefs.getString("night_mode_schedule_end_time", "07:00");

        modeGroup = findViewById(R.id.darkmodegroup);
        startButton = findViewById(R.id.darkmodestart);
        endButton = findViewById(R.id.darkmodeend);
        timesView = findViewById(R.id.darkmodetimes);
        Button saveButton = findViewById(R.id.darkmodesave);

        if (type == 1)
            modeGroup.check(R.id.darkmodeon);
        else if (type == 2)
            modeGroup.check(R.id.darkmodeschedule);
        else
            modeGroup.check(R.id.darkmodeoff);
        // Called once here because the check above runs before the listener exists, so it never
        // reaches showTimes.
        showTimes();

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTimes();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(true);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(false);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void showTimes() {
        startButton.setText(getString(R.string.screens_dark_from, startTime));
        endButton.setText(getString(R.string.screens_dark_to, endTime));
        timesView.setVisibility(modeGroup.getCheckedRadioButtonId() == R.id.darkmodeschedule ? View.VISIBLE : View.GONE);
    }

    private void pickTime(final boolean start) {
        // The picker opens on the current value parsed from "HH:mm"; for example "19:00" gives
        // hour 19 and minute 0.
        String[] parts = (start ? startTime : endTime).split(":");
        // The final argument true opens the picker in 24-hour mode, which matches the stored
        // format.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Zero-padded with Locale.US digits so the value splits back the same way in
                // pickTime; for example 7:05 becomes "07:05".
                String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                if (start)
                    startTime = time;
                else
                    endTime = time;
                showTimes();
            }
        }, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true).show();
    }

    void save() {
        int checked = modeGroup.getCheckedRadioButtonId();
        // Maps the checked button back to the stored code: off stays 0, on gives 1, schedule gives
        // 2.
        int type = 0;
        if (checked == R.id.darkmodeon)
            type = 1;
        else if (checked == R.id.darkmodeschedule)
            type = 2;
        // The times are saved in every mode, so a later switch to schedule finds them again.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("night_mode_type", type)
                .putString("night_mode_schedule_start_time", startTime)
                .putString("night_mode_schedule_end_time", endTime)
                .apply();
        // AppConfig gets the same values so the caller can apply them without reading preferences
        // again.
        AppConfig.nightModeType = type;
        AppConfig.quietStart = startTime;
        AppConfig.quietEnd = endTime;
        setResult(Activity.RESULT_OK);
        finish();
    }
}
