/*
 * Checks WeatherUtilities' wind conversions against the unit settings in prefs: temperature unit c
 * or f, and wind unit k, m or b. The speed test reads the API speed as km/h under c and as mph
 * under f, then converts it to the chosen unit. It also checks the compass sectors behind the
 * direction texts and images.
 */
package nl.valririo.HetWeer.Utilities;

import org.junit.Test;

import nl.valririo.HetWeer.AppTest;
import nl.valririo.HetWeer.R;

import static org.junit.Assert.assertEquals;

public class WeatherUtilitiesTest extends AppTest {
    private int windSpeed(String temperatureUnit, String windUnit, int apiSpeed) {
        // commit, not apply, so the settings are written before getWindSpeed reads them.
        prefs.edit().putString("temperature_unit", temperatureUnit).putString("wind_speed_unit", windUnit).commit();
        return WeatherUtilities.getWindSpeed(apiSpeed, app);
    }

    @Test
    public void beaufortScaleBounds() {
        // Each pair is the first or last km/h of a Beaufort number, for example 5 gives 1 and 6
        // gives 2, so any boundary that is off by one fails.
        int[][] kmhToBeaufort = {{1, 0}, {2, 1}, {5, 1}, {6, 2}, {11, 2}, {12, 3}, {19, 3}, {20, 4}, {28, 4}, {29, 5},
                {38, 5}, {39, 6}, {49, 6}, {50, 7}, {61, 7}, {62, 8}, {74, 8}, {75, 9}, {88, 9}, {89, 10}, {102, 10},
                {103, 11}, {117, 11}, {118, 12}};
        for (int[] pair : kmhToBeaufort)
            assertEquals("" + pair[0], pair[1], windSpeed("c", "b", pair[0]));
    }

    @Test
    public void windSpeedFollowsTheApiUnitAndTheChosenOne() {
        assertEquals("unset settings: km/h as fetched", 20, WeatherUtilities.getWindSpeed(20, app));
        // 20 km/h to mph: 20 / 1.609 ≈ 12.4, shown as 12.
        assertEquals(12, windSpeed("c", "m", 20));
        assertEquals(20, windSpeed("c", "k", 20));
        // With f the API speed is in mph: 10 mph ≈ 16.1 km/h gives 16, and 20 mph ≈ 32 km/h gives
        // Beaufort 5.
        assertEquals(16, windSpeed("f", "k", 10));
        assertEquals(10, windSpeed("f", "m", 10));
        assertEquals(5, windSpeed("f", "b", 20));
    }

    @Test
    public void windDirectionSectors() {
        // Eight 45° sectors centred on the main directions: 0–22 is north, northeast starts at 23,
        // and 338–360 is north again.
        int[][] degreesToSector = {{0, R.string.north_abbr}, {22, R.string.north_abbr}, {23, R.string.northeast_abbr},
                {112, R.string.east_abbr}, {157, R.string.southeast_abbr}, {158, R.string.south_abbr},
                {203, R.string.southwest_abbr}, {292, R.string.west_abbr}, {337, R.string.northwest_abbr},
                {338, R.string.north_abbr}, {360, R.string.north_abbr}};
        for (int[] pair : degreesToSector)
            assertEquals("" + pair[0], app.getString(pair[1]), WeatherUtilities.getWindDirectionAbbreviationString(pair[0], app));
        assertEquals("Southwest", WeatherUtilities.getWindDirectionString(230, app));
        assertEquals(R.drawable.wind_southwest_black, WeatherUtilities.getBlackWindDirectionImageResource(230));
        // A negative direction gives an empty string.
        assertEquals("", WeatherUtilities.getWindDirectionString(-1, app));
    }
}
