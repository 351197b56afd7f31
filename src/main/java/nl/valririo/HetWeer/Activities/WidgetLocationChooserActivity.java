package nl.valririo.HetWeer.Activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import nl.valririo.HetWeer.Models.WeatherLocation;
import nl.valririo.HetWeer.R;
import nl.valririo.HetWeer.Utilities.JSONParser;
import nl.valririo.HetWeer.Widgets.WeatherAppWidgetProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick a location for one home-screen widget. The chosen WOEID is stored under a key
 * specific to that widget.
 */
public class WidgetLocationChooserActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_location_chooser_layout);

        // Get widget id from the intent
        final int widgetId = getIntent().getIntExtra("widget_id", 0);

        // widgetId falls back to 0 when the launching intent has no "widget_id" extra.
        final EditText locationEditText = (EditText) findViewById(R.id.widget_location_edittext);
        locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A lookup starts on the keyboard's search action or on an Enter key-down.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The edit text finished editing, so we hide the keyboard again
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0);
                    // Look up the entered location
                    String query = v.getText().toString();
		            getWeatherForQuery(query, widgetId);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Keeps getIntent() returning the newest launch intent.
        setIntent(intent);
    }

    // Get the WOEID for the specified location query
	private void getWeatherForQuery(String query, int widgetId)
    {
		// An empty query sends no request, so the progress bar is never shown.
		if (!query.equals(""))
        {
			// Only spaces are encoded, as %20; all other characters go into the URL as typed.
			String locationUrl = JSONParser.getWoeidUrl(query.replace(" ", "%20"));
			// The widget id goes in as an Object varargs element and is unboxed in doInBackground.
			new GetWoeidForQueryTask().execute(locationUrl, widgetId);
		}
	}

    // Handle the API response for the location query
    private void chooseLocationForResults(final JSONObject obj, int widgetId)
    {
        // Get the query object
        JSONObject queryObj = JSONParser.getJSONObject("query", obj);

        // Get the number of query results, and the results object
        int results = JSONParser.getInt("count", queryObj);
        JSONObject resultsObj = JSONParser.getJSONObject("results", queryObj);

        // If there are any results, process and show them
        if (results > 0)
        {
            // A count of 1 is read as a single "place" object, and larger counts as an array. A
            // count of 0 shows nothing and leaves the list as it was.
            if (results == 1)
            {
                // One result found, show it in the list
                JSONObject placeObj = JSONParser.getJSONObject("place", resultsObj);

                final WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
                String cityName = getChooserString(weatherLocation);
                String [] elements = {cityName};
                final ListView locationList = (ListView) findViewById(R.id.widget_location_listview);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, elements);
                locationList.setAdapter(adapter);

                locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                        setWoeidForWidget(weatherLocation.getWoeid(), widgetId);
                    }
                });
            }
            else
            {
                // Multiple results found, let the user choose the one he wants
                JSONArray places = JSONParser.getJSONArray("place", resultsObj);
                chooseFromMultipleLocations(places, widgetId);
            }
        }
    }

    // Create the text that will be displayed in the listview
    private String getChooserString(final WeatherLocation weatherLocation){
        // Builds "name, region, country" and skips any part that is null, empty or the literal
        // text "null". For example, a missing region gives "Paris, France".
        String cityName = "";
        // Add the city name
        cityName += weatherLocation.getName();
        // Add the region name, if it is available
        if (weatherLocation.getRegionName() != null && !weatherLocation.getRegionName().isEmpty()
                && !weatherLocation.getRegionName().equals("null"))
            cityName += ", " + weatherLocation.getRegionName();
        // Add the country name, if it is available
        if (weatherLocation.getCountryName() != null && !weatherLocation.getCountryName().isEmpty()
                && !weatherLocation.getCountryName().equals("null"))
            cityName += ", " + weatherLocation.getCountryName();

        return cityName;
    }

    // Let the user choose from multiple locations
    private void chooseFromMultipleLocations(JSONArray places, int widgetId) {
        // An array to store the names of the locations
        final String[] elements = new String[places.length()];
        // A list of WeatherLocation instances, corresponding to the elements in the array
        final WeatherLocation[] weatherLocations = new WeatherLocation[places.length()];
        // Iterate over the locations
        for (int i = 0; i < places.length(); i++)
        {
            // Get the JSON object for this place
            JSONObject placeObj = JSONParser.getJSONObjectFromArray(i, places);

            // Parse the data for this place into a weather location instance, and store it in the array
            final WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
            // elements and weatherLocations are parallel arrays, so a list position maps straight
            // to its WOEID.
            weatherLocations[i] = weatherLocation;

            // Store the name of this location in the array of locations
            String cityName = getChooserString(weatherLocation);
            elements[i] = cityName;
        }

        // Show all locations in a clickable listview
        final ListView locationList = (ListView) findViewById(R.id.widget_location_listview);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, elements);
        locationList.setAdapter(adapter);
        // Set onclick listener to enable the user to choose a location
        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                // Get the woeid for the chosen location
                int woeid = weatherLocations[position].getWoeid();
                setWoeidForWidget(woeid, widgetId);
            }
        });
    }

    // Shows or hides the progressbar
	private void enableProgressbar(boolean enable)
    {
        // The progress bar and the results list are toggled as a pair, so they are never visible
        // at the same time.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.widget_location_progressbar);
        ListView resultsList = (ListView) findViewById(R.id.widget_location_listview);
        if(enable)
        {
            progressBar.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Params are the URL String and the widget id. The result is the fetched JSON, or null when
     * nothing came back.
     */
    private class GetWoeidForQueryTask extends AsyncTask<Object, Void, JSONObject>
    {
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground finishes.
         */
        int widgetId;

        @Override
        protected void onPreExecute()
        {
            // Show the progressbar
            enableProgressbar(true);
        }

        @Override
        protected JSONObject doInBackground(Object... objects)
        {
            // Get the widget id
            widgetId = (int) objects[1];

            // Fetch the data
            return JSONParser.getJSONForUrl((String) objects[0]);
        }

        @Override
        protected void onPostExecute(JSONObject obj)
        {
            // A null response shows no results, but the progress bar is still hidden below.
            if (obj != null)
            {
                // Show the returned locations to choose from
                chooseLocationForResults(obj, widgetId);
            }

            // Hide the progressbar
            enableProgressbar(false);
        }
    }

    /**
     * Sets the selected woeid in PreferenceManager, and updates the widget.
     * @param woeid The woeid of the selected location.
     * @param widgetId The widget id of the corresponding widget.
     */
    private void setWoeidForWidget(int woeid, int widgetId)
    {
        // Store the preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Stored per widget, e.g. widget 42 uses the key "widget_42_woeid".
        editor.putInt("widget_" + widgetId + "_woeid", woeid);
        editor.apply();

        // Update the widget
        Intent updateWidgetIntent = new Intent(getApplicationContext(), WeatherAppWidgetProvider.class);
        // The provider refreshes its widgets when it receives the "update_weather" action.
        updateWidgetIntent.setAction("update_weather");
        getApplicationContext().sendBroadcast(updateWidgetIntent);

        // Show the loading bar while the widget is updating
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
        // Shows the loading bar at once while the broadcast is handled. These new views carry only
        // the three visibility settings.
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        views.setViewVisibility(R.id.widget_loading_bar, View.VISIBLE);
        views.setViewVisibility(R.id.widget_choose_location_textview, View.GONE);
        views.setViewVisibility(R.id.widget_weather, View.GONE);
        mgr.updateAppWidget(widgetId, views);

        // Finish the activity
        finish();
    }
}
