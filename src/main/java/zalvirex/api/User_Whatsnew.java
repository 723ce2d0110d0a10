/*
 * Shows a title built from the installed version name and a close button; the rest of the screen
 * comes from its layout.
 */
package zalvirex.api;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What changed in this version of the app.
 */
public class User_Whatsnew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_activity_whatsnew);

        String versionName = "";
        // If the package lookup fails, the exception is ignored and the title is formatted with an
        // empty version name.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        TextView titleView = findViewById(R.id.whatsnewtitle);
        // The title string takes the version name as its format argument.
        titleView.setText(getString(R.string.screens_whatsnew_title, versionName));
        Button closeButton = findViewById(R.id.whatsnewclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
