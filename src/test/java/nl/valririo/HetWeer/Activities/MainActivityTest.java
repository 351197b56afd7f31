/*
 * Drives MainActivity under Robolectric the way a user would, through the options menu, the search
 * view, the map, the permission answer and the pull to refresh. Weather arrives from background
 * work, so each test waits on screen text with await or awaitCity before it asserts. Most tests
 * begin with startWithLastPlace, which leaves Utrecht on screen, so a later awaitCity for another
 * city only passes once the screen has actually changed. Every expected text is a fixed value that
 * the test fixtures must produce.
 */
package nl.valririo.HetWeer.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.valririo.HetWeer.AppTest;
import nl.valririo.HetWeer.R;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void launcherStartShowsBothPanelsAndTheMenu() {
        // No device position and no permission answer here: the test only needs the layout to
        // inflate both panel containers and the menu to hold its four items.
        MainActivity activity = startMain(Intent.ACTION_MAIN);
        assertNotNull(activity.findViewById(R.id.weatherInfoFragmentView));
        assertNotNull(activity.findViewById(R.id.weatherMapFragmentView));
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.menu_location_search_view, R.id.menu_refresh, R.id.menu_location, R.id.menu_settings})
            assertNotNull(menu.findItem(id));
    }

    @Test
    public void startAsksForTheLocationAndShowsTheWeatherWhereTheDeviceIs() {
        // The device is placed before the start so that the location lookup after the grant finds
        // this position.
        placeDevice(52.36, 4.90);
        MainActivity activity = startMain(Intent.ACTION_MAIN);
        // The start itself must ask for fine location, which is the first entry of the last
        // permission request the activity made.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant comes before the answer, so any permission check the activity makes while it
        // handles the answer already passes.
        grantLocation();
        answerPermission(activity, PERMISSION_GRANTED);
        awaitCity(activity, "Amsterdam");
        // Screen formats the test expects: degrees with °, wind as km/h plus an abbreviated
        // direction, and sunrise and sunset on a 24-hour clock.
        assertEquals("12°", text(activity, R.id.temperature));
        assertEquals("Mostly cloudy", text(activity, R.id.weathercondition));
        assertEquals("North Holland, Netherlands", text(activity, R.id.province_country));
        assertEquals("Feels like 10°", text(activity, R.id.chill));
        assertEquals("Wind 20 km/h SW", text(activity, R.id.wind));
        assertEquals("Humidity 82%", text(activity, R.id.humidity));
        assertEquals("Sunrise 08:29", text(activity, R.id.sunrise));
        assertEquals("Sunset 16:29", text(activity, R.id.sunset));
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.forecasts)).getChildCount());
        // Texts are looked up inside the map panel only, so an id such as title can't match a view
        // elsewhere in the window.
        View map = activity.findViewById(R.id.weatherMapFragmentView);
        assertEquals("Amsterdam", text(map, R.id.title));
        assertEquals("12°, Mostly cloudy", text(map, R.id.snippet));
        assertEquals("20 km/h", text(map, R.id.windspeed));
    }

    @Test
    public void startWithLocationWeatherOffShowsTheLastUsedPlace() {
        // startWithLastPlace has already waited for Utrecht; the region line shows the province
        // and country, here "Utrecht, Netherlands".
        assertEquals("Utrecht, Netherlands", text(startWithLastPlace(), R.id.province_country));
    }

    @Test
    public void rotationShowsTheSameWeatherAndItsUpdateTime() {
        MainActivity activity = startWithLastPlace();
        // The saved Bundle is written to a Parcel and read back, so the restored state goes
        // through the same marshalling a real recreation does, and any Parcelable that does not
        // round-trip fails here.
        Bundle saved = new Bundle();
        mainController.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The activity's class loader is passed so the app's own Parcelables in the bundle can be
        // recreated.
        Bundle restored = parcel.readBundle(MainActivity.class.getClassLoader());
        // A new activity with the same intent receives the restored bundle through setup, as after
        // a rotation.
        MainActivity rotated = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(restored).get();
        assertEquals("Utrecht", text(rotated, R.id.cityoutput));
        // The update time must carry over along with the weather itself.
        assertEquals(text(activity, R.id.lastUpdate), text(rotated, R.id.lastUpdate));
    }

    @Test
    public void refusedPermissionTurnsLocationWeatherOffAndShowsTheLastUsedPlace() {
        // No grant is made here, so the only answer the activity sees is the denial.
        MainActivity activity = startMain(Intent.ACTION_MAIN);
        answerPermission(activity, PERMISSION_DENIED);
        // The read defaults to true, so the assertion only passes if the activity stored false
        // explicitly.
        assertFalse(prefs.getBoolean("enable_location_weather", true));
        awaitCity(activity, "Utrecht");
    }

    @Test
    public void searchShowsTheOnlyMatchOrTheOneChosenFromSeveral() {
        MainActivity activity = startWithLastPlace();
        // Submitting with a single match shows that place straight away, with no chooser.
        searchView(activity).setQuery("London", true);
        awaitCity(activity, "London");
        searchView(activity).setQuery("Amsterdam", true);
        // The search runs in the background, so the chooser dialog has to be waited for.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Each row reads "name, region, country"; clicking index 1 picks the New York one, and the
        // region line then tells the two Amsterdams apart.
        assertArrayEquals(new CharSequence[]{"Amsterdam, North Holland, Netherlands", "Amsterdam, New York, United States"},
                shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(1);
        awaitCity(activity, "Amsterdam");
        assertEquals("New York, United States", text(activity, R.id.province_country));
    }

    @Test
    public void searchWithNoMatchSaysTheWeatherIsUnavailable() {
        MainActivity activity = startWithLastPlace();
        // With no match, a dialog appears and the screen keeps the place it already showed.
        searchView(activity).setQuery("Atlantis", true);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Weather unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Utrecht", text(activity, R.id.cityoutput));
    }

    @Test
    public void suggestionsWhileTypingAndThePickedOnesWeather() {
        MainActivity activity = startWithLastPlace();
        SearchView searchView = searchView(activity);
        // Passing false only changes the text and does not submit it; the suggestions come from
        // that text change.
        searchView.setQuery("Amst", false);
        CursorAdapter suggestions = searchView.getSuggestionsAdapter();
        await(() -> suggestions.getCount() == 2);
        // The order of the two rows isn't assumed: column 1 of the suggestion cursor ends in the
        // country, and the test picks the row ending in United States.
        int pick = ((Cursor) suggestions.getItem(0)).getString(1).endsWith("United States") ? 0 : 1;
        AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // There is no touch on the dropdown; the text field's item click listener is called
        // directly, with the same value as position and id and no parent or view.
        searchText.getOnItemClickListener().onItemClick(null, null, pick, pick);
        await(() -> "New York, United States".equals(text(activity, R.id.province_country)));
    }

    @Test
    public void refreshFromTheMenuAndByPullingShowsTheLastPlaceAgain() throws Exception {
        MainActivity activity = startWithLastPlace();
        // The stored last-used id is changed after the start, so the refresh only shows London if
        // it reads the preference again instead of reusing the place on screen.
        prefs.edit().putInt("last_used_woeid", 44418).apply();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        awaitCity(activity, "London");
        prefs.edit().putInt("last_used_woeid", 2347591).apply();
        // Pulling goes through the same layout listener that a swipe would reach.
        pull(activity.findViewById(R.id.swipeRefreshLayout));
        awaitCity(activity, "Utrecht");
    }

    @Test
    public void myLocationShowsTheWeatherWhereTheDeviceIs() {
        MainActivity activity = startWithLastPlace();
        // The device is moved to London and the permission granted before the menu action, which
        // then fetches for that position.
        placeDevice(51.50, -0.12);
        grantLocation();
        shadowOf(activity).clickMenuItem(R.id.menu_location);
        awaitCity(activity, "London");
    }

    @Test
    public void tapOnTheMapShowsTheWeatherThere() {
        MainActivity activity = startWithLastPlace();
        // The map is nested: the panel fragment's child fragment manager holds the
        // SupportMapFragment with id map.
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.weatherMapFragmentView).getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The tap happens only once the map is ready; it must end with London in both the
                // info panel and the map panel's title.
                googleMap.tap(new LatLng(51.48, -0.10));
            }
        });
        awaitCity(activity, "London");
        assertEquals("London", text(activity.findViewById(R.id.weatherMapFragmentView), R.id.title));
    }

    @Test
    public void withoutNetworkTheStartShowsADialogAndAnActionAToast() {
        // No active network means the connectivity manager reports no connection, and it is set
        // before the start so the start already sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = startMain(Intent.ACTION_MAIN);
        // The dialog is shown during the start itself, so no wait is needed.
        assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Toasts are counted first, so the refresh must add exactly one.
        int toasts = shadowOf(app).getShownToasts().size();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(toasts + 1, shadowOf(app).getShownToasts().size());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    private static SearchView searchView(MainActivity activity) {
        // The support SearchView is the action view of the search menu item, reached through
        // MenuItemCompat.
        return (SearchView) MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_location_search_view));
    }
}
