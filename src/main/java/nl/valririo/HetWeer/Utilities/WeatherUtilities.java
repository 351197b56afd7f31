/*
 * Converts raw weather values into what the UI shows: condition codes become icon drawables and
 * localized descriptions, wind degrees become arrow images and compass names, and wind speed
 * follows the user's unit setting. getWindSpeed reads two stored preferences and, for the Beaufort
 * setting, converts through calculateBeaufort. Day names and update times become short localized
 * strings. The four wind-direction methods share one set of 45-degree sectors, so a change to the
 * boundaries must be made in all four to keep image and text in agreement. Every method is static
 * and stateless apart from the preferences it reads.
 */
package nl.valririo.HetWeer.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import nl.valririo.HetWeer.Models.WeatherCondition;
import nl.valririo.HetWeer.R;

public class WeatherUtilities {

    /**
     * Several codes share one drawable; for example 3, 4, 37, 38, 39, 45 and 47 all map to the
     * same icon. The mapping is many-to-one by design of the switch, so adding a code means adding
     * a case label to the right group.
     */
    public static int getWeatherIcon(int weatherCode)
    {
        // Maps Yahoo weather condition codes to icon resources

        int iconId;
        switch (weatherCode) {
            // Codes 0, 2 and 23 to 25 all resolve to the same drawable, spread over separate case
            // groups.
            case 0:
                iconId = R.drawable.icon_harde_wind;
                break;
            case 1:
                iconId = R.drawable.icon_regen;
                break;
            case 2:
                iconId = R.drawable.icon_harde_wind;
                break;
            case 3:
            case 4:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
                iconId = R.drawable.icon_onweer;
                break;
            case 5:
                iconId = R.drawable.icon_regen_sneeuw;
                break;
            case 6:
                iconId = R.drawable.icon_regen_ijzel;
                break;
            case 7:
                iconId = R.drawable.icon_ijzel;
                break;
            case 8:
            case 9:
                iconId = R.drawable.icon_motregen;
                break;
            case 10:
                iconId = R.drawable.icon_aanvriezende_regen;
                break;
            case 11:
            case 12:
            case 40:
                iconId = R.drawable.icon_regen;
                break;
            case 13:
            case 14:
            case 41:
            case 42:
            case 43:
            case 46:
                iconId = R.drawable.icon_sneeuw;
                break;
            case 15:
                iconId = R.drawable.icon_opwaaiende_sneeuw;
                break;
            case 16:
            case 17:
            case 18:
                iconId = R.drawable.icon_ijzel;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                iconId = R.drawable.icon_mistig;
                break;
            case 23:
            case 24:
            case 25:
                iconId = R.drawable.icon_harde_wind;
                break;
            // Codes 27, 29, 31 and 33 select night variants, while their daytime counterparts 28,
            // 30 and 32 select plain ones.
            case 26:
                iconId = R.drawable.icon_bewolkt;
                break;
            case 27:
                iconId = R.drawable.icon_overwegend_bewolkt_nacht;
                break;
            case 28:
                iconId = R.drawable.icon_overwegend_bewolkt;
                break;
            case 29:
                iconId = R.drawable.icon_gedeeltelijk_bewolkt_nacht;
                break;
            case 30:
            case 44:
                iconId = R.drawable.icon_gedeeltelijk_bewolkt;
                break;
            case 31:
                iconId = R.drawable.icon_heldere_nacht;
                break;
            case 32:
                iconId = R.drawable.icon_zonnig;
                break;
            case 33:
                iconId = R.drawable.icon_heldere_nacht;
                break;
            case 34:
                iconId = R.drawable.icon_gedeeltelijk_bewolkt;
                break;
            case 35:
                iconId = R.drawable.icon_regen_hagel;
                break;
            case 36:
                iconId = R.drawable.icon_heet;
                break;
            // Code 3200 has its own drawable, unlike the other codes outside 0..47.
            case 3200:
                iconId = R.drawable.icon_nietbeschikbaar;
                break;
            // Any code not listed, including negatives, gets the same drawable as code 32 rather
            // than an error.
            default:
                iconId = R.drawable.icon_zonnig;
                break;
        }

        return iconId;
    }

