/*
 * Exercises the home-screen widget. Adding a widget through the shadow AppWidgetManager schedules
 * a repeating alarm, and runAlarm fires it and runs WeatherWidgetService by hand. The result is
 * then read back from the widget's current view. Each widget's state lives in prefs under
 * widget_<id>_woeid and widget_<id>_initiated. The chooser activity writes the place the user
 * picks, and deleting widgets removes those keys and, once the last one goes, the alarm.
 */
package nl.valririo.HetWeer.Widgets;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.valririo.HetWeer.Activities.MainActivity;
import nl.valririo.HetWeer.Activities.WidgetLocationChooserActivity;
import nl.valririo.HetWeer.AppTest;
import nl.valririo.HetWeer.R;
import nl.valririo.HetWeer.Services.WeatherWidgetService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherWidgetTest extends AppTest {
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    // The home screen adds a widget: the provider's onUpdate sets the alarm
    private int addWidget() {
        // Returns the new widget's id, which the prefs keys and view lookups below use.
        return shadowOf(widgets).createWidget(WeatherAppWidgetProvider.class, R.layout.widget_layout);
    }

    // The alarm goes off and starts the widget service
    private void runAlarm() throws Exception {
        // Sending the alarm's PendingIntent only records the service start, so the test checks the
        // started class and then creates the service and delivers one start command to it.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WeatherWidgetService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(WeatherWidgetService.class, service).create().startCommand(0, 1);
    }

    private View widget(int id) {
        // The view reflects the latest RemoteViews, so each call sees the newest update.
        return shadowOf(widgets).getViewFor(id);
    }

    private void tap(View view) {
        view.performClick();
        // Idling runs what the click posted before the test looks for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newWidgetAsksForAPlaceAndShowsTheChosenOnesWeather() throws Exception {
        int id = addWidget();
        runAlarm();
        // With no stored place, the service shows a prompt to choose one.
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_choose_location_textview).getVisibility());
        tap(widget(id));
        Intent choose = shadowOf(app).getNextStartedActivity();
        // The chooser is started with the widget's id; 0 is the default if the extra is missing.
        assertEquals(id, choose.getIntExtra("widget_id", 0));
        WidgetLocationChooserActivity chooser = Robolectric.buildActivity(WidgetLocationChooserActivity.class, choose).setup().get();
        EditText name = (EditText) chooser.findViewById(R.id.widget_location_edittext);
        ListView places = (ListView) chooser.findViewById(R.id.widget_location_listview);
        // A search with empty text starts nothing, so the list stays without an adapter.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(places.getAdapter());
        name.setText("Amsterdam");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> places.getAdapter() != null);
        assertEquals(2, places.getAdapter().getCount());
        // Picking row 0 stores that place's id under this widget's key and finishes the chooser.
        places.performItemClick(null, 0, 0);
        assertEquals(727232, prefs.getInt("widget_" + id + "_woeid", 0));
        assertTrue(chooser.isFinishing());

        // The second alarm now fetches for the stored place.
        runAlarm();
        await(() -> "Amsterdam".equals(text(widget(id), R.id.widget_placename)));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_weather).getVisibility());
        assertEquals("12°", text(widget(id), R.id.widget_temp));
        assertEquals("14°", text(widget(id), R.id.widget_max_temp));
        assertEquals("8°", text(widget(id), R.id.widget_min_temp));
        // The widget writes the full direction name, where the main screen uses the abbreviation.
        assertEquals("Wind 20 km/h Southwest", text(widget(id), R.id.widget_windspeed));
    }

    @Test
    public void chooserWithOneMatchStoresThatPlace() {
        int id = addWidget();
        Intent choose = new Intent(app, WidgetLocationChooserActivity.class).putExtra("widget_id", id);
        WidgetLocationChooserActivity chooser = Robolectric.buildActivity(WidgetLocationChooserActivity.class, choose).setup().get();
        EditText name = (EditText) chooser.findViewById(R.id.widget_location_edittext);
        ListView places = (ListView) chooser.findViewById(R.id.widget_location_listview);
        name.setText("London");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> places.getAdapter() != null);
        // The only row reads "name, region, country".
        assertEquals("London, England, United Kingdom", places.getAdapter().getItem(0));
        places.performItemClick(null, 0, 0);
        assertEquals(44418, prefs.getInt("widget_" + id + "_woeid", 0));
    }

    @Test
    public void alarmIntervalFollowsTheSettingWithTheDefaultForZero() {
        addWidget();
        // With no setting the interval is 3600000 ms, one hour. The setting is stored as a string,
        // and adding a second widget schedules again with the new value.
        assertEquals(3600000, shadowOf(alarms).getNextScheduledAlarm().interval);
        prefs.edit().putString("widget_update_interval", "1800000").apply();
        addWidget();
        assertEquals(1800000, shadowOf(alarms).getNextScheduledAlarm().interval);
    }

    @Test
    public void tapOnAFilledWidgetShowsItsPlaceInTheRunningMainScreen() throws Exception {
        MainActivity main = startWithLastPlace();
        int id = addWidget();
        // The place is stored before the alarm, so the service fetches London.
        prefs.edit().putInt("widget_" + id + "_woeid", 44418).apply();
        runAlarm();
        await(() -> "London".equals(text(widget(id), R.id.widget_placename)));
        tap(widget(id));
        Intent details = shadowOf(app).getNextStartedActivity();
        // Tapping a widget that has a place sends show_weather_details; delivering that intent to
        // the running MainActivity through its controller makes it switch to London.
        assertEquals("show_weather_details", details.getAction());
        mainController.newIntent(details);
        awaitCity(main, "London");
    }

    @Test
    public void failedFirstFetchShowsTheRetryView() throws Exception {
        int id = addWidget();
        // With place id 1 stored, the first fetch fails, as the retry view then shows.
        prefs.edit().putInt("widget_" + id + "_woeid", 1).apply();
        runAlarm();
        await(() -> widget(id).findViewById(R.id.widget_retry_textview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, widget(id).findViewById(R.id.widget_weather).getVisibility());
        // A failed first fetch leaves no initiated key behind.
        assertFalse(prefs.contains("widget_" + id + "_initiated"));
    }

    @Test
    public void deletedWidgetLosesItsSettingsAndTheLastOneStopsTheAlarm() {
        int id = addWidget();
        prefs.edit().putInt("widget_" + id + "_woeid", 44418).putBoolean("widget_" + id + "_initiated", true).apply();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The DELETED broadcast goes straight to a new provider instance, which must remove both
        // keys for that id; DISABLED, sent when the last widget is gone, must then cancel the
        // alarm.
        new WeatherAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(prefs.contains("widget_" + id + "_woeid"));
        assertFalse(prefs.contains("widget_" + id + "_initiated"));
        new WeatherAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
