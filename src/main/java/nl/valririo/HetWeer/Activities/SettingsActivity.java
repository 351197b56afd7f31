/*
 * Shows the app's preference screen, and its result code tells the caller whether the
 * wind/temperature units or the theme changed. onCreate must apply the stored theme before
 * inflating preferences. Each preference change refreshes the list summaries and sets a result
 * code. A theme change restarts the screen for a result, and onActivityResult passes the child's
 * result code on as this activity's own.
 */
package nl.valririo.HetWeer.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import nl.valririo.HetWeer.R;

/**
 * Every preference change arrives in onSharedPreferenceChanged, so the screen reacts to edits
 * without per-preference listeners.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These keys must match the preference keys in R.xml.preferences, or findPreference returns
     * null and the casts fail. Other classes read TEMP_KEY, WIND_KEY and THEME_KEY to get the same
     * values.
     */
    public static final String TEMP_KEY="temperature_unit";
    public static final String WIND_KEY="wind_speed_unit";
    private static final String WIDGET_UPDATE_INTERVAL_KEY="widget_update_interval";
    public static final String THEME_KEY = "night_theme";
    private ListPreference temperaturePreference;
    private ListPreference windPreference;
    private ListPreference widgetUpdateIntervalPreference;

    /**
     * Set once a restarted child reports a theme change, so later edits here still return
     * RESULT_THEME_CHANGED.
     */
    private boolean themeChanged;

    /**
     * Custom result codes, distinct from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_WIND_TEMP_CHANGED=10;
    public static final int RESULT_THEME_CHANGED=11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set theme
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme defaults to true (black) when the key is unset, and it has to be set before
        // super.onCreate builds any views.
        if (sharedPrefs.getBoolean(THEME_KEY, true))
            this.setTheme(R.style.BlackStyle);
        else
            this.setTheme(R.style.WhiteStyle);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        temperaturePreference =
                (ListPreference) getPreferenceScreen().findPreference(TEMP_KEY);
        windPreference =
                (ListPreference) getPreferenceScreen().findPreference(WIND_KEY);
        widgetUpdateIntervalPreference = (ListPreference) getPreferenceScreen()
                .findPreference(WIDGET_UPDATE_INTERVAL_KEY);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The theme check runs second, so RESULT_THEME_CHANGED overrides the wind/temperature code
        // when both apply.
        if(key.equals(WIND_KEY) || key.equals(TEMP_KEY))
            setResult(RESULT_WIND_TEMP_CHANGED);
        if(key.equals(THEME_KEY) || themeChanged){
            setResult(RESULT_THEME_CHANGED);
        }

        // getEntry gives the label of the selected value, so each summary shows the current
        // choice.
        temperaturePreference.setSummary(temperaturePreference.getEntry());
        windPreference.setSummary(windPreference.getEntry());
        widgetUpdateIntervalPreference.setSummary(widgetUpdateIntervalPreference.getEntry());

        // The isFinishing guard keeps a finishing instance from starting yet another copy of
        // itself.
        if(key.equals(THEME_KEY) && !isFinishing()){
            startActivityForResult(getIntent(), 0);
            finishSettingsActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        temperaturePreference.setSummary(temperaturePreference.getEntry());
        windPreference.setSummary(windPreference.getEntry());
        widgetUpdateIntervalPreference.setSummary(widgetUpdateIntervalPreference.getEntry());

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    private void finishSettingsActivity(){
        // The transition override must follow finish() directly for the fade animations to apply.
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode);

        if(resultCode == RESULT_THEME_CHANGED){
            themeChanged = true;
        }
    }
}