    /**
     * Unlike getWeatherIcon, every code from 0 to 47 has its own string resource, so descriptions
     * never share text through the switch.
     */
    public static String getWeatherDescription(int weatherCode, Context context)
    {
        // Maps Yahoo weather condition codes to description strings

        String description;
        switch (weatherCode) {
            case 0:
                description = context.getString(R.string.weathercondition_0);
                break;
            case 1:
                description = context.getString(R.string.weathercondition_1);
                break;
            case 2:
                description = context.getString(R.string.weathercondition_2);
                break;
            case 3:
                description = context.getString(R.string.weathercondition_3);
                break;
            case 4:
                description = context.getString(R.string.weathercondition_4);
                break;
            case 5:
                description = context.getString(R.string.weathercondition_5);
                break;
            case 6:
                description = context.getString(R.string.weathercondition_6);
                break;
            case 7:
                description = context.getString(R.string.weathercondition_7);
                break;
            case 8:
                description = context.getString(R.string.weathercondition_8);
                break;
            case 9:
                description = context.getString(R.string.weathercondition_9);
                break;
            case 10:
                description = context.getString(R.string.weathercondition_10);
                break;
            case 11:
                description = context.getString(R.string.weathercondition_11);
                break;
            case 12:
                description = context.getString(R.string.weathercondition_12);
                break;
            case 13:
                description = context.getString(R.string.weathercondition_13);
                break;
            case 14:
                description = context.getString(R.string.weathercondition_14);
                break;
            case 15:
                description = context.getString(R.string.weathercondition_15);
                break;
            case 16:
                description = context.getString(R.string.weathercondition_16);
                break;
            case 17:
                description = context.getString(R.string.weathercondition_17);
                break;
            case 18:
                description = context.getString(R.string.weathercondition_18);
                break;
            case 19:
                description = context.getString(R.string.weathercondition_19);
                break;
            case 20:
                description = context.getString(R.string.weathercondition_20);
                break;
            case 21:
                description = context.getString(R.string.weathercondition_21);
                break;
            case 22:
                description = context.getString(R.string.weathercondition_22);
                break;
            case 23:
                description = context.getString(R.string.weathercondition_23);
                break;
            case 24:
                description = context.getString(R.string.weathercondition_24);
                break;
            case 25:
                description = context.getString(R.string.weathercondition_25);
                break;
            case 26:
                description = context.getString(R.string.weathercondition_26);
                break;
            case 27:
                description = context.getString(R.string.weathercondition_27);
                break;
            case 28:
                description = context.getString(R.string.weathercondition_28);
                break;
            case 29:
                description = context.getString(R.string.weathercondition_29);
                break;
            case 30:
                description = context.getString(R.string.weathercondition_30);
                break;
            case 31:
                description = context.getString(R.string.weathercondition_31);
                break;
            case 32:
                description = context.getString(R.string.weathercondition_32);
                break;
            case 33:
                description = context.getString(R.string.weathercondition_33);
                break;
            case 34:
                description = context.getString(R.string.weathercondition_34);
                break;
            case 35:
                description = context.getString(R.string.weathercondition_35);
                break;
            case 36:
                description = context.getString(R.string.weathercondition_36);
                break;
            case 37:
                description = context.getString(R.string.weathercondition_37);
                break;
            case 38:
                description = context.getString(R.string.weathercondition_38);
                break;
            case 39:
                description = context.getString(R.string.weathercondition_39);
                break;
            case 40:
                description = context.getString(R.string.weathercondition_40);
                break;
            case 41:
                description = context.getString(R.string.weathercondition_41);
                break;
            case 42:
                description = context.getString(R.string.weathercondition_42);
                break;
            case 43:
                description = context.getString(R.string.weathercondition_43);
                break;
            case 44:
                description = context.getString(R.string.weathercondition_44);
                break;
            case 45:
                description = context.getString(R.string.weathercondition_45);
                break;
            case 46:
                description = context.getString(R.string.weathercondition_46);
                break;
            case 47:
                description = context.getString(R.string.weathercondition_47);
                break;
            // Everything outside 0..47, including 3200 and the 0 that getInt returns for a missing
            // code, is handled here. A missing code gets the code-0 text, since 0 is a listed
            // case.
            default:
                description = context.getString(R.string.weathercondition_na);
                break;
        }

        return description;
    }

