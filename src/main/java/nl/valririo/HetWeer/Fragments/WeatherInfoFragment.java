/*
 * Shows the current weather, its forecasts and the wind on a fragment layout. onCreateView
 * inflates the layout and keeps its root in the view field. renderWeatherCondition reads that
 * field, so it must run after onCreateView. A swipe-to-refresh gesture calls back into the hosting
 * MainActivity, which must be the fragment's activity.
 */
package nl.valririo.HetWeer.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.valririo.HetWeer.Activities.MainActivity;
import nl.valririo.HetWeer.Activities.SettingsActivity;
import nl.valririo.HetWeer.Models.WeatherCondition;
import nl.valririo.HetWeer.Models.WeatherForecast;
import nl.valririo.HetWeer.R;
import nl.valririo.HetWeer.Utilities.WeatherUtilities;

/*
Fragment that displays weather information to the user.
 */
public class WeatherInfoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    // Necessary for cached lookups
    private View view;

    // Is called to create the view
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        // Check if we have a cached lookup
        if(view != null)
        {
            // A cached root still attached to an earlier container is detached first, and then a
            // new root replaces it in the field.
            ViewGroup parent = (ViewGroup) view.getParent();

            if (parent != null)
                parent.removeView(view);
        }

        // Create the view
        view = inflater.inflate(R.layout.infofragment, container, false);

        // Find the swipe refresh layout, and set it up
        SwipeRefreshLayout mSwipeRefreshLayout =(SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);

        // The refresh callback is wired only when the inflated layout contains the swipe layout.
        if(mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    public void renderWeatherCondition(WeatherCondition weatherCondition)
    {
        // Get all views
        ImageView weatherIcon = (ImageView)view.findViewById(R.id.weathericon);
        // Only the wind image and wind text are null-checked later, so those two may be missing
        // from a layout variant, while every other view here must exist.
        ImageView windImageView = (ImageView)view.findViewById(R.id.windicon);
        TextView chillTextView = (TextView)view.findViewById(R.id.chill);
        TextView windTextView = (TextView)view.findViewById(R.id.wind);
        TextView cityNameTextView = (TextView)view.findViewById(R.id.cityoutput);
        TextView temperatureTextView = (TextView)view.findViewById(R.id.temperature);
        TextView weatherConditionTextView = (TextView)view.findViewById(R.id.weathercondition);
        TextView countryRegionTextView = (TextView)view.findViewById(R.id.province_country);
        TextView sunriseTextView = (TextView)view.findViewById(R.id.sunrise);
        TextView sunsetTextView = (TextView)view.findViewById(R.id.sunset);
        TextView humidityTextView = (TextView)view.findViewById(R.id.humidity);

        // The label text comes from WeatherUtilities, built from this condition and the activity
        // context.
        TextView lastUpdateTextView = (TextView)view.findViewById(R.id.lastUpdate);
        // Show the "last updated at time" string, if necessary
        lastUpdateTextView.setText(WeatherUtilities.getLastUpdateString(weatherCondition, getActivity()));

        // Render the components using the weather condition fetched
        if(windImageView != null)
            windImageView.setImageResource(WeatherUtilities.
                    getWindDirectionImageResource(weatherCondition.getWindDegrees()));

        weatherIcon.setImageResource(WeatherUtilities.getWeatherIcon(weatherCondition.getWeatherCode()));
        chillTextView.setText(getString(R.string.feelslike) + " " + weatherCondition.getChill() + "\u00B0");
        cityNameTextView.setText(weatherCondition.getWeatherLocation().getName());
        temperatureTextView.setText(weatherCondition.getTemperature() + "\u00B0");
        weatherConditionTextView.setText(weatherCondition.getWeatherDescription());
        // Show region name if available, or only the country name
        if(weatherCondition.getWeatherLocation().getRegionName() != null
                && !weatherCondition.getWeatherLocation().getRegionName().isEmpty()
                && !weatherCondition.getWeatherLocation().getRegionName().equals("null"))
            countryRegionTextView.setText(weatherCondition.getWeatherLocation().getRegionName() + ", " +
                    weatherCondition.getWeatherLocation().getCountryName());
        else
            countryRegionTextView.setText(weatherCondition.getWeatherLocation().getCountryName());
        // Sunrise and sunset values are shown as they are stored in the condition, after their
        // labels.
        sunriseTextView.setText(this.getString(R.string.sunrise) + " " + weatherCondition.getSunrise());
        sunsetTextView.setText(this.getString(R.string.sunset) + " " + weatherCondition.getSunset());
        // Humidity is shown as a percentage, e.g. 80 becomes the label followed by "80%".
        humidityTextView.setText(this.getString(R.string.humidity) + " " + weatherCondition.getHumidity() + "%");

        // Get all the forecasts available for this weather condition
        LinearLayout forecastsView = (LinearLayout)view.findViewById(R.id.forecasts);
        // Divide the view into 5 forecasts - one for each forecast returned
        forecastsView.setWeightSum(100F);
        // Each forecast gets weight 20 out of a weight sum of 100, so every item takes one fifth
        // of the row. Five forecasts fill it, and three leave 40% empty.
        LayoutInflater inflater = (LayoutInflater)(getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 20;

        // Make sure no forecasts are left from before
        forecastsView.removeAllViews();

        // Loop over all forecasts
        for(int i=0; i<weatherCondition.getWeatherForecastsSize(); i++)
        {
            // The forecasts are read by index up to getWeatherForecastsSize, and each one is
            // inflated into its own child view that shares the same layout params.
            WeatherForecast weatherForecast = weatherCondition.getWeatherForecast(i);
            View forecastView = inflater.inflate(R.layout.forecast,forecastsView,false);
            forecastView.setLayoutParams(layoutParams);

            // Render the forecast
            ImageView forecastWeatherIcon = (ImageView)forecastView.findViewById(R.id.forecast_icon);
            TextView forecastMinTempTextView = (TextView)forecastView.findViewById(R.id.forecast_mintemp);
            TextView forecastMaxTempTextView = (TextView)forecastView.findViewById(R.id.forecast_maxtemp);
            TextView forecastDayTextView = (TextView)forecastView.findViewById(R.id.forecast_day);

            // Forecast icons use the same code-to-icon mapping as the main weather icon.
            forecastWeatherIcon.setImageResource(WeatherUtilities.getWeatherIcon(weatherForecast.getForecastCode()));
            forecastDayTextView.setText(weatherForecast.getDay());
            forecastMinTempTextView.setText(getString(R.string.minimum_temperature) + " "
                    + weatherForecast.getMinTemp() + "\u00B0");
            forecastMaxTempTextView.setText(getString(R.string.maximum_temperature) + " " +
                    weatherForecast.getMaxTemp() + "\u00B0");

            // The row was cleared before this loop, so repeated renders don't stack old forecasts.
            forecastsView.addView(forecastView);
        }

        // Set the windspeed units and direction abbreviation
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "k" (kph) is the default when the unit was never chosen. A value other than b, k or m
        // adds no unit label.
        String windUnit = sharedPrefs.getString(SettingsActivity.WIND_KEY, "k");
        String windString = "";

        if(windUnit.equals("b")) // windbft
        {
            windString += getString(R.string.bft);
        }
        else if(windUnit.equals("k")) // windkph
        {
            windString += getString(R.string.kph);
        }
        else if(windUnit.equals("m")) // windmph
        {
            windString += getString(R.string.mph);
        }

        // The direction abbreviation follows the unit, separated by a space, so the line reads:
        // label, speed, unit, direction.
        windString += " " + WeatherUtilities.getWindDirectionAbbreviationString(weatherCondition.getWindDegrees(), getActivity());

        if(windTextView != null)
            windTextView.setText(getString(R.string.wind_speed) + " "
                    + WeatherUtilities.getWindSpeed(weatherCondition.getWindSpeed(), getActivity()) + " " + windString);

    }

    // Called if the layout was pulled and swiped
    public void onRefresh()
    {
        // Refresh the weather
        MainActivity activity = (MainActivity)getActivity();
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        activity.getWeatherForLastLocation();
    }
}
