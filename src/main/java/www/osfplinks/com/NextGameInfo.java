/*
 * Shows one upcoming game in a popup-sized activity and lets the user copy it into the device
 * calendar. onCreate reads the game fields from the launching intent's extras into fields, renders
 * the HTML-capable ones and hides views whose data is empty. tocal later reuses gameName, gameType
 * and startTime to fill a calendar edit intent.
 */
package www.osfplinks.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import zalvirex.api.AppUtils;

import java.util.Calendar;

public class NextGameInfo extends Activity {
	
	String gameType = "";
	String gameName = "";
	String tvName = "";
	String channelName = "";
	String gameDate = "";
	Long startTime;
	TextView gameView;
	TextView typeView;
	TextView timeView;
	TextView channelView;
	ImageView tvIconView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nextgameinfo);
		try
		{
			int widthscreen = getResources().getDisplayMetrics().widthPixels;
			// The window takes 90% of the screen width, e.g. a 1080 px screen gives (int)(0.9 *
			// 1080) = 972 px, while the height wraps the content.
			int popWidth = (int) (0.9 * widthscreen);
			getWindow().setLayout(popWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		catch (Exception x)
		{
			// the popup keeps its default size
		}
		
		gameView = findViewById(R.id.ngame);
		typeView = findViewById(R.id.ntype);
		timeView  = findViewById(R.id.ntime);
		
		channelView = findViewById(R.id.ntvchannel);
		tvIconView = findViewById(R.id.ntv);
		
		//Get bundle
        Bundle bundle = getIntent().getExtras();   
        if(bundle != null) {
		
	        gameType = bundle.getString("gtype");
	        gameName = bundle.getString("game");
	        tvName = bundle.getString("tv");
	        channelName = bundle.getString("channel");
	        gameDate = bundle.getString("gamedate");
	        // getLong returns 0 when the extra is absent, so the calendar event would then start
	        // at the epoch.
	        startTime = bundle.getLong("time");
	        
	        // An empty date hides the time row entirely rather than showing a blank line.
	        if (gameDate.length() > 0)
	        {
	        	gameView.setText(Html.fromHtml(gameName));
	        	timeView.setText(Html.fromHtml(gameDate));
	        	timeView.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	gameView.setText(Html.fromHtml(gameName));
	        	timeView.setVisibility(View.GONE);
	        }
	        typeView.setText(Html.fromHtml(gameType));
	        if (!channelName.equals("")) channelView.setText(channelName);
	        else channelView.setVisibility(View.GONE);
	        
	        // The TV icon is hidden in every case, whatever the tv extra holds.
	        tvIconView.setVisibility(View.GONE);
        }
	}
	
	public void cancel(View v) // CANCEL BUTTON PRESSED
	{
		finish();
	}
	
	
	public void tocal(View v) // CAL BUTTON PRESSED
	{

		// The flag is set before the try block, so it stays set even when the calendar cannot be
		// opened.
		MyApplicationVariables.externalActivityOpened = true;
		try
		{
			Calendar cal = Calendar.getInstance();
			 
		    Intent calIntent = new Intent(Intent.ACTION_EDIT);
		    calIntent.setType("vnd.android.cursor.item/event");
		    
		    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
		    calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);
		    // The end time is two hours after the start: 60 * 60 * 1000 * 2 = 7,200,000 ms.
		    calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startTime + (60 * 60 * 1000 * 2));
		    // Calendar titles are plain text, so the bold tags that the HTML views render are
		    // stripped here.
		    calIntent.putExtra(CalendarContract.Events.TITLE, gameName.replace("<b>", "").replace("</b>", ""));
		    calIntent.putExtra(CalendarContract.Events.DESCRIPTION, gameType);
		    
		    startActivity(calIntent);
		    
		    finish();
		}
		catch (Exception e)
		{
			// startActivity throws when no app handles the edit intent; the popup then stays open
			// and a message is shown instead.
			Log.d("dsafsdf", e.toString());
			AppUtils.showMessage("Calendar is not available on your device", NextGameInfo.this);
		}
	}	
}