    /**
     * Splits the compass into eight 45-degree sectors centred on the main points; north spans
     * 338..360 and 0..22, so it needs two tests. The tests are independent ifs, but the ranges do
     * not overlap, so at most one assignment happens. For example, 200 falls in 158..202 and gives
     * south, 360 gives north, and any value below 0 or above 360 leaves the result at 0, meaning
     * no drawable.
     */
    public static int getWindDirectionImageResource(int windDirectionDegrees)
    {
        int windDirectionResource = 0;
        if (windDirectionDegrees >= 338 && windDirectionDegrees <= 360)
            windDirectionResource = R.drawable.wind_north;
        if (windDirectionDegrees >= 0 && windDirectionDegrees < 23)
            windDirectionResource = R.drawable.wind_north;
        if (windDirectionDegrees >= 23 && windDirectionDegrees < 68)
            windDirectionResource = R.drawable.wind_northeast;
        if (windDirectionDegrees >= 68 && windDirectionDegrees < 113)
            windDirectionResource = R.drawable.wind_east;
        if (windDirectionDegrees >= 113 && windDirectionDegrees < 158)
            windDirectionResource = R.drawable.wind_southeast;
        if (windDirectionDegrees >= 158 && windDirectionDegrees < 203)
            windDirectionResource = R.drawable.wind_south;
        if (windDirectionDegrees >= 203 && windDirectionDegrees < 248)
            windDirectionResource = R.drawable.wind_southwest;
        if (windDirectionDegrees >= 248 && windDirectionDegrees < 293)
            windDirectionResource = R.drawable.wind_west;
        if (windDirectionDegrees >= 293 && windDirectionDegrees < 338)
            windDirectionResource = R.drawable.wind_northwest;

        return windDirectionResource;
    }

    /**
     * Uses the same sector boundaries as getWindDirectionImageResource with the black drawables.
     * Out-of-range degrees likewise return 0.
     */
    public static int getBlackWindDirectionImageResource(int windDirectionDegrees)
    {
        int windDirectionResource = 0;
        if (windDirectionDegrees >= 338 && windDirectionDegrees <= 360)
            windDirectionResource = R.drawable.wind_north_black;
        if (windDirectionDegrees >= 0 && windDirectionDegrees < 23)
            windDirectionResource = R.drawable.wind_north_black;
        if (windDirectionDegrees >= 23 && windDirectionDegrees < 68)
            windDirectionResource = R.drawable.wind_northeast_black;
        if (windDirectionDegrees >= 68 && windDirectionDegrees < 113)
            windDirectionResource = R.drawable.wind_east_black;
        if (windDirectionDegrees >= 113 && windDirectionDegrees < 158)
            windDirectionResource = R.drawable.wind_southeast_black;
        if (windDirectionDegrees >= 158 && windDirectionDegrees < 203)
            windDirectionResource = R.drawable.wind_south_black;
        if (windDirectionDegrees >= 203 && windDirectionDegrees < 248)
            windDirectionResource = R.drawable.wind_southwest_black;
        if (windDirectionDegrees >= 248 && windDirectionDegrees < 293)
            windDirectionResource = R.drawable.wind_west_black;
        if (windDirectionDegrees >= 293 && windDirectionDegrees < 338)
            windDirectionResource = R.drawable.wind_northwest_black;

        return windDirectionResource;
    }

