/*
 * Tests the round trip to SettingsActivity and back, sharing, and the tablet layout. openSettings
 * clicks the settings item, takes the intent MainActivity started for a result and builds
 * SettingsActivity from it. After a preference changes, returnToMain hands the settings screen's
 * result code back to MainActivity, which is how MainActivity reacts. The order matters: change
 * the preference, let settings finish, then return the result.
 */
package nl.valririo.HetWeer.Activities;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import nl.valririo.HetWeer.AppTest;
import nl.valririo.HetWeer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsAndShareTest extends AppTest {
    // The user opens the settings from the main screen
    private SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Reading the intent through the for-result list also confirms that settings were started
        // for a result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void returnToMain(MainActivity main, SettingsActivity settings) {
        // The settings' own intent is passed as the request intent so the shadow can match it to
        // the pending request; no result data is sent.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
    }

    @Test
    public void unitChangeFetchesTheWeatherAgainInTheNewUnitAndTellsTheWidget() {
        MainActivity main = startWithLastPlace();
        // 11° in Celsius must become 52° once the weather is fetched in Fahrenheit, since 11 °C ≈
        // 51.8 °F.
        assertEquals("11°", text(main, R.id.temperature));
        SettingsActivity settings = openSettings(main);
        ListPreference temperature = (ListPreference) settings.findPreference("temperature_unit");
        assertEquals("Celsius", temperature.getSummary());
        // Setting the value stores it and updates the summary to the chosen entry.
        temperature.setValue("f");
        assertEquals("Fahrenheit", temperature.getSummary());
        settings.finish();
        returnToMain(main, settings);
        await(() -> "52°".equals(text(main, R.id.temperature)));
        // The first broadcast the app sent must be update_weather, so the widget hears about the
        // unit change.
        assertEquals("update_weather", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void themeChangeRestartsTheMainScreenInTheOtherTheme() {
        MainActivity main = startWithLastPlace();
        // lightTheme gives 0 for a dark theme and nonzero for a light one, so the start is in the
        // night theme.
        assertEquals(0, lightTheme(main));
        SettingsActivity settings = openSettings(main);
        ((CheckBoxPreference) settings.findPreference("night_theme")).setChecked(false);
        // Unchecking night_theme alone makes the settings screen finish at once.
        assertTrue(settings.isFinishing());
        returnToMain(main, settings);
        assertTrue(main.isFinishing());
        // MainActivity finishes and starts a fresh copy of itself, which must then resolve a light
        // theme.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNotEquals(0, lightTheme(Robolectric.buildActivity(MainActivity.class, restart).setup().get()));
    }

    private static int lightTheme(MainActivity activity) {
        TypedValue value = new TypedValue();
        // Resolving with references followed leaves the boolean attribute's value in data.
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true);
        return value.data;
    }

    @Test
    public void shareSendsTheCurrentWeather() {
        MainActivity main = startWithLastPlace();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share opens a chooser that wraps an ACTION_SEND intent carrying the current weather as
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Currently 11 °C in Utrecht, Netherlands.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsBothPanelsSideBySideAndThePanelRefreshes() throws Exception {
        MainActivity main = startWithLastPlace();
        LinearLayout panels = (LinearLayout) main.findViewById(R.id.weatherInfoFragmentView).getParent();
        assertEquals(LinearLayout.HORIZONTAL, panels.getOrientation());
        assertEquals(panels, main.findViewById(R.id.weatherMapFragmentView).getParent());
        assertNotNull(main.findViewById(R.id.weatherInfoFragmentView).findViewById(R.id.swipeRefreshLayout));
        assertNotNull(main.findViewById(R.id.adView));
        // Changing the stored id and then pulling must refetch for London inside the tablet panel.
        prefs.edit().putInt("last_used_woeid", 44418).apply();
        pull(main.findViewById(R.id.swipeRefreshLayout));
        awaitCity(main, "London");
    }
}
