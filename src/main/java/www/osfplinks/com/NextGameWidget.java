/*
 * Drives a home-screen widget that counts down to the next game. onUpdate starts WidgetUpdateTask,
 * which shows a loading placeholder and halts the running countdown, then loads the next-game JSON
 * (fresh or from its saved copy) into the provider's fields and, in onPostExecute, draws either a
 * game card or a not-available card for each widget id. When a game exists, a repeating alarm
 * starts UpdateService with the target time in milliseconds; the service recomputes the days,
 * hours and minutes left and pushes them to every instance of this widget. Tapping the widget
 * background sends a TEXT_CHANGED broadcast that reruns onUpdate for that widget alone.
 */
package www.osfplinks.com;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import zalvirex.api.AppUtils;
import zalvirex.api.ApiClient;
import zalvirex.api.CountdownDate;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextGameWidget extends AppWidgetProvider {

	String enabled = "1";
	
	/**
	 * Started by the repeating alarm; each start replaces the static target with the intent's
	 * countdown extra and redraws the numbers on all instances of the widget.
	 */
	public static class UpdateService extends Service {
		
		 /**
		  * Static, so the target survives between starts of the service; 0 means no target was
		  * passed.
		  */
		 private static long countdownMillis = 0;
		
	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }

	    
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {

	    	// The alarm starts the service with the target; the system doesn't restart it with a
	    	// null intent (START_NOT_STICKY). When the extra is missing, the target falls back to 0.
	    	if (intent != null)
	    	{
	    		 if (intent.hasExtra("countdown")) 
	 	    		countdownMillis = intent.getLongExtra("countdown", 0); 
	    		 else countdownMillis = 0;
	    	}
	    	else countdownMillis = 0;
	    		
	    	
	        RemoteViews views = buildViews(this);
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
	        try
	        {
		        // The ids are fetched from the system, so every placed instance receives the same
		        // views, not only the ids from the last onUpdate.
		        int[] allWidgetIds = AppWidgetManager
		                .getInstance(this)
		                .getAppWidgetIds(
		                        new ComponentName(this,
		                                NextGameWidget.class));
		        
		        for (int widgetId : allWidgetIds) {
		            widgetManager.updateAppWidget(widgetId, views);
		        }
	           
	        }
	        catch (Exception x)
	        {
	        	x.printStackTrace();
	        }
	        
	        return START_NOT_STICKY;
	    }

	    
	    
	    /**
	     * Splits the seconds left into whole days, hours and minutes and writes each as two-digit
	     * text.
	     */
	    private RemoteViews buildViews(Context context) {
	    	
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
	        
	        Time t = new Time();
	        t.setToNow();
	        t.normalize(true);
	        long currentTimeMillis = t.toMillis(true);

	        // Integer division drops fractions: a target 3,725,000 ms ahead gives 3725 s, which
	        // splits into 0 days, 1 hour, 2 minutes and 5 leftover seconds, shown as 00, 01 and
	        // 03.
	        long duration = (countdownMillis - currentTimeMillis) / 1000;
	        
	        long days = duration / (60 * 60 * 24);
	        duration = duration - days * (60 * 60 * 24);

	        long hours = duration / (60 * 60);
	        duration = duration - hours * (60 * 60);

	        long minutes = duration / (60);
	        duration = duration - minutes * (60);

	        // The shown minute count is the whole minutes plus one, so 2 whole minutes show as 03;
	        // a remainder of 59 would show 60, so it is lowered to show 59 instead.
	        if (minutes+1 == 60)
	    	{
	    		minutes = 58;
	    	}
	        
	        String daysText = String.format("%02d",days);
	        String hoursText = String.format("%02d",hours);
	        String minutesText = String.format("%02d",minutes+1);

	        
	        views.setTextViewText(R.id.wdays, daysText);
			views.setTextViewText(R.id.whours, hoursText);
			views.setTextViewText(R.id.wmins, minutesText); 
			
			
	        return views;
	    }
	}

	/**
	 * Holds the alarm's PendingIntent so it can be cancelled; it is null in a fresh provider
	 * instance until created or looked up.
	 */
	private PendingIntent alarmIntent = null;
	
	@Override  
	  public void onReceive(Context context, Intent intent) {  
	      super.onReceive(context, intent);  
	      String action = intent.getAction();
	      Log.i("wig", action);
	      // Refresh taps arrive here with the widget id set in updateWidgets; a valid id reruns
	      // onUpdate for that one widget.
	      if(action.equals("www.osfplinks.com.TEXT_CHANGED")){  
	          int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);  
	          
	          Log.i("wig", appWidgetId+"---");
	          if( appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
	          {
	              super.onReceive( context, intent );
	              return;
	          }

	          // handle the new value and update widget
	          Log.i("wig", "call update");
	          AppWidgetManager mgr = AppWidgetManager.getInstance( context );
	          onUpdate( context, mgr, new int[] { appWidgetId } );
              
	      }  
	      else  
	      {    
	          super.onReceive(context, intent);  
	      }  
	  }  
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Rebuilt on each update so the request carries the time zone from AppUtils rather than
    	// the value read when the field was initialised.
    	requestUrl = MyApplicationVariables.nextGameUrl + "&tzone=" + AppUtils.getTimeZone();
    	
        new WidgetUpdateTask(context, appWidgetManager, appWidgetIds).execute();
    }

    
	CountdownDate countdown; 
	
    /**
     * These fields are written by doInBackground and read by updateWidgets, so they carry the
     * parsed game from the background thread to the UI thread.
     */
    JSONArray nextGames = null;
    String hasGame = "0";
    String gameName = "";
    String gameDate = "";
    String year = "";
    String month = "";
    String day = "";
    String hour = "";
    String minutes = "";
    String gameType = "";
    String tvName = "";
    String channelName = "";
    
    private String requestUrl = MyApplicationVariables.nextGameUrl + "&tzone=" + MyApplicationVariables.timeZone;
    private int errorCode = 0; //0: no error 1: unable to load data
    
    /**
     * Runs one refresh: onPreExecute shows the placeholder, doInBackground loads and parses the
     * data, and onPostExecute redraws the widgets and reschedules the countdown.
     */
    private class WidgetUpdateTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private AppWidgetManager manager;
        int[] widgetIds;

        public WidgetUpdateTask(Context context, AppWidgetManager manager, int[] widgetIds) {
            this.context = context;
            this.manager = manager;
            this.widgetIds = widgetIds;
        }

        protected Void doInBackground(Void... params) {
            
    		ApiClient apiInvoker = new ApiClient();
            JSONObject json = null;

            try
            {   
            	errorCode = 0;
            	
            	// With a network, a fresh response is saved to the cache file and a null fetch
            	// falls back to the cached copy; without a network the cache is read directly.
            	if (AppUtils.isNetworkAvailable(context))
                {
        	    	json = apiInvoker.fetchJson(requestUrl, MyApplicationVariables.requestKey);
        	    	
        	    	if (json != null)
        	    		apiInvoker.saveJson(json.toString(), context, MyApplicationVariables.nextGameFile);
        	    	else 
        	    	{
        	    		json = apiInvoker.readJson(context, MyApplicationVariables.nextGameFile);
        	    		Log.i("next", "error - Read from file");
        	    	}
	
                }
            	else //no internet
            	{
            			//Read from file
    	    			json = apiInvoker.readJson(context, MyApplicationVariables.nextGameFile);
    	    		
            	}
            }
            catch (Exception x)
            {
                x.printStackTrace();
                Log.i("TAG", x.toString());
                // Any exception while fetching or caching is logged, and parsing then goes on with
                // whatever json holds.
                errorCode = 1;
            }
            
            // With no data the fields keep their previous values and onPostExecute still runs, so
            // hasGame decides the card: its initial "0" gives the not-available card.
            if (json == null) return null;
            
         // getting JSON Array node
            try {
				nextGames = json.getJSONArray("nextgame");

				// Each entry overwrites the same fields, so only the last element of the array is
				// shown; an empty array leaves them unchanged.
				for (int i = 0; i < nextGames.length(); i++) {
				    JSONObject o = nextGames.getJSONObject(i);
				    
				    hasGame = o.getString("hasgame");
				    gameName = o.getString("thegame");
				    gameDate = o.getString("thegamedate");
				    year = o.getString("year");
				    month = o.getString("month");
				    day = o.getString("day");
				    hour = o.getString("hour");
				    minutes = o.getString("mins");
				    gameType = o.getString("gtype");
				    tvName = o.getString("tv");
				    channelName = o.getString("channel");
				}
			} catch (JSONException e) {
				// A missing key stops the loop there, leaving the fields from the keys already
				// read.
				e.printStackTrace();
			}	    
        	
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	updateWidgets(result);
        }

        @Override
        protected void onPreExecute() {
        	
	        // Cancelling the alarm and stopping the service before drawing the placeholder keeps
	        // the per-second service updates from replacing it during the fetch.
	        if (alarmIntent != null) {
	            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	            alarmManager.cancel(alarmIntent);
	        }
	
	        context.stopService(new Intent(context, UpdateService.class));
            
        	// Only the ids of this update get the placeholder: the countdown numbers and game rows
        	// are hidden and the status line shows the loading text, in English or otherwise in
        	// the non-English text.
        	for (int w : widgetIds) {
        		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
				views.setViewVisibility(R.id.wdays, View.GONE);
				views.setViewVisibility(R.id.whours, View.GONE);
				views.setViewVisibility(R.id.wmins, View.GONE);
				views.setViewVisibility(R.id.wdaysbelow, View.GONE);
				views.setViewVisibility(R.id.whoursbelow, View.GONE);
				views.setViewVisibility(R.id.wminsbelow, View.GONE);
				   	
				views.setViewVisibility(R.id.nextbottom2, View.GONE);
				views.setViewVisibility(R.id.infobottom, View.GONE);
				views.setViewVisibility(R.id.nextgtype, View.GONE);
				
				views.setViewVisibility(R.id.nexttop2, View.VISIBLE);
				
				if (MyApplicationVariables.appLanguage.equals("en"))
					views.setTextViewText(R.id.nexttop2, "loading next game...");
				else views.setTextViewText(R.id.nexttop2, "φόρτωση επόμενου παιχνιδιού...");
					
				views.setViewVisibility(R.id.nextbottom2, View.GONE);
				
				manager.updateAppWidget(w, views);
            }
        }

        protected void updateWidgets(Void result) {
        	
        	// Only the exact string "1" counts as a game; any other value, including the initial
        	// "0", takes the not-available branch.
        	if (hasGame.equals("1"))
        	{
	            for (int i = 0; i < widgetIds.length; i++) {
	
	                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
	                Intent intent = new Intent(context, MainActivity.class);
	                // Each widget id doubles as the request code, so every instance keeps its own
	                // PendingIntents instead of sharing one.
	                PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetIds[i], intent, 0);
	                views.setOnClickPendingIntent(R.id.nimageView1, pendingIntent);      
	                
	                Intent refreshIntent = new Intent(context, NextGameWidget.class);
	                refreshIntent.setAction("www.osfplinks.com.TEXT_CHANGED");
	                refreshIntent.putExtra("appWidgetId", widgetIds[i]);
	                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
	                // PendingIntent, so appWidgetId stays current.
	                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, widgetIds[i], refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                views.setOnClickPendingIntent(R.id.wlayout, refreshPendingIntent);
	                
	                Log.i("wig", widgetIds[i]+"iiii");
	               
	                // The themes def, light, dark and clear each set a background; any other value
	                // keeps the layout's own colours. Light also swaps the icon and uses the bar
	                // colour for all text.
	                String theme = NextGameWidgetConfigure.getTheme(context, widgetIds[i]);
	                if (theme.equals("def")) views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.bar));
	                if (theme.equals("light"))
	                {
	                	views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.white));
	                	views.setInt(R.id.wsublayout, "setBackgroundResource", R.drawable.background);
	                	
	                	views.setImageViewResource(R.id.nimageView1, R.drawable.icon50);
	                	int col = context.getResources().getColor(R.color.bar);
	                	views.setTextColor(R.id.nextgtype, col);
		                views.setTextColor(R.id.nextbottom2, col);
		                views.setTextColor(R.id.nexttop2, col);
		                views.setTextColor(R.id.infobottom, col);
		                
		                views.setTextColor(R.id.wdays, col);
						views.setTextColor(R.id.whours, col);
						views.setTextColor(R.id.wmins, col);
						views.setTextColor(R.id.wdaysbelow, col);
						views.setTextColor(R.id.whoursbelow, col);
						views.setTextColor(R.id.wminsbelow, col);
		                
	                }
	                if (theme.equals("dark")) views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.black50));
	                if (theme.equals("clear")) views.setInt(R.id.wlayout, "setBackgroundColor", Color.TRANSPARENT);
	                
	                views.setViewVisibility(R.id.wdays, View.VISIBLE);
					views.setViewVisibility(R.id.whours, View.VISIBLE);
					views.setViewVisibility(R.id.wmins, View.VISIBLE);
					views.setViewVisibility(R.id.wdaysbelow, View.VISIBLE);
					views.setViewVisibility(R.id.whoursbelow, View.VISIBLE);
					views.setViewVisibility(R.id.wminsbelow, View.VISIBLE);
					   	
					views.setViewVisibility(R.id.nexttop2, View.GONE);
					views.setViewVisibility(R.id.nextbottom2, View.VISIBLE);
					views.setViewVisibility(R.id.infobottom, View.VISIBLE);
					views.setViewVisibility(R.id.nextgtype, View.VISIBLE);
					
					
					
					views.setTextViewText(R.id.nextbottom2, Html.fromHtml(gameName));
					views.setTextViewText(R.id.infobottom, Html.fromHtml(gameDate));
					
					// The channel is appended after a " | " separator only when it is not empty.
					if (channelName.equals("")) views.setTextViewText(R.id.nextgtype, Html.fromHtml(gameType));
					else views.setTextViewText(R.id.nextgtype, Html.fromHtml(gameType + " | " + channelName));
					
					manager.updateAppWidget(widgetIds[i], views);
					
	            }
            
	        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        final Intent intent = new Intent(context, UpdateService.class);

	        // The target is built from the parsed date parts with zero seconds; Integer.parseInt
	        // throws NumberFormatException on empty or non-numeric fields, and nothing here
	        // catches it.
	        countdown = new CountdownDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(hour),
					Integer.parseInt(minutes), 0);
	        
	        
	        countdown.calculate();

			intent.putExtra("countdown",countdown.getTimeInMillis()); //pass countdown as argument

	        if (alarmIntent == null) {
	            // Request code 0 with FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent
	            // for the service and creates one carrying the new countdown extra.
	            alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        }

	        if (alarmIntent != null) {
	            // RTC alarms do not wake a sleeping device; this one first fires now and repeats
	            // at a 1000 ms interval, each firing starting UpdateService.
	            alarmMgr.setRepeating(AlarmManager.RTC,  Calendar.getInstance().getTime().getTime(), 1000, alarmIntent);
	        }

	        Log.i("wig", "asynctask");
        	}
	        else
	        {
	        	
	        	// With no game, the countdown is stopped so that the service cannot overwrite the
	        	// "not available" text. A new provider instance looks up the alarm scheduled earlier.
	        	if (alarmIntent == null)
	        		alarmIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_NO_CREATE);
	        	if (alarmIntent != null) {
	                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	                alarmManager.cancel(alarmIntent);
	            }
	    
	            // With the alarm cancelled above, stopping the service means no further countdown
	            // redraws follow.
	            context.stopService(new Intent(context, UpdateService.class));
                
	        	for (int i = 0; i < widgetIds.length; i++) {
	        		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
	        		Intent intent = new Intent(context, MainActivity.class);
	                PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetIds[i], intent, 0);
	                views.setOnClickPendingIntent(R.id.nimageView1, pendingIntent);      
	                
	                Intent refreshIntent = new Intent(context, NextGameWidget.class);
	                refreshIntent.setAction("www.osfplinks.com.TEXT_CHANGED");
	                refreshIntent.putExtra("appWidgetId", widgetIds[i]);
	                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, widgetIds[i], refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                views.setOnClickPendingIntent(R.id.wlayout, refreshPendingIntent);
	                
	                Log.i("wig", widgetIds[i]+"iiii");
	               
	                // Same theming as the game branch, except that the light theme keeps the
	                // layout's icon.
	                String theme = NextGameWidgetConfigure.getTheme(context, widgetIds[i]);
	                if (theme.equals("def")) views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.bar));
	                if (theme.equals("light"))
	                {
	                	views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.white));
	                	views.setInt(R.id.wsublayout, "setBackgroundResource", R.drawable.background);
	                	
	                	int col = context.getResources().getColor(R.color.bar);
	                	views.setTextColor(R.id.nextgtype, col);
		                views.setTextColor(R.id.nextbottom2, col);
		                views.setTextColor(R.id.nexttop2, col);
		                views.setTextColor(R.id.infobottom, col);
		                
		                views.setTextColor(R.id.wdays, col);
						views.setTextColor(R.id.whours, col);
						views.setTextColor(R.id.wmins, col);
						views.setTextColor(R.id.wdaysbelow, col);
						views.setTextColor(R.id.whoursbelow, col);
						views.setTextColor(R.id.wminsbelow, col);
		                
	                }
	                if (theme.equals("dark")) views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.black50));
	                if (theme.equals("clear")) views.setInt(R.id.wlayout, "setBackgroundColor", Color.TRANSPARENT);
	                
	                // The status line carries the not-available text, and every countdown and game
	                // row is hidden.
	                if (MyApplicationVariables.appLanguage.equals("en"))
	                	views.setTextViewText(R.id.nexttop2, "Next Match: Not Available");
	                else views.setTextViewText(R.id.nexttop2, "Δεν υπάρχει διαθέσιμος αγώνας");
					
					views.setViewVisibility(R.id.nexttop2, View.VISIBLE);
					views.setViewVisibility(R.id.wdays, View.GONE);
					views.setViewVisibility(R.id.whours, View.GONE);
					views.setViewVisibility(R.id.wmins, View.GONE);
					views.setViewVisibility(R.id.wdaysbelow, View.GONE);
					views.setViewVisibility(R.id.whoursbelow, View.GONE);
					views.setViewVisibility(R.id.wminsbelow, View.GONE);
					   	
					
					
					views.setViewVisibility(R.id.nextbottom2, View.GONE);
					views.setViewVisibility(R.id.infobottom, View.GONE);
					views.setViewVisibility(R.id.nextgtype, View.GONE);
					
					
					manager.updateAppWidget(widgetIds[i], views);
					
	            }
	        }
        }
    }
    
    @Override
    public void onDisabled(Context context) {
        // This runs when the last instance of the widget is removed. It stops the repeating
        // countdown alarm, which a new provider instance looks up.
        if (alarmIntent == null)
            alarmIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled then.
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        }
    }
}
