/*
 * Checks that a WeatherCondition, together with its place, coordinates and forecasts, survives
 * writeToParcel followed by CREATOR. The Parcel is rewound with setDataPosition(0) before reading,
 * because otherwise the read would start at the end of what was just written.
 */
package nl.valririo.HetWeer.Models;

import android.location.Location;
import android.os.Parcel;

import org.junit.Test;

import nl.valririo.HetWeer.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WeatherConditionTest extends AppTest {
    @Test
    public void parcelRoundTripKeepsTheWeatherItsPlaceAndForecasts() {
        WeatherCondition weather = new WeatherCondition();
        weather.getWeatherLocation().setName("Amsterdam");
        weather.getWeatherLocation().setWoeid(727232);
        weather.getWeatherLocation().setCountryName("Netherlands");
        // The provider name is arbitrary; only the latitude is set and checked later.
        Location location = new Location("dummyprovider");
        location.setLatitude(52.37);
        weather.getWeatherLocation().setLocation(location);
        weather.setTemperature(12);
        weather.setWindDegrees(230);
        weather.setSunrise("07:12");
        weather.setIsInitiated(true);
        // Two forecasts with maxima 14 and 15, so index 1 yielding 15 proves their order is kept.
        for (int day = 0; day < 2; day++) {
            WeatherForecast forecast = new WeatherForecast();
            forecast.setDay("Mon");
            forecast.setMaxTemp(14 + day);
            weather.addWeatherForecast(forecast);
        }

        Parcel parcel = Parcel.obtain();
        weather.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WeatherCondition copy = WeatherCondition.CREATOR.createFromParcel(parcel);

        assertTrue(copy.isInitiated());
        assertEquals(12, copy.getTemperature());
        assertEquals(230, copy.getWindDegrees());
        assertEquals("07:12", copy.getSunrise());
        assertEquals("Amsterdam", copy.getWeatherLocation().getName());
        assertEquals(727232, copy.getWeatherLocation().getWoeid());
        assertEquals("Netherlands", copy.getWeatherLocation().getCountryName());
        assertEquals(52.37, copy.getWeatherLocation().getLocation().getLatitude(), 1e-9);
        assertEquals(2, copy.getWeatherForecastsSize());
        assertEquals(15, copy.getWeatherForecast(1).getMaxTemp());
        // The copy's last update is compared with the original's, not with a recomputed time.
        assertEquals(weather.getLastUpdate(), copy.getLastUpdate());
    }
}