    /**
     * Uses the same sectors as the image methods but as an else-if chain that stops at the first
     * match. Degrees outside 0..360 fall through every branch and return an empty string.
     */
    public static String getWindDirectionAbbreviationString(int windDirectionDegrees, Context context)
    {
        String windDirection = "";
        if (windDirectionDegrees >= 338 && windDirectionDegrees <= 360)
            windDirection = context.getString(R.string.north_abbr);
        else if (windDirectionDegrees >= 0 && windDirectionDegrees < 23)
            windDirection = context.getString(R.string.north_abbr);
        else if (windDirectionDegrees >= 23 && windDirectionDegrees < 68)
            windDirection = context.getString(R.string.northeast_abbr);
        else if (windDirectionDegrees >= 68 && windDirectionDegrees < 113)
            windDirection = context.getString(R.string.east_abbr);
        else if (windDirectionDegrees >= 113 && windDirectionDegrees < 158)
            windDirection = context.getString(R.string.southeast_abbr);
        else if (windDirectionDegrees >= 158 && windDirectionDegrees < 203)
            windDirection = context.getString(R.string.south_abbr);
        else if (windDirectionDegrees >= 203 && windDirectionDegrees < 248)
            windDirection = context.getString(R.string.southwest_abbr);
        else if (windDirectionDegrees >= 248 && windDirectionDegrees < 293)
            windDirection = context.getString(R.string.west_abbr);
        else if (windDirectionDegrees >= 293 && windDirectionDegrees < 338)
            windDirection = context.getString(R.string.northwest_abbr);

        return windDirection;
    }

    /**
     * Full-name counterpart of getWindDirectionAbbreviationString with identical boundaries; 22
     * gives north and 23 gives northeast.
     */
    public static String getWindDirectionString(int windDirectionDegrees, Context context)
    {
        String windDirection = "";
        if (windDirectionDegrees >= 338 && windDirectionDegrees <= 360)
            windDirection = context.getString(R.string.north);
        else if (windDirectionDegrees >= 0 && windDirectionDegrees < 23)
            windDirection = context.getString(R.string.north);
        else if (windDirectionDegrees >= 23 && windDirectionDegrees < 68)
            windDirection = context.getString(R.string.northeast);
        else if (windDirectionDegrees >= 68 && windDirectionDegrees < 113)
            windDirection = context.getString(R.string.east);
        else if (windDirectionDegrees >= 113 && windDirectionDegrees < 158)
            windDirection = context.getString(R.string.southeast);
        else if (windDirectionDegrees >= 158 && windDirectionDegrees < 203)
            windDirection = context.getString(R.string.south);
        else if (windDirectionDegrees >= 203 && windDirectionDegrees < 248)
            windDirection = context.getString(R.string.southwest);
        else if (windDirectionDegrees >= 248 && windDirectionDegrees < 293)
            windDirection = context.getString(R.string.west);
        else if (windDirectionDegrees >= 293 && windDirectionDegrees < 338)
            windDirection = context.getString(R.string.northwest);

        return windDirection;
    }

    /**
     * The raw speed's unit follows the temperature preference, since the request asks for that
     * unit. The result is then converted to the wind-speed preference. Both values are read fresh
     * on every call, so a changed setting applies at once.
     */
    public static int getWindSpeed(int windSpeedAPI, Context context)
    {
        // Returns windspeed in Beaufort when necessary
        // The API reports mph when the temperature unit is °F and km/h when it is °C
        // Turns windspeed in mph to km/h or km/h to mph when necessary
        // Takes into account the user's setting in the options

        int windSpeed = 0; // defaults to 0
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults "c" and "k" apply when nothing is stored, which makes the km/h-to-km/h
        // branch the default path.
        String temperaturePreferenceValue = sharedPref.getString("temperature_unit", "c");
        String windSpeedPreferenceValue = sharedPref.getString("wind_speed_unit", "k");

        // Miles per hour to km/h with truncation: 10 mph gives (int) 16.09344 = 16.
        if (temperaturePreferenceValue.equals("f") && windSpeedPreferenceValue.equals("k")) {
            windSpeed = (int)(windSpeedAPI * 1.609344);
        }
        if (temperaturePreferenceValue.equals("f") && windSpeedPreferenceValue.equals("m")) {
            windSpeed = windSpeedAPI;
        }
        if (temperaturePreferenceValue.equals("f") && windSpeedPreferenceValue.equals("b")) {
            // Beaufort needs km/h, so an mph reading is converted first: 20 mph gives 32 km/h,
            // which is force 5.
            windSpeed = calculateBeaufort((int)(windSpeedAPI * 1.609344));
        }
        if (temperaturePreferenceValue.equals("c") && windSpeedPreferenceValue.equals("m")) {
            // km/h to mph, truncated: 20 km/h gives (int) 12.43 = 12.
            windSpeed = (int)(windSpeedAPI / 1.609344);
        }
        if (temperaturePreferenceValue.equals("c") && windSpeedPreferenceValue.equals("k")) {
            windSpeed = windSpeedAPI;
        }
        if (temperaturePreferenceValue.equals("c") && windSpeedPreferenceValue.equals("b")) {
            windSpeed = calculateBeaufort(windSpeedAPI);
        }

        // Any stored value outside the pairs above, such as an unknown unit code, leaves the
        // result at 0.
        return windSpeed;
    }

