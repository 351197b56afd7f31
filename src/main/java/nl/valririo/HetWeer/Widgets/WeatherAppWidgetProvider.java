/*
 * Keeps the home-screen weather widgets refreshed by scheduling a repeating alarm that starts
 * WeatherWidgetService, and routes two custom broadcasts: one opens a location chooser for a
 * single widget, the other forces a refresh of every widget. The cached PendingIntent field is
 * shared by onUpdate, which schedules the alarm, and onDisabled, which cancels it. Deleting
 * widgets clears their stored preferences.
 */
package nl.valririo.HetWeer.Widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nl.valririo.HetWeer.Activities.WidgetLocationChooserActivity;
import nl.valririo.HetWeer.R;
import nl.valririo.HetWeer.Services.WeatherWidgetService;

public class WeatherAppWidgetProvider extends AppWidgetProvider {

	public static final String ACTION_SHOW_WEATHER_DETAILS = "show_weather_details";
	public static final String ACTION_UPDATE_WIDGET_LOCATION = "update_location";
	public static final String ACTION_UPDATE_WEATHER = "update_weather";

	/**
	 * Both places that build it use request code 0 and an Intent for the same service, so the
	 * PendingIntent that onDisabled cancels matches the one onUpdate scheduled.
	 */
	private PendingIntent service = null;

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
	 */
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		WeatherWidgetService.removeWidgetSharedPreferences(preferences, appWidgetIds);
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
	 */
	@Override
	public void onDisabled(final Context context) {
		super.onDisabled(context);
		
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(service == null)
			service = PendingIntent.getService(context, 0, new Intent(context, WeatherWidgetService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(service);
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Custom actions are handled first. The call to super still runs for every action, so
		// standard widget broadcasts reach onUpdate, onDeleted and onDisabled.
		if(intent.getAction().equals(ACTION_UPDATE_WIDGET_LOCATION))
			updateWidgetLocation(context, intent);
		else if(intent.getAction().equals(ACTION_UPDATE_WEATHER))
			forceUpdate(context);
		
		super.onReceive(context, intent);
	}

	private void updateWidgetLocation(final Context context, final Intent intent) {
		final Intent locationChooserIntent = new Intent(context, WidgetLocationChooserActivity.class);
		
		// A missing extra becomes INVALID_APPWIDGET_ID and is forwarded unchanged to the chooser.
		int widgetId = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
		locationChooserIntent.putExtra("widget_id", widgetId);
		// This flag is required because the activity is started from a receiver context rather
		// than from an activity.
		locationChooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(locationChooserIntent);
		
	}
	
	private void forceUpdate(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// All widgets of this provider are gathered, so a forced update reschedules the alarm,
		// which restarts it immediately.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass())); 
		this.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		final Intent intent = new Intent(context, WeatherWidgetService.class);
		if(service == null)
			service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String widgetUpdateInterval = preferences.getString("widget_update_interval", "0");
		
		// A missing preference or "0" falls back to the resource default, and "1800000" gives a
		// 30-minute interval. A non-numeric value throws NumberFormatException.
		int intWidgetUpdateInterval = Integer.valueOf(widgetUpdateInterval);
		if(intWidgetUpdateInterval == 0)
			intWidgetUpdateInterval = context.getResources().getInteger(R.integer.default_service_update_interval_millisecs);
		
		// RTC does not wake the device. The first trigger is now, so the service runs at once.
		// Rescheduling with the same PendingIntent replaces the earlier alarm.
		alarmManager.setRepeating(AlarmManager.RTC, 
				System.currentTimeMillis(),
				intWidgetUpdateInterval,
				service);
	}

}
