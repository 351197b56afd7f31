/*
 * Refreshes every home-screen widget of WeatherAppWidgetProvider from values kept in the default
 * shared preferences, under the keys "widget_<id>_woeid" and "widget_<id>_initiated". For each
 * widget that has a woeid, two chained AsyncTasks run: GetWeatherForWoeidTask turns the woeid into
 * a WeatherLocation, then GetWeatherForWeatherLocationTask fetches the weather and passes it to
 * renderWidget. A widget with no woeid instead gets a click that broadcasts "update_location" to
 * the provider. The "initiated" key is written once a full weather condition has been drawn. After
 * that, failed fetches keep the last drawn content instead of showing the retry layout.
 */
package nl.valririo.HetWeer.Services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import nl.valririo.HetWeer.Activities.MainActivity;
import nl.valririo.HetWeer.Models.WeatherCondition;
import nl.valririo.HetWeer.Models.WeatherLocation;
import nl.valririo.HetWeer.R;
import nl.valririo.HetWeer.Utilities.JSONParser;
import nl.valririo.HetWeer.Utilities.WeatherUtilities;
import nl.valririo.HetWeer.Widgets.WeatherAppWidgetProvider;

import org.json.JSONObject;

public class WeatherWidgetService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Each start command does one refresh pass and then asks to stop; START_NOT_STICKY means the
     * system will not recreate the service on its own after killing it, so the next refresh needs
     * a new start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        buildUpdate();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void buildUpdate() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisWidget = new ComponentName(getApplicationContext(), WeatherAppWidgetProvider.class);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // This single RemoteViews is reused for every widget in the loop that has no location; the
        // weather paths build their own views.
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        // The ids of all placed instances of the provider; with an empty array the loop does
        // nothing.
        int[] appWidgetIds = mgr.getAppWidgetIds(thisWidget);

        for(int appWidgetId:appWidgetIds) {
            // For every widget, get the identifying woeid
            String keyWoeidString = "widget_"+appWidgetId+"_woeid";
            String keyInitiatedString = "widget_"+appWidgetId+"_initiated";

            // For widget 7 the keys are "widget_7_woeid" and "widget_7_initiated". With both keys
            // present, true is passed so only the small update spinner shows. With just the woeid,
            // false is passed and the full loading bar shows. Without a woeid the widget asks for
            // a location, even when the initiated key exists.
            if (preferences.contains(keyWoeidString) && preferences.contains(keyInitiatedString)) {
                new GetWeatherForWoeidTask().execute(preferences.getInt(keyWoeidString, 0), appWidgetId, true);
            } else if(preferences.contains(keyWoeidString) && !preferences.contains(keyInitiatedString)) {
                new GetWeatherForWoeidTask().execute(preferences.getInt(keyWoeidString, 0), appWidgetId, false);
            } else {
                setSelectLocationClickListener(views, mgr, appWidgetId);
            }
        }
    }

    /**
     * Drops both keys of each given widget, so that id counts as unconfigured again; each removal
     * is applied asynchronously through its own editor.
     */
    public static void removeWidgetSharedPreferences(SharedPreferences preferences, int[] appWidgetIds) {
        for (int appWidgetId: appWidgetIds) {
            preferences.edit().remove("widget_"+appWidgetId+"_woeid").apply();
            preferences.edit().remove("widget_"+appWidgetId+"_initiated").apply();
        }
    }

    /**
     * Shows the choose-location text and makes a tap anywhere on the widget send "update_location"
     * with the widget id to the provider. Using appWidgetId as the request code keeps each
     * widget's PendingIntent apart, and FLAG_CANCEL_CURRENT replaces an earlier one for the same
     * widget.
     */
    private void setSelectLocationClickListener(RemoteViews views, AppWidgetManager mgr, int appWidgetId) {
        views.setViewVisibility(R.id.widget_choose_location_textview, View.VISIBLE);
        Intent intent = new Intent(getApplicationContext(), WeatherAppWidgetProvider.class);
        intent.setAction("update_location");
        intent.putExtra("widget_id", appWidgetId);

        views.setOnClickPendingIntent(R.id.weather_widget_root_linearlayout,
                PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        mgr.updateAppWidget(appWidgetId, views);
    }

    /**
     * Parses the weather channel object into a WeatherCondition for the given location and draws
     * it on a fresh layout; renderWidget copes with a null result.
     */
    private void updateWeatherCondition(JSONObject weatherObj, WeatherLocation weatherLocation, int appWidgetId) {
        WeatherCondition weatherCondition = JSONParser.parseWeatherDoc(weatherObj, weatherLocation, getApplicationContext(), true);

        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        renderWidget(views, weatherCondition, appWidgetId);
    }

    /**
     * Decides between drawing the weather, showing the retry layout, or leaving the widget as it
     * is.
     */
    private void renderWidget(RemoteViews views, WeatherCondition weatherCondition, int appWidgetId) {
        String keyString = "widget_"+appWidgetId+"_initiated";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A full draw happens only when the parsed condition reports itself initiated. Any other
        // outcome shows the retry layout only if this widget has never been drawn completely;
        // otherwise the previous content stays.
        if (weatherCondition != null) {
            if (weatherCondition.isInitiated()) {
                // Widget can be drawn completely
                renderWeatherCondition(views, weatherCondition, appWidgetId);

                // Recording the flag makes later buildUpdate runs pass true, so later refreshes
                // show the small spinner and failures no longer replace the weather.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(keyString, true);
                editor.apply();
            } else if(!preferences.contains(keyString)) {
                // Widget was not initiated, and last update was unsuccessful
                renderRetryLayout(views, appWidgetId);
            }
        } else {
            if (!preferences.contains(keyString)) {
                // Widget was not initiated, and last update was unsuccessful
                renderRetryLayout(views, appWidgetId);
            }
        }
    }

    private void renderWeatherCondition(RemoteViews views, WeatherCondition weatherCondition, int appWidgetId) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Hides every other state before showing the weather block, because the same root can hold
        // the choose-location, retry or loading states.
        views.setViewVisibility(R.id.widget_choose_location_textview, View.GONE);
        views.setViewVisibility(R.id.widget_retry_textview, View.GONE);
        views.setViewVisibility(R.id.widget_loading_bar, View.GONE);
        views.setViewVisibility(R.id.widget_weather, View.VISIBLE);

        views.setTextViewText(R.id.widget_temp, weatherCondition.getTemperature() + "°");
        // Today's high and low come from forecast entry 0.
        views.setTextViewText(R.id.widget_max_temp, weatherCondition.getWeatherForecast(0).getMaxTemp() + "°");

        views.setTextViewText(R.id.widget_min_temp, weatherCondition.getWeatherForecast(0).getMinTemp() + "°");
        views.setImageViewResource(R.id.widget_weather_icon, WeatherUtilities.getWeatherIcon(weatherCondition.getWeatherCode()));
        views.setTextViewText(R.id.widget_placename, weatherCondition.getWeatherLocation().getName());

        views.setTextViewText(R.id.widget_last_update, WeatherUtilities.getLastUpdateWidgetString(weatherCondition));

        // The stored unit falls back to "k". For "b", "k" and "m" the matching unit label is used;
        // any other value leaves the unit out. The wind direction is then added, giving text such
        // as "<wind speed label> <speed> <kph label> <direction>".
        String windUnit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("wind_speed_unit", "k");
        String suffix = "";
        if(windUnit.equals("b")) {
            suffix = getApplicationContext().getString(R.string.bft);
        } else if(windUnit.equals("k")) {
            suffix = getApplicationContext().getString(R.string.kph);
        } else if(windUnit.equals("m")) {
            suffix = getApplicationContext().getString(R.string.mph);
        }

        suffix += " "+ WeatherUtilities.getWindDirectionString(weatherCondition.getWindDegrees(), getApplicationContext());
        views.setTextViewText(R.id.widget_windspeed, getApplicationContext().getString(R.string.wind_speed) + " " + WeatherUtilities.getWindSpeed(weatherCondition.getWindSpeed(), getApplicationContext()) + " " + suffix);

        // The woeid is read back, falling back to 0, so that tapping the weather opens
        // MainActivity with action "show_weather_details" for this widget's place.
        int woeid = preferences.getInt("widget_"+appWidgetId+"_woeid", 0);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("woeid", woeid);
        intent.setAction("show_weather_details");

        // The request code is the widget id, so each widget opens its own woeid.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.weather_widget_root_linearlayout, pendingIntent);

        mgr.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shown when a widget has no successful draw yet: only the retry text is visible, and tapping
     * it asks the provider for another update.
     */
    private void renderRetryLayout(RemoteViews views, int appWidgetId) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());

        views.setViewVisibility(R.id.widget_retry_textview, View.VISIBLE);
        views.setViewVisibility(R.id.widget_loading_bar, View.GONE);
        views.setViewVisibility(R.id.widget_weather, View.GONE);
        views.setViewVisibility(R.id.widget_choose_location_textview, View.GONE);

        // This broadcast carries no widget id. FLAG_UPDATE_CURRENT keeps an existing matching
        // PendingIntent and refreshes its extras.
        Intent updateWeatherIntent = new Intent(getApplicationContext(), WeatherAppWidgetProvider.class);
        updateWeatherIntent.setAction("update_weather");
        views.setOnClickPendingIntent(R.id.weather_widget_root_linearlayout,
                PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, updateWeatherIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        mgr.updateAppWidget(appWidgetId, views);
    }

    /**
     * Second stage of the refresh. It takes a WeatherLocation, the widget id and the initiated
     * flag, in that order. The fields are set in doInBackground and read in onPostExecute, which
     * AsyncTask runs afterwards on the main thread.
     */
    private class GetWeatherForWeatherLocationTask extends AsyncTask<Object, Void, JSONObject> {

        int appWidgetId;
        boolean widgetIsInitiated;
        WeatherLocation weatherLocation;

        @Override
        protected JSONObject doInBackground(Object... objects) {
            // The temperature unit defaults to "c" and becomes part of the weather URL.
            String unit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("temperature_unit", "c");

            weatherLocation = (WeatherLocation) objects[0];
            appWidgetId = (int) objects[1];
            widgetIsInitiated = (boolean) objects[2];

            String weatherUrl = JSONParser.getWeatherUrl(weatherLocation.getWoeid(), unit);
            return JSONParser.getJSONForUrl(weatherUrl);
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            // The loading indicators are switched off before any result is handled, so they clear
            // on both success and failure.
            drawLoadingIndicators(appWidgetId, false, widgetIsInitiated);

            if (obj != null) {
                // The weather data sits under query, then results, then channel in the returned
                // JSON.
                JSONObject queryObj = JSONParser.getJSONObject("query", obj);
                JSONObject resultsObj = JSONParser.getJSONObject("results", queryObj);
                JSONObject channelObj = JSONParser.getJSONObject("channel", resultsObj);

                updateWeatherCondition(channelObj, weatherLocation, appWidgetId);
            } else {
                // A null response counts as a failed update; renderWidget shows retry only for a
                // widget that was never drawn.
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
                renderWidget(views, null, appWidgetId);
            }
        }
    }

    /**
     * First stage of the refresh. It takes the woeid, the widget id and the initiated flag, in
     * that order, and on success hands the resolved location to GetWeatherForWeatherLocationTask.
     */
    private class GetWeatherForWoeidTask extends AsyncTask<Object, Void, JSONObject> {
        int appWidgetId;
        boolean widgetIsInitiated;

        @Override
        protected JSONObject doInBackground(Object... objects) {
            int woeid = (int) objects[0];
            appWidgetId = (int) objects[1];
            widgetIsInitiated = (boolean) objects[2];

            // The indicators are turned on at the start of the network work, which happens in the
            // background method.
            drawLoadingIndicators(appWidgetId, true, widgetIsInitiated);
            String weatherLocationUrl = JSONParser.getWeatherLocationForWoeidUrl(woeid);
            return JSONParser.getJSONForUrl(weatherLocationUrl);
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            if (obj != null) {
                JSONObject queryObj = JSONParser.getJSONObject("query", obj);
                JSONObject resultsObj = JSONParser.getJSONObject("results", queryObj);
                // The location record sits under query, then results, then place.
                JSONObject placeObj = JSONParser.getJSONObject("place", resultsObj);

                WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
                new GetWeatherForWeatherLocationTask().execute(weatherLocation, appWidgetId, widgetIsInitiated);
            } else {
                // The second task will not run on this path, so the indicators are turned off here
                // instead.
                drawLoadingIndicators(appWidgetId, false, widgetIsInitiated);
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
                renderWidget(views, null, appWidgetId);
            }
        }
    }

    /**
     * Switches between loading and idle states. With the flag on, an initiated widget swaps its
     * update button for a small spinner, while a new widget hides the choose-location text and
     * shows the loading bar. With the flag off, the update button comes back and is wired to
     * broadcast "update_weather", using the widget id as the request code.
     */
    private void drawLoadingIndicators(int appWidgetId, boolean enableLoadingIndicators, boolean widgetIsInitiated) {
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());

        if (enableLoadingIndicators && widgetIsInitiated) {
            views.setViewVisibility(R.id.widget_update_button, View.GONE);
            views.setViewVisibility(R.id.widget_update_loading_indicator, View.VISIBLE);
        } else if (enableLoadingIndicators && !widgetIsInitiated) {
            views.setViewVisibility(R.id.widget_choose_location_textview, View.GONE);
            views.setViewVisibility(R.id.widget_loading_bar, View.VISIBLE);
        } else if(!enableLoadingIndicators) {
            views.setViewVisibility(R.id.widget_update_button, View.VISIBLE);
            views.setViewVisibility(R.id.widget_update_loading_indicator, View.GONE);

            Intent updateWeatherIntent = new Intent(getApplicationContext(), WeatherAppWidgetProvider.class);
            updateWeatherIntent.setAction("update_weather");
            views.setOnClickPendingIntent(R.id.widget_update_button,
                    PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, updateWeatherIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        mgr.updateAppWidget(appWidgetId, views);
    }

    /**
     * Only started through start commands; binding is not offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
