/*
 * Base class for the app's tests, run under Robolectric. It gives each test the application and
 * its default SharedPreferences, the same file the app reads. Its helpers play the device and the
 * user. Tests start MainActivity through startMain, which keeps the controller for later lifecycle
 * calls, and then use await or awaitCity so that background fetches finish before the test reads
 * screen text with text.
 */
package nl.valririo.HetWeer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import nl.valririo.HetWeer.Activities.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the YQL replacement, the device's part, and waiting for the app's tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @BeforeClass
    public static void startYql() throws Exception {
        // @BeforeClass runs once for each concrete test class, before its first test.
        YqlServerProcess.start();
    }

    // The device stands at this position, with its location on
    protected void placeDevice(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both steps are needed: the GPS provider must be enabled and must report this last known
        // location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected void grantLocation() {
        // The grant is at application level, so a permission check made through any of the app's
        // contexts reports granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // The user's answer to the location permission request
    protected static void answerPermission(MainActivity activity, int result) {
        // The request code is the activity's own constant, so the answer reaches the same branch
        // as the request the activity made: one permission, one result.
        activity.onRequestPermissionsResult(activity.PERMISSIONS_REQUEST_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{result});
    }

    /**
     * Set by every startMain and replaced by the next call; null until then. Tests use it to save
     * state or to deliver a new intent.
     */
    protected ActivityController<MainActivity> mainController;

    protected MainActivity startMain(String action) {
        Intent intent = new Intent(app, MainActivity.class).setAction(action);
        // setup() takes the activity through create, start, resume and visible, so the menu and
        // views exist on return.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mainController.get();
    }

    // Location weather off: the start shows the last used place, Utrecht by default
    protected MainActivity startWithLastPlace() {
        // The flag is stored before the start, so the start already reads false.
        prefs.edit().putBoolean("enable_location_weather", false).apply();
        MainActivity activity = startMain(Intent.ACTION_MAIN);
        // Waiting here means every test that uses this helper begins with Utrecht's fetch done.
        awaitCity(activity, "Utrecht");
        return activity;
    }

    protected static void awaitCity(Activity activity, String city) {
        // A missing view gives null, which never equals the city, so the wait just goes on.
        await(() -> city.equals(text(activity, R.id.cityoutput)));
    }

    // The user's pull on a SwipeRefreshLayout reaches its listener
    protected static void pull(View swipeRefreshLayout) throws Exception {
        // Reads the private mListener field and calls onRefresh directly, without a touch gesture.
        // The view must be a SwipeRefreshLayout whose listener is set, and the field name must
        // match the support library's internal field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
    }

    // Runs the main looper until the app's background tasks have brought the condition about
    public static void await(BooleanSupplier condition) {
        // At most 1000 rounds of idle plus a 20 ms sleep, about 20 seconds. The condition is
        // checked before each round, so a condition that is already true returns without running
        // the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Idling runs what has been posted to the main thread, such as the results that
            // background work hands back.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads time to finish before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Returns null when the id isn't under parent; a view that isn't a TextView throws
        // ClassCastException.
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