    /**
     * Maps whole km/h values to Beaufort force 0..12 through adjacent ranges. Each test runs, but
     * the ranges do not overlap, so one assignment wins. For example 30 is in 29..38 and gives 5,
     * 118 or more gives 12, and negative input matches nothing and returns 0.
     */
    private static int calculateBeaufort(int windSpeedKmH)
    {
        int beaufortResult = 0;
        // Because input is an int, the mix of inclusive and exclusive bounds leaves no gaps: 1
        // gives 0, 2..5 give 1 and 6..11 give 2.
        if (windSpeedKmH >= 0 && windSpeedKmH <= 1) {
            beaufortResult = 0;
        }
        if (windSpeedKmH > 1 && windSpeedKmH < 6) {
            beaufortResult = 1;
        }
        if (windSpeedKmH >= 6 && windSpeedKmH <= 11) {
            beaufortResult = 2;
        }
        if (windSpeedKmH > 11 && windSpeedKmH < 20) {
            beaufortResult = 3;
        }
        if (windSpeedKmH >= 20 && windSpeedKmH <= 28) {
            beaufortResult = 4;
        }
        if (windSpeedKmH > 28 && windSpeedKmH <= 38) {
            beaufortResult = 5;
        }
        if (windSpeedKmH > 38 && windSpeedKmH <= 49) {
            beaufortResult = 6;
        }
        if (windSpeedKmH > 49 && windSpeedKmH <= 61) {
            beaufortResult = 7;
        }
        if (windSpeedKmH > 61 && windSpeedKmH <= 74) {
            beaufortResult = 8;
        }
        if (windSpeedKmH > 74 && windSpeedKmH <= 88) {
            beaufortResult = 9;
        }
        if (windSpeedKmH > 88 && windSpeedKmH <= 102) {
            beaufortResult = 10;
        }
        if (windSpeedKmH > 102 && windSpeedKmH <= 117) {
            beaufortResult = 11;
        }
        if (windSpeedKmH > 117) {
            beaufortResult = 12;
        }

        return beaufortResult;
    }

    /**
     * Expects the three-letter English names from the forecast response; day must not be null,
     * since equals is called on it. Any other text gives an empty string.
     */
    public static String getDayNameAbbreviation(String day, Context context)
    {
        return (day.equals("Sun")) ? context.getString(R.string.sunday_abbr) :
                (day.equals("Mon")) ? context.getString(R.string.monday_abbr) :
                        (day.equals("Tue")) ? context.getString(R.string.tuesday_abbr) :
                                (day.equals("Wed")) ? context.getString(R.string.wednesday_abbr) :
                                        (day.equals("Thu")) ? context.getString(R.string.thursday_abbr) :
                                                (day.equals("Fri")) ? context.getString(R.string.friday_abbr) :
                                                        (day.equals("Sat")) ? context.getString(R.string.saturday_abbr) : "";
    }

    public static String getLastUpdateString(WeatherCondition weatherCondition, Context context)
    {
        // The pattern kk counts hours from 1 to 24, so midnight shows as 24:00 rather than 00:00.
        // Month names follow the device locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy kk:mm", Locale.getDefault());
        return context.getString(R.string.last_update) + " " + simpleDateFormat.format(weatherCondition.getLastUpdate());
    }

    public static String getLastUpdateWidgetString(WeatherCondition weatherCondition)
    {
        // The widget variant drops the year and the "last update" label to fit less space, keeping
        // the same 1-24 hour format.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM kk:mm", Locale.getDefault());
        return simpleDateFormat.format(weatherCondition.getLastUpdate());
    }

}
