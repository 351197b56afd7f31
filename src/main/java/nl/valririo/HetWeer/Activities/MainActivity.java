/*
 * Shows current weather for a place reached by device position, typed search, tapped coordinates,
 * a widget intent or the last used place, and renders it in whichever fragments the layout holds.
 * Each entry point sets the shared flags useDummyLocation and showSuggestions and then starts a
 * chain of AsyncTasks. Text and coordinates go through GetWoeidForQueryTask and
 * chooseLocationForResults, and a stored woeid goes through GetWeatherLocationForWoeidTask. Both
 * chains end in GetWeatherForWeatherLocationTask, then updateWeatherCondition, then
 * updateFragments. A successful load saves "last_used_woeid" and refills the share intent. The
 * theme must be applied before the layout is inflated.
 */
package nl.valririo.HetWeer.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import nl.valririo.HetWeer.Fragments.WeatherInfoFragment;
import nl.valririo.HetWeer.Fragments.WeatherMapFragment;
import nl.valririo.HetWeer.Models.WeatherCondition;
import nl.valririo.HetWeer.Models.WeatherLocation;
import nl.valririo.HetWeer.R;
import nl.valririo.HetWeer.Utilities.GPSTracker;
import nl.valririo.HetWeer.Utilities.JSONParser;
import nl.valririo.HetWeer.Widgets.WeatherAppWidgetProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the swipe-to-refresh listener, and onRefresh reloads the last used woeid.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final int PERMISSIONS_REQUEST_FINE_LOCATION = 12;

    private Intent shareIntent;
    private SharedPreferences sharedPrefs;
    private WeatherCondition weatherCondition;
    private WeatherCondition previousWeatherCondition;
    /**
     * Holds whichever lookup task the search view started most recently, so the next keystroke or
     * suggestion pick can cancel it before starting another.
     */
    private AsyncTask getLocationNamesForQueryTask;
    /**
     * Starts with no cursor, and gets a fresh cursor from populateSearchViewAdapter after each
     * suggestion lookup.
     */
    private SimpleCursorAdapter searchViewAdapter;
    /**
     * Read by chooseLocationForResults when results arrive: true shows a chooser dialog when
     * several places match, false takes the first match.
     */
    private boolean showSuggestions;
    /**
     * Set by each entry point and passed through to JSONParser.parseWeatherDoc when the weather
     * result arrives.
     */
    private boolean useDummyLocation;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_location_search_view);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setQueryHint(getString(R.string.search_hint));

        // The adapter must exist before it is attached to the search view, and its suggestion
        // listeners read rows back from it.
        initMatrixAdapter();
        searchView.setSuggestionsAdapter(searchViewAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Special characters are removed before the text becomes a lookup query.
                getWeatherForQuery(JSONParser.stripSpecialChars(query));
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                if (sharedPrefs.getBoolean("show_location_suggestions", true)) {
                    // Lookups start only from four characters up, so "Utr" sends nothing and
                    // "Utre" sends a request.
                    if (s.length() > 3) {
                        if (getLocationNamesForQueryTask != null && !getLocationNamesForQueryTask.isCancelled())
                            getLocationNamesForQueryTask.cancel(true);
                        getLocationNamesForQueryTask = new GetLocationNamesForQueryTask().execute(s);
                    }
                }
                // Returning false leaves the search view's own handling in place, including its
                // suggestion list.
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                // The cursor row holds the hidden "woeid" column next to the displayed
                // "suggestion" text.
                Cursor cursor = (Cursor) searchViewAdapter.getItem(i);
                String selectedWoeid = cursor.getString(cursor.getColumnIndex("woeid"));
                if (getLocationNamesForQueryTask != null && !getLocationNamesForQueryTask.isCancelled())
                    getLocationNamesForQueryTask.cancel(true);
                // A picked suggestion replaces any pending name lookup, so a late name result
                // cannot overwrite the list after the choice. Its woeid goes straight to the woeid
                // chain, with no second text search.
                getLocationNamesForQueryTask = new GetWeatherLocationForWoeidTask().execute(Integer.parseInt(selectedWoeid));
                return true;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                Cursor cursor = (Cursor) searchViewAdapter.getItem(i);
                String selectedWoeid = cursor.getString(cursor.getColumnIndex("woeid"));
                if (getLocationNamesForQueryTask != null && !getLocationNamesForQueryTask.isCancelled())
                    getLocationNamesForQueryTask.cancel(true);
                getLocationNamesForQueryTask = new GetWeatherLocationForWoeidTask().execute(Integer.parseInt(selectedWoeid));
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same path as onCreate's widget branch, for an intent that reaches an activity that is
        // already running.
        if (intent.getAction().equals("show_weather_details")) {
            // A missing extra yields 0, which is still sent to the woeid task.
            int woeid = intent.getIntExtra("woeid", 0);
            createNewWidgetWeatherCondition();
            new GetWeatherLocationForWoeidTask().execute(woeid);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the app with no network shows the dialog again.
        checkConnection();
        loadAds();
        // Renders the current condition into fragments that may have been recreated. Nothing is
        // drawn while the condition is not initiated.
        updateFragments();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadAds() {
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The ad view is made visible only from this callback, after an ad has actually loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Uses the stored woeid, not a fresh position lookup.
                getWeatherForLastLocation();
                break;
            case R.id.menu_location:
                getWeatherForDeviceLocation();
                break;
            case R.id.menu_settings:
                startSettingsActivity();
                break;
            case R.id.menu_share:
                // Before the first successful load, the share intent carries only its subject.
                // fillShareIntent adds the text.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void startSettingsActivity() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        // The request code is not checked on return. onActivityResult acts on the result code
        // only.
        startActivityForResult(settingsIntent, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both conditions are parcelled so initWeatherCondition can restore them without another
        // network call.
        outState.putParcelable("weatherCondition", weatherCondition);
        outState.putParcelable("prevWeatherCondition", previousWeatherCondition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // only load fragments this instance created
        if (savedInstanceState != null) {
            // Drops the saved fragment state before super.onCreate sees it, so the fragment
            // manager does not restore old fragments. The fragments come from the layout inflated
            // in initLayout instead.
            savedInstanceState.remove("android:support:fragments");
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // setTheme has to run before super.onCreate and setContentView, or the inflated views keep
        // the old style.
        initTheme();
        super.onCreate(savedInstanceState);
        initLayout();
        initShareIntent();

        Toolbar toolbar = (Toolbar) findViewById(R.id.weather_toolbar);
        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.main_activity);

        Intent detailsIntent = getIntent();
        // Widget launches use the "show_weather_details" action and load the woeid in the extras.
        // Any other launch restores or builds a condition.
        if (detailsIntent.getAction().equals("show_weather_details")) {
            int woeid = detailsIntent.getIntExtra("woeid", 0);
            createNewWidgetWeatherCondition();
            new GetWeatherLocationForWoeidTask().execute(woeid);
        } else initWeatherCondition(savedInstanceState);
    }

    private void initLayout() {
        // The isTablet resource picks the layout. Only the phone layout wires swipe-to-refresh and
        // the scroll touch handling.
        if (getResources().getBoolean(R.bool.isTablet)) initTabletLayout();
        else initPhoneLayout();
    }

    private void checkConnection() {
        if (!networkAvailable())
            showOKDialogWindow(getString(R.string.dialog_no_connection_title), getString(R.string.dialog_no_connection_message));
    }

    private void initPhoneLayout() {
        setContentView(R.layout.main_phone_layout);

        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
        final ScrollView mainScrollView = (ScrollView) findViewById(R.id.scroll_view_fragment_container);
        // Touches on this image control whether the surrounding scroll view may take the gesture.
        // DOWN and MOVE tell it not to intercept, so a drag here is not turned into a scroll. UP
        // gives interception back. UP and any other action are reported as consumed, while DOWN
        // and MOVE are not.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    default:
                        result = true;
                }
                return result;
            }
        });
    }

    private void initTabletLayout() {
        setContentView(R.layout.main_tablet_layout);
    }

    private void initTheme() {
        // Defaults to the night theme when the preference was never set.
        if (sharedPrefs.getBoolean("night_theme", true))
            setTheme(R.style.BlackStyle);
        else
            setTheme(R.style.WhiteStyle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdView adView = (AdView) findViewById(R.id.adView);
        // The tablet layout may lack the ad view, hence the null checks here and in onPause and
        // onDestroy.
        if (adView != null) adView.resume();
    }

    @Override
    protected void onDestroy() {
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) adView.pause();
        super.onPause();
    }

    private void initWeatherCondition(Bundle savedInstanceState) {
        // Restores both conditions from a saved state. A restored condition that was never
        // initiated is treated like no saved state and triggers a fresh load.
        if (savedInstanceState != null && savedInstanceState.containsKey("weatherCondition")) {
            weatherCondition = savedInstanceState.getParcelable("weatherCondition");
            previousWeatherCondition = savedInstanceState.getParcelable("prevWeatherCondition");

            if (!weatherCondition.isInitiated())
                createNewWeatherCondition();
        } else createNewWeatherCondition();
        updateFragments();
    }

    private void createNewWeatherCondition() {
        // Defaults to true. onRequestPermissionsResult turns it off after the permission is
        // denied, so later starts go straight to the last used woeid.
        boolean locationBasedWeatherEnabled = sharedPrefs.getBoolean("enable_location_weather", true);

        // Empty conditions are needed first because updateFragments and onRequestPermissionsResult
        // call isInitiated on weatherCondition before any result arrives.
        weatherCondition = new WeatherCondition();
        previousWeatherCondition = new WeatherCondition();
        if (locationBasedWeatherEnabled) {
            getWeatherForDeviceLocation();
        } else getWeatherForLastLocation();
    }

    private void createNewWidgetWeatherCondition() {
        weatherCondition = new WeatherCondition();
        previousWeatherCondition = new WeatherCondition();
        // Widget loads go through the same flags as a last-location load: dummy location on, no
        // chooser dialog.
        useDummyLocation = true;
        showSuggestions = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A theme change needs a full restart, because initTheme only takes effect before the
        // layout is inflated.
        if (resultCode == SettingsActivity.RESULT_THEME_CHANGED)
            restartActivity();
        else if (resultCode == SettingsActivity.RESULT_WIND_TEMP_CHANGED) {
            // Wind and temperature settings change what the fetched data looks like, so the
            // weather is fetched again and the widget provider is told to update too.
            getWeatherForLastLocation();
            broadcastWidgetUpdate();
        }
    }

    private void broadcastWidgetUpdate() {
        Intent updateWidgetIntent = new Intent(getApplicationContext(), WeatherAppWidgetProvider.class);
        updateWidgetIntent.setAction("update_weather");
        getApplicationContext().sendBroadcast(updateWidgetIntent);
    }

    private void restartActivity() {
        // Reuses the launch intent, so a widget-started activity restarts with the same action and
        // woeid. The transition overrides and the no-animation flag hide the swap.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void initShareIntent() {
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Only the subject is fixed here. The text is set by fillShareIntent after each successful
        // load.
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_intent_subject));
    }

    private void showOKDialogWindow(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Showing a dialog on a finishing activity throws, and these dialogs can be requested from
        // task callbacks that arrive late.
        if (!this.isFinishing()) {
            alertDialog.create().show();
        }
    }

    public void getWeatherForDeviceLocation() {
        if (networkAvailable()) {
            GPSTracker gpsTracker = new GPSTracker(this);

            // Without the permission this only asks for it. The real load happens when
            // onRequestPermissionsResult calls this method again after a grant.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_FINE_LOCATION);
            } else {
                if (gpsTracker.canGetLocation()) {
                    LatLng coords = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    // Device position uses the dummy-location flag and no chooser, so a place name
                    // that matches several places resolves to the first one.
                    getWeatherForCoordinates(coords, true, false);
                } else {
                    gpsTracker.showSettingsAlert(this);
                    // The settings prompt and the fallback load run together, so the user still
                    // sees weather for the stored woeid.
                    getWeatherForLastLocation();
                }
            }
        } else {
            showToastMessage(getString(R.string.no_connection));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FINE_LOCATION: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getWeatherForDeviceLocation();
                } else {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("enable_location_weather", false);
                    editor.apply();
                    // Falls back to the stored woeid only if nothing is shown yet, so a denial
                    // does not replace weather that is already on screen.
                    if (!weatherCondition.isInitiated()) getWeatherForLastLocation();
                }
            }
        }
    }

    void getWeatherForCoordinates(LatLng coords, boolean useDummyLocation, boolean showSuggestions) {
        if (networkAvailable()) {
            // The flags are written before the lookup starts, because the tasks read them only
            // when their results come back on the main thread.
            this.useDummyLocation = useDummyLocation;
            this.showSuggestions = showSuggestions;
            getWeatherForCoordinates(coords);
        } else {
            showToastMessage(getString(R.string.no_connection));
        }
    }

    public void getWeatherForClickedCoordinates(LatLng coords) {
        if (networkAvailable()) {
            // A tapped point behaves like a refresh: the first match is taken with no chooser.
            useDummyLocation = true;
            showSuggestions = false;
            getWeatherForCoordinates(coords);
        } else {
            showToastMessage(getString(R.string.no_connection));
        }
    }

    public void getWeatherForLastLocation() {
        if (networkAvailable()) {
            useDummyLocation = true;
            showSuggestions = false;
            // Falls back to WeatherCondition.DEFAULT_WOEID until a load has succeeded and
            // setLastUsedWoeid has stored a value.
            int lastWoeid = sharedPrefs.getInt("last_used_woeid", WeatherCondition.DEFAULT_WOEID);
            new GetWeatherLocationForWoeidTask().execute(lastWoeid);
        } else {
            showToastMessage(getString(R.string.no_connection));
        }
    }

    private void getWeatherForQuery(String query) {
        if (networkAvailable()) {
            if (query != null) {
                new GetWoeidForQueryTask().execute(query);
                // Setting the flags right after execute is still in time, because onPostExecute
                // cannot run before this main-thread call returns. Typed searches are the only
                // path that offers a chooser.
                useDummyLocation = true;
                showSuggestions = true;
            }
        } else {
            showToastMessage(getString(R.string.no_connection));
        }
    }

    void showToastMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public boolean networkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all. A network that exists but is not
        // connected also counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void chooseLocationForResults(JSONObject obj) {
        // Reads query.count and query.results. A count of 1 carries "place" as a single object,
        // and a larger count carries it as an array.
        JSONObject queryObj = JSONParser.getJSONObject("query", obj);
        int count = JSONParser.getInt("count", queryObj);
        JSONObject resultsObj = JSONParser.getJSONObject("results", queryObj);
        if (count == 0) {
            showUnavailableLocationDialog();
        } else if (count == 1) {
            JSONObject placeObj = JSONParser.getJSONObject("place", resultsObj);
            WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
            new GetWeatherForWeatherLocationTask().execute(weatherLocation);
        } else {
            JSONArray locations = JSONParser.getJSONArray("place", resultsObj);
            // With suggestions off, several matches resolve to index 0 without asking. With
            // suggestions on, the list goes to a chooser dialog.
            if (count > 1 && !showSuggestions) {
                JSONObject placeObj = JSONParser.getJSONObjectFromArray(0, locations);
                WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
                new GetWeatherForWeatherLocationTask().execute(weatherLocation);
            }
            if (count > 1 && showSuggestions) {
                chooseForMultipleLocations(locations);
            }
        }
    }

    private void showUnavailableLocationDialog() {
        showOKDialogWindow(getString(R.string.dialog_weather_unavailable_title), getString(R.string.dialog_weather_unavailable_message));
        // Redraws from the condition still held, so the screen keeps showing the last valid
        // weather.
        updateFragments();
    }

    private void chooseForMultipleLocations(JSONArray places) {
        final String[] elements = new String[places.length()];
        // Kept in the same order as the labels, so the dialog's "which" index picks the matching
        // location.
        final WeatherLocation[] weatherLocations = new WeatherLocation[places.length()];

        for (int i = 0; i < places.length(); i++) {
            JSONObject placeObj = JSONParser.getJSONObjectFromArray(i, places);
            final WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
            weatherLocations[i] = weatherLocation;
            elements[i] = getChooserString(weatherLocation);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.location_chooser_title));
        builder.setItems(elements, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chooser only starts the weather fetch. Dismissing the dialog loads nothing.
                new GetWeatherForWeatherLocationTask().execute(weatherLocations[which]);
            }
        });
        builder.create().show();
    }

    /**
     * Builds "name, region, country" and skips a part that is null, empty or the literal text
     * "null". For example "Utrecht", region "null" and "Netherlands" give "Utrecht, Netherlands".
     * Labels in the chooser and the suggestion list come from this method.
     */
    protected String getChooserString(WeatherLocation weatherLocation) {
        System.out.print(weatherLocation.toString());
        String chooserString = "";
        chooserString += weatherLocation.getName();
        if (weatherLocation.getRegionName() != null &&
                !weatherLocation.getRegionName().isEmpty() &&
                !weatherLocation.getRegionName().equals("null"))
            chooserString += ", " + weatherLocation.getRegionName();
        if (weatherLocation.getCountryName() != null &&
                !weatherLocation.getCountryName().isEmpty() &&
                !weatherLocation.getCountryName().equals("null"))
            chooserString += ", " + weatherLocation.getCountryName();
        return chooserString;
    }

    private void updateWeatherCondition(WeatherCondition newWeatherCondition) {
        // The current condition is moved to previousWeatherCondition before the check. On a failed
        // result both fields end up pointing at that same condition.
        previousWeatherCondition = weatherCondition;
        if (!newWeatherCondition.isInitiated()) {
            showUnavailableLocationDialog();
            weatherCondition = previousWeatherCondition;
        } else {
            weatherCondition = newWeatherCondition;
            // Only a result with an initiated condition is stored and shared, so a failed lookup
            // never changes the saved woeid.
            setLastUsedWoeid();
            fillShareIntent();
        }
        updateFragments();
    }

    private void setLastUsedWoeid() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // This is the woeid that refresh, the settings return and the permission fallback reload
        // later.
        editor.putInt("last_used_woeid", weatherCondition.getWeatherLocation().getWoeid());
        editor.apply();
    }

    private void updateFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Either fragment may be missing from the current layout, so each is drawn only when found
        // and only once the condition is initiated.
        WeatherInfoFragment weatherInfoFragment = (WeatherInfoFragment) fragmentManager.findFragmentById(R.id.weatherInfoFragmentView);
        WeatherMapFragment weatherMapFragment = (WeatherMapFragment) fragmentManager.findFragmentById(R.id.weatherMapFragmentView);

        if (weatherInfoFragment != null && weatherCondition.isInitiated())
            weatherInfoFragment.renderWeatherCondition(weatherCondition);

        if (weatherMapFragment != null && weatherCondition.isInitiated())
            weatherMapFragment.renderWeatherCondition(weatherCondition);
    }

    private void fillShareIntent() {
        String temperatureString = "";
        // Any stored unit other than "c" gets the fahrenheit label.
        String unit = sharedPrefs.getString("temperature_unit", "c");
        if (unit.equals("c")) temperatureString = getString(R.string.celsius);
        else temperatureString = getString(R.string.fahrenheit);

        // With 12 in Delft, Netherlands, the text becomes the "currently" string, then "12", the
        // unit label, "in Delft, Netherlands.".
        String shareContent = getString(R.string.currently) + " " +
                weatherCondition.getTemperature() + " " +
                temperatureString + " " +
                "in " +
                weatherCondition.getWeatherLocation().getName() + ", " +
                weatherCondition.getWeatherLocation().getCountryName() + ".";
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
    }

    public WeatherCondition getWeatherCondition() {
        return weatherCondition;
    }

    @Override
    public void onRefresh() {
        getWeatherForLastLocation();
    }

    protected void getWeatherForCoordinates(LatLng coordinates) {
        // The geocoder call runs on the calling thread, and only the first of at most one address
        // is used.
        Geocoder geocoder = new Geocoder(getApplicationContext());
        try {
            List<Address> addresses = geocoder.getFromLocation(coordinates.latitude, coordinates.longitude, 1);
            if (addresses.size() == 0) {
                showOKDialogWindow(getString(R.string.dialog_weather_unavailable_title), getString(R.string.dialog_weather_unavailable_message));
            } else {
                Address address = addresses.get(0);
                // Builds a place query from locality and country, so "Delft" and "Netherlands"
                // give "Delft Netherlands". With no locality only "Netherlands" is sent.
                String locality = address.getLocality() != null ? address.getLocality() + ' ' : "";
                new GetWoeidForQueryTask().execute(locality + address.getCountryName());
            }
        } catch (IOException e) {
            // A geocoder I/O failure is shown with the same "weather unavailable" dialog as an
            // empty address list.
            showOKDialogWindow(getString(R.string.dialog_weather_unavailable_title), getString(R.string.dialog_weather_unavailable_message));
        }
    }

    private void initMatrixAdapter() {
        String[] from = {"suggestion", "woeid"};
        // Only the first "from" column, "suggestion", is bound to text1. The "woeid" column stays
        // hidden and is read directly by the suggestion listeners.
        int[] to = {android.R.id.text1};
        searchViewAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null,
                from,
                to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    private void populateSearchViewAdapter(HashMap<String, String> hashMap) {
        // Cursor adapters need an "_id" column, so rows are numbered 0, 1, 2 in the order the map
        // returns them.
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "suggestion", "woeid"});
        int id = 0;

        // The map is keyed by label, so two places with the same name, region and country collapse
        // into one row with the last woeid put. HashMap iteration order is unspecified, so row
        // order is too.
        for (String name : hashMap.keySet()) {
            String woeid = hashMap.get(name);
            c.addRow(new Object[]{id++, name, woeid});
        }

        // changeCursor closes the cursor it replaces.
        searchViewAdapter.changeCursor(c);
        searchViewAdapter.notifyDataSetChanged();
    }

    private class GetLocationNamesForQueryTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            if (!isCancelled())
                super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            // A task cancelled by a newer keystroke skips the request. Cancelled tasks get
            // onCancelled instead of onPostExecute, so a stale list is not shown.
            if (!isCancelled()) {
                String query = params[0];
                String url = JSONParser.getLocationNamesForQueryUrl(query);
                jsonObject = JSONParser.getJSONForUrl(url);
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                JSONObject queryObj = JSONParser.getJSONObject("query", jsonObject);
                int resultCount = JSONParser.getInt("count", queryObj);
                JSONObject resultsObj = JSONParser.getJSONObject("results", queryObj);

                // A single match arrives as an object and several as an array. Zero results or a
                // failed request leave the previous suggestions in place.
                if (resultCount == 1) {
                    JSONObject placeObj = JSONParser.getJSONObject("place", resultsObj);
                    WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
                    HashMap<String, String> hashMap = new HashMap<>();
                    String name = getChooserString(weatherLocation);
                    String woeid = JSONParser.getString("woeid", placeObj);
                    hashMap.put(name, woeid);
                    populateSearchViewAdapter(hashMap);
                } else if (resultCount > 1) {
                    JSONArray placesArray = JSONParser.getJSONArray("place", resultsObj);
                    HashMap<String, String> hashMap = new HashMap<>();
                    for (int i = 0; i < placesArray.length(); i++) {
                        JSONObject placeObj = JSONParser.getJSONObjectFromArray(i, placesArray);
                        WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
                        String name = getChooserString(weatherLocation);
                        String woeid = JSONParser.getString("woeid", placeObj);
                        hashMap.put(name, woeid);
                    }
                    populateSearchViewAdapter(hashMap);
                }
            }
        }
    }

    private class GetWeatherLocationForWoeidTask extends AsyncTask<Integer, Void, JSONObject> {
        /**
         * Looked up when the task is created on the main thread, so the refresh spinner can be
         * turned on before the request and off after it.
         */
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            int woeid = params[0];
            String weatherLocationUrl = JSONParser.getWeatherLocationForWoeidUrl(woeid);
            return JSONParser.getJSONForUrl(weatherLocationUrl);
        }

        @Override
        protected void onPostExecute(JSONObject resultObj) {
            if (resultObj != null) {
                JSONObject queryObj = JSONParser.getJSONObject("query", resultObj);
                JSONObject resultsObj = JSONParser.getJSONObject("results", queryObj);
                // Resolves the woeid to a full location and then starts the weather fetch for it.
                // The spinner is turned off here, before that second task turns it back on in its
                // onPreExecute.
                JSONObject placeObj = JSONParser.getJSONObject("place", resultsObj);
                WeatherLocation weatherLocation = JSONParser.parseWeatherLocationDoc(placeObj);
                new GetWeatherForWeatherLocationTask().execute(weatherLocation);
            } else {
                showOKDialogWindow(getString(R.string.dialog_no_connection_title), getString(R.string.dialog_no_connection_message));
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private class GetWeatherForWeatherLocationTask extends AsyncTask<WeatherLocation, Void, JSONObject> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes that background write
         * visible on the main thread.
         */
        WeatherLocation weatherLocation;
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected JSONObject doInBackground(WeatherLocation... params) {
            // The unit is read at fetch time, so a unit change affects only requests started after
            // it.
            String unit = sharedPrefs.getString("temperature_unit", "c");
            weatherLocation = params[0];
            String weatherUrl = JSONParser.getWeatherUrl(weatherLocation.getWoeid(), unit);
            return JSONParser.getJSONForUrl(weatherUrl);
        }

        @Override
        protected void onPostExecute(JSONObject forecastJsonObject) {
            if (forecastJsonObject != null) {
                JSONObject queryObject = JSONParser.getJSONObject("query", forecastJsonObject);
                JSONObject resultsObject = JSONParser.getJSONObject("results", queryObject);
                JSONObject channelObject = JSONParser.getJSONObject("channel", resultsObject);
                // useDummyLocation is read when the result arrives, so it reflects the entry point
                // that set it most recently.
                WeatherCondition weatherCondition = JSONParser.parseWeatherDoc(channelObject, weatherLocation, getApplicationContext(), useDummyLocation);
                updateWeatherCondition(weatherCondition);
            } else {
                showOKDialogWindow(getString(R.string.dialog_no_connection_title), getString(R.string.dialog_no_connection_message));
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private class GetWoeidForQueryTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            String query = params[0];
            String url = JSONParser.getWoeidUrl(query);
            return JSONParser.getJSONForUrl(url);
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            if (obj != null) {
                chooseLocationForResults(obj);
            } else {
                // A null result is shown as a connection problem. A valid result with zero matches
                // gets the "weather unavailable" dialog instead.
                showOKDialogWindow(getString(R.string.dialog_no_connection_title), getString(R.string.dialog_no_connection_message));
            }
        }
    }
}
