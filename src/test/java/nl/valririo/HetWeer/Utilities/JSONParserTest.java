/*
 * Tests JSONParser on hand-built JSON shaped like YQL's answers. A weather channel becomes a
 * WeatherCondition with converted values, an error title or a null channel gives an uninitiated
 * one, and the getters return null instead of throwing when a value has another type or is
 * missing. The last test covers cleaning search text.
 */
package nl.valririo.HetWeer.Utilities;

import org.json.JSONObject;
import org.junit.Test;

import nl.valririo.HetWeer.AppTest;
import nl.valririo.HetWeer.Models.WeatherCondition;
import nl.valririo.HetWeer.Models.WeatherLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JSONParserTest extends AppTest {
    /**
     * One place with its woeid as a string and with region and country nested under content.
     */
    private static final String PLACE = "{\"name\":\"Amsterdam\",\"woeid\":\"727232\",\"admin1\":{\"content\":\"North Holland\"},\"country\":{\"content\":\"Netherlands\"}}";

    @Test
    public void weatherDocIsReadUnlessItsTitleSaysError() throws Exception {
        JSONObject channel = new JSONObject("{\"title\":\"Yahoo! Weather - Amsterdam\",\"wind\":{\"chill\":\"10\",\"direction\":\"230\",\"speed\":\"19.6\"},"
                + "\"atmosphere\":{\"humidity\":\"82\"},\"astronomy\":{\"sunrise\":\"7:12 am\",\"sunset\":\"5:45 pm\"},"
                + "\"item\":{\"lat\":\"52.37\",\"long\":\"4.89\",\"condition\":{\"code\":\"28\",\"temp\":\"12\"},"
                + "\"forecast\":[{\"day\":\"Sun\",\"low\":\"8\",\"high\":\"14\",\"code\":\"30\"},{\"day\":\"Mon\",\"low\":\"9\",\"high\":\"15\",\"code\":\"12\"}]}}");
        WeatherCondition weather = JSONParser.parseWeatherDoc(channel, new WeatherLocation(), app, true);
        assertTrue(weather.isInitiated());
        // The API's wind speed of 19.6 is rounded to 20.
        assertEquals(20, weather.getWindSpeed());
        // Times on a 12-hour clock become 24-hour ones with a leading zero: 7:12 am gives 07:12,
        // and 5:45 pm gives 17:45.
        assertEquals("07:12", weather.getSunrise());
        assertEquals("17:45", weather.getSunset());
        // Condition code 28 must come out as the text Mostly cloudy.
        assertEquals("Mostly cloudy", weather.getWeatherDescription());
        assertEquals(52.37, weather.getWeatherLocation().getLocation().getLatitude(), 1e-9);
        assertEquals(2, weather.getWeatherForecastsSize());
        assertEquals("Mon", weather.getWeatherForecast(1).getDay());
        assertEquals(15, weather.getWeatherForecast(1).getMaxTemp());

        channel.put("title", "Yahoo! Weather - Error");
        // A title saying Error, or no channel at all, gives an uninitiated object rather than an
        // exception.
        assertFalse(JSONParser.parseWeatherDoc(channel, new WeatherLocation(), app, true).isInitiated());
        assertFalse(JSONParser.parseWeatherDoc(null, new WeatherLocation(), app, true).isInitiated());
    }

    @Test
    public void placeIsAnObjectForOneResultAnArrayForMoreAndMissingForNone() throws Exception {
        // One result comes back as an object and several as an array, so each getter returns null
        // for the other shape.
        JSONObject one = new JSONObject("{\"place\":" + PLACE + "}");
        WeatherLocation location = JSONParser.parseWeatherLocationDoc(JSONParser.getJSONObject("place", one));
        assertEquals("Amsterdam", location.getName());
        assertEquals(727232, location.getWoeid());
        assertEquals("North Holland", location.getRegionName());
        assertEquals("Netherlands", location.getCountryName());
        assertNull(JSONParser.getJSONArray("place", one));

        JSONObject more = new JSONObject("{\"place\":[" + PLACE + "," + PLACE.replace("727232", "1") + "]}");
        assertNull(JSONParser.getJSONObject("place", more));
        // Index 1 picks the second place, whose woeid was replaced with 1.
        assertEquals(1, JSONParser.parseWeatherLocationDoc(
                JSONParser.getJSONObjectFromArray(1, JSONParser.getJSONArray("place", more))).getWoeid());

        JSONObject none = new JSONObject("{\"count\":0,\"results\":null}");
        assertEquals(0, JSONParser.getInt("count", none));
        // results is JSON null, so getJSONObject gives null, and the place lookup on that null
        // object gives null again.
        assertNull(JSONParser.getJSONObject("place", JSONParser.getJSONObject("results", none)));
        // Parsing null still yields a location object, with a null name.
        assertNull(JSONParser.parseWeatherLocationDoc(null).getName());
    }

    @Test
    public void searchTextLosesItsSpecialCharacters() {
        // Quotes, !, parentheses and * are removed, while letters, spaces and the comma stay.
        assertEquals("Den Haag, NL", JSONParser.stripSpecialChars("\"Den Haag\"!, (NL)*"));
    }
}
