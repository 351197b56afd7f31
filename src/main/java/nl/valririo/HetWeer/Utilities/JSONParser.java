/*
 * Fetches JSON over HTTP and turns weather and place responses into the app's model objects.
 * getJSONForUrl downloads a URL built by one of the get...Url methods and returns the parsed
 * object, or null on any failure. parseWeatherDoc and parseWeatherLocationDoc then walk that tree
 * through the lenient getters, which return null, 0 or 0.0 instead of throwing when a key or its
 * parent is missing. Because those getters accept a null parent, a missing branch makes the
 * lookups beneath it fall back to their defaults. All methods are static and share no state.
 */
package nl.valririo.HetWeer.Utilities;

import android.content.Context;
import android.location.Location;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.valririo.HetWeer.Models.WeatherCondition;
import nl.valririo.HetWeer.Models.WeatherForecast;
import nl.valririo.HetWeer.Models.WeatherLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    // JSON retrieval
    public static JSONObject getJSONForUrl(String requestUrl)
    {
        InputStream is = null;
        BufferedReader reader = null;
        StringBuilder sb = null;
        JSONObject jObj = null;
        HttpURLConnection urlConnection = null;

        try {
            // Spaces are the only characters escaped here, so callers can pass URLs that still
            // contain raw spaces, such as those from getLocationNamesForQueryUrl.
            requestUrl = requestUrl.replace(" ", "%20");
            URL url = new URL(requestUrl);

            urlConnection = (HttpURLConnection)url.openConnection();
            is = new BufferedInputStream(urlConnection.getInputStream());

        } catch (IOException e) {
            // A malformed URL (a subclass of IOException) or a failed connect or response both end
            // here, so callers must treat a null result as "no data".
            return null;
        }

        try {
            reader = new BufferedReader(new InputStreamReader(is));

            sb = new StringBuilder();
            // The body is read line by line and joined without separators; line breaks between
            // JSON tokens carry no meaning, so dropping them does not change the parsed result.
            String rawJson = reader.readLine();
            while (rawJson != null)
            {
                sb.append(rawJson);
                rawJson = reader.readLine();
            }

            // A read error or a body that is not a JSON object returns null from the catch below,
            // and the finally block closes the connection on both the success and failure paths.
            jObj = new JSONObject(sb.toString());
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            urlConnection.disconnect();
        }

        return jObj;
    }

    // JSON parsing
    public static JSONObject getJSONObject(String name, JSONObject parentObject)
    {
        // Returns null both when the key is absent or not an object and when parentObject is null,
        // so lookups can be chained: getString("content", getJSONObject("admin1", place)) yields
        // null instead of throwing when "admin1" is missing.
        JSONObject jsonObject = null;
        try {
            jsonObject = parentObject.getJSONObject(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return jsonObject;
    }

    public static JSONObject getJSONObjectFromArray(int index, JSONArray parentArray)
    {
        JSONObject jsonObject = null;
        try {
            // An index outside 0..length-1 or a null array gives null instead of an exception.
            jsonObject = parentArray.getJSONObject(index);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return jsonObject;
    }

    public static JSONArray getJSONArray(String name, JSONObject parentObject)
    {
        JSONArray jsonArray = null;
        try {
            // A null result means the key is missing, is not an array, or the parent is null.
            jsonArray = parentObject.getJSONArray(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return jsonArray;
    }

    public static String getString(String name, JSONObject parentObject)
    {
        String valueString = null;
        try {
            valueString = parentObject.getString(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return valueString;
    }

    public static int getInt(String name, JSONObject parentObject)
    {
        // Missing keys give 0, so a real value of 0 (for example a temperature of 0) cannot be
        // told apart from absent data. As in org.json, numeric strings such as "12" are converted
        // to 12.
        int valueInt = 0;
        try {
            valueInt = parentObject.getInt(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return valueInt;
    }

    public static double getDouble(String name, JSONObject parentObject)
    {
        // Same contract as getInt with a 0.0 default; used for values with fractions, such as wind
        // speed and coordinates.
        double valueDouble = 0;
        try {
            valueDouble = parentObject.getDouble(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return valueDouble;
    }

    /* Return a WOEID based request url containing query */
    public static String getWeatherUrl(int woeID, String temperatureUnit)
    {
        // The query is pre-encoded with %20 for spaces, %3D for '=' and %22 for quotes. For woeid
        // 12345 and unit "c", it reads: select * from weather.forecast where woeid = 12345 and u =
        // "c".
        return "http://query.yahooapis.com/v1/public/yql?q=" +
                "select%20*%20from%20weather.forecast%20where%20woeid%20%3D%20" +
                Integer.toString(woeID) +
                "%20and%20u%20%3D%20%22" +
                temperatureUnit +
                "%22&format=json";
    }

    /* Return a Where On Earth ID based request url containing query */
    public static String getWoeidUrl(String query)
    {
        // The query text goes inside a quoted string without escaping. A double quote in it would
        // close that string early; stripSpecialChars removes such characters.
        String queryAndUrl = "http://query.yahooapis.com/v1/public/yql?q=" +
                "select%20*%20from%20geo.places%20where%20text%3D%22" +
                query +
                "%22&format=json";

        queryAndUrl = queryAndUrl.replace(" ", "%20");

        return queryAndUrl;
    }

    /* Return a WOEID based request url containing query */
    public static String getWeatherLocationForWoeidUrl(int woeid)
    {
        // Looks up a single place by its woeid instead of by text; the result is the place object
        // read by parseWeatherLocationDoc.
        return "http://query.yahooapis.com/v1/public/yql?q=" +
                "select%20*%20from%20geo.places%20where%20woeid%20%3D%20" +
                Integer.toString(woeid) +
                "&format=json";
    }

    public static String getLocationNamesForQueryUrl(String query)
    {
        // Requests only country, name, admin1 and woeid, adds a trailing * to the typed text and
        // caps the result at 5 places. Spaces in query are left raw here and are escaped later by
        // getJSONForUrl.
        return "https://query.yahooapis.com/v1/public/yql?q=" +
                "select%20country%2Cname%2Cadmin1%2Cwoeid%20from%20geo.places%20where%20text%20%3D%20" +
                "%22" + query + "*%22" +
                "%20limit%205" +
                "&format=json";
    }

    /* Parse returned json into weatherCondition model */
    public static WeatherCondition parseWeatherDoc(JSONObject channelObject, WeatherLocation weatherLocation, Context context, boolean useDummyLocation)
    {
        // The location is attached before the guard, so even an error response returns an object
        // that carries the location passed in.
        WeatherCondition weatherCondition = new WeatherCondition();
        weatherCondition.setWeatherLocation(weatherLocation);

        // A null channel, or a title containing "Error", skips all parsing. Every setter below,
        // including the initiated flag and the update time, is then left untouched.
        if (channelObject != null && !getString("title", channelObject).contains("Error"))
        {
            // Wind
            JSONObject windObject = getJSONObject("wind", channelObject);
            weatherCondition.setChill(getInt("chill", windObject));
            weatherCondition.setWindDegrees(getInt("direction", windObject));
            // The speed may arrive with a fraction and is rounded to the nearest whole number, for
            // example 12.6 becomes 13.
            weatherCondition.setWindSpeed((int) Math.round(getDouble("speed", windObject)));

            // Atmosphere
            JSONObject atmosphereObject = getJSONObject("atmosphere", channelObject);
            weatherCondition.setHumidity(getInt("humidity", atmosphereObject));

            // Astronomy
            JSONObject astronomyObject = getJSONObject("astronomy", channelObject);
            String sunrise = getString("sunrise", astronomyObject);
            String sunset = getString("sunset", astronomyObject);

            SimpleDateFormat displayFormatDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // The response gives 12-hour times with an English AM/PM marker, hence Locale.US for
            // reading; they are shown as 24-hour times, for example "7:05 PM" becomes "19:05".
            SimpleDateFormat readFormatDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);

            Date parsedSunrise = null;
            Date parsedSunset = null;
            try {
                parsedSunrise = readFormatDateFormat.parse(sunrise);
                parsedSunset = readFormatDateFormat.parse(sunset);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Both times must parse before either is stored, so a failure on just one leaves
            // sunrise and sunset both unset.
            if (parsedSunrise != null && parsedSunset != null)
            {
                sunrise = displayFormatDateFormat.format(parsedSunrise);
                sunset = displayFormatDateFormat.format(parsedSunset);

                weatherCondition.setSunrise(sunrise);
                weatherCondition.setSunset(sunset);
            }

            // Location
            JSONObject itemObject = getJSONObject("item", channelObject);
            Double lat = getDouble("lat", itemObject);
            Double lon = getDouble("long", itemObject);
            // When requested, the location's coordinates come from the response itself instead of
            // a device fix, and are wrapped in a Location with the provider name "dummyprovider".
            if (useDummyLocation)
            {
                Location dummyLocation = new Location("dummyprovider");
                dummyLocation.setLongitude(lon);
                dummyLocation.setLatitude(lat);
                weatherCondition.getWeatherLocation().setLocation(dummyLocation);
            }

            // Condition
            JSONObject conditionObject = getJSONObject("condition", itemObject);
            weatherCondition.setTemperature(getInt("temp", conditionObject));
            int weatherCode = getInt("code", conditionObject);
            weatherCondition.setWeatherCode(weatherCode);

            // The text comes from the condition code, not from the response, so it follows the
            // app's string resources and locale.
            String weatherDescription = WeatherUtilities.getWeatherDescription(weatherCode, context);
            weatherCondition.setWeatherDescription(weatherDescription);

            // Forecast
            JSONArray forecastArray = getJSONArray("forecast", itemObject);
            // The list is emptied first, then one forecast is appended per array element in array
            // order. Each day name is mapped to a localized abbreviation.
            weatherCondition.emptyWeatherForecasts();
            for (int day = 0; day < forecastArray.length(); day++)
            {
                JSONObject forecastObject = getJSONObjectFromArray(day, forecastArray);
                WeatherForecast weatherForecast = new WeatherForecast();
                weatherForecast.setDay(WeatherUtilities.getDayNameAbbreviation(
                        getString("day", forecastObject), context));
                weatherForecast.setMinTemp(getInt("low", forecastObject));
                weatherForecast.setMaxTemp(getInt("high", forecastObject));
                weatherForecast.setForecastCode(getInt("code", forecastObject));

                weatherCondition.addWeatherForecast(weatherForecast);
            }

            // Initiated
            weatherCondition.setIsInitiated(true);

            // Date now
            weatherCondition.setLastUpdate(new Date());
        }

        // On the success path the object is marked initiated and stamped with the current time
        // just before it is returned here.
        return weatherCondition;
    }

    /* Parse returned json into weatherLocation model */
    public static WeatherLocation parseWeatherLocationDoc(JSONObject placeObject)
    {
        // Region and country are nested objects whose text is under "content". When either is
        // missing, its name is set to null and the woeid falls back to 0 through getInt.
        WeatherLocation weatherLocation = new WeatherLocation();
        weatherLocation.setName(getString("name", placeObject));
        weatherLocation.setWoeid(getInt("woeid", placeObject));

        JSONObject regionObject = getJSONObject("admin1", placeObject);
        weatherLocation.setRegionName(getString("content", regionObject));

        JSONObject countryObject = getJSONObject("country", placeObject);
        weatherLocation.setCountryName(getString("content", countryObject));

        return weatherLocation;
    }

    /* Strip special chars from string */
    public static String stripSpecialChars(String query)
    {
        // Removes each character in the bracket set wherever it occurs, so "St. John's (NL)"
        // becomes "St. Johns NL". Spaces, letters and digits are kept.
        return query.replaceAll("[!@#$%^&*()\"']", "");
    }
}
