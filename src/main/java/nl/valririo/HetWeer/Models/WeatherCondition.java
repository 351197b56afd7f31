/*
 * Holds one location's current weather plus up to five forecasts, and moves between Android
 * components as a Parcelable. The private Parcel constructor must read fields in exactly the order
 * writeToParcel writes them; reordering or adding a field on one side only breaks every later
 * read. WeatherMapFragment renders a condition only after its initiated flag is set true.
 */
package nl.valririo.HetWeer.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Date;

/**
 * Class for storing weather data.
 */
public class WeatherCondition implements Parcelable
{
    public static final int DEFAULT_WOEID = 2347591;
    /**
     * Android uses this to rebuild instances from a Parcel; newArray gives a typed array of the
     * requested size.
     */
    public static final Parcelable.Creator<WeatherCondition> CREATOR = new Parcelable.Creator<WeatherCondition>() {
        @Override
        public WeatherCondition createFromParcel(Parcel in) {
            return new WeatherCondition(in);
        }

        @Override
        public WeatherCondition[] newArray(int size) {
            return new WeatherCondition[size];
        }
    };
    private WeatherLocation weatherLocation;
    private String          weatherDescription;
    private int             weatherCode;
    private String          sunrise;
    private String          sunset;
    private int             windDegrees;
    private int             chill;
    private int             temperature;
    private int             windSpeed;
    private WeatherForecast[] weatherForecasts;
    private int       weatherForecastSize;
    private int       humidity;
    private boolean   isInitiated;
    private Date      lastUpdate;

    /**
     * Constructor
     */
    public WeatherCondition()
    {
        weatherLocation = new WeatherLocation();
        weatherDescription = "";
        weatherCode = 0;
        sunrise = "";
        sunset = "";
        // Wind direction and speed start at -1, while the other ints start at 0.
        windDegrees = -1;
        chill = 0;
        temperature = 0;
        windSpeed = -1;
        // Fixed capacity of five: addWeatherForecast ignores anything beyond it.
        weatherForecasts = new WeatherForecast[5];
        weatherForecastSize = 0;
        humidity = 0;
        // Stays false until setIsInitiated(true), so WeatherMapFragment skips rendering a fresh
        // default instance.
        isInitiated = false;
        // Defaults to the creation time.
        lastUpdate = new Date();
    }

    /**
     * Constructor which initiates the data from a Parcel.
     *
     * @param in The parcel containing the weather data
     */
    private WeatherCondition(Parcel in)
    {
        weatherDescription = in.readString();
        weatherLocation = in.readParcelable(WeatherLocation.class.getClassLoader());
        weatherCode = in.readInt();
        sunrise = in.readString();
        sunset = in.readString();
        windDegrees = in.readInt();
        chill = in.readInt();
        temperature = in.readInt();
        windSpeed = in.readInt();
        // The count comes before the array, matching writeToParcel. After unparcelling, the array
        // length is that of the written array (five by default), not this count.
        weatherForecastSize = in.readInt();
        Parcelable[] weatherForecastsParcelables = in.readParcelableArray(WeatherForecast.class.getClassLoader());
        if(weatherForecastsParcelables != null) {
            // readParcelableArray yields a Parcelable[]; casting that to WeatherForecast[] would
            // throw ClassCastException, so the elements are copied into a new array of the right
            // type.
            weatherForecasts = Arrays.copyOf(weatherForecastsParcelables, weatherForecastsParcelables.length, WeatherForecast[].class);
        }
        humidity = in.readInt();
        // The boolean travels as a byte: any non-zero value reads back as true.
        isInitiated = in.readByte() != 0;
        // Rebuilt from the epoch milliseconds written by writeToParcel.
        lastUpdate = new Date(in.readLong());
    }

    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public boolean isInitiated()
    {
        return isInitiated;
    }

    public void setIsInitiated(boolean isSet)
    {
        isInitiated = isSet;
    }

    public WeatherForecast getWeatherForecast(int index)
    {
        // Checks only the array bounds, not the stored count. Indices from
        // getWeatherForecastsSize() up to the array length can return null, or a forecast left
        // over from before emptyWeatherForecasts.
        return weatherForecasts[index];
    }

    public void addWeatherForecast(WeatherForecast weatherForecast)
    {
        // Once the array is full, further forecasts are silently dropped. With the default
        // constructor, the sixth add in a row is ignored.
        if (weatherForecastSize < weatherForecasts.length) {
            weatherForecasts[weatherForecastSize] = weatherForecast;
            weatherForecastSize++;
        }
    }

    public void emptyWeatherForecasts()
    {
        // Resets only the count; old entries stay in the array until later adds overwrite them.
        weatherForecastSize = 0;
    }

    public int getWeatherForecastsSize()
    {
        return weatherForecastSize;
    }

    public WeatherLocation getWeatherLocation()
    {
        return weatherLocation;
    }

    public void setWeatherLocation(WeatherLocation weatherLocation)
    {
        this.weatherLocation = weatherLocation;
    }

    public String getWeatherDescription()
    {
        return weatherDescription;
    }

    public void setWeatherDescription(String weatherDescription)
    {
        this.weatherDescription = weatherDescription;
    }

    public int getWeatherCode()
    {
        return weatherCode;
    }

    public void setWeatherCode(int weatherCode)
    {
        this.weatherCode = weatherCode;
    }

    public String getSunrise()
    {
        return sunrise;
    }

    public void setSunrise(String sunrise)
    {
        this.sunrise = sunrise;
    }

    public String getSunset()
    {
        return sunset;
    }

    public void setSunset(String sunset)
    {
        this.sunset = sunset;
    }

    public int getWindDegrees()
    {
        return windDegrees;
    }

    public void setWindDegrees(int windDegrees)
    {
        this.windDegrees = windDegrees;
    }

    public int getChill()
    {
        return chill;
    }

    public void setChill(int chill)
    {
        this.chill = chill;
    }

    public int getTemperature()
    {
        return temperature;
    }

    public void setTemperature(int temperature)
    {
        this.temperature = temperature;
    }

    public int getWindSpeed()
    {
        return windSpeed;
    }

    public void setWindSpeed(int windSpeed)
    {
        this.windSpeed = windSpeed;
    }

    public int getHumidity()
    {
        return humidity;
    }

    public void setHumidity(int humidity)
    {
        this.humidity = humidity;
    }

    /**
     * The description of the content.
     * In this case there is no including of file descriptors in the parcel so 0 is returned.
     *
     * @return The binary output value
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the weather data into the given parcel.
     *
     * @param dest  A parcel to store the data in
     * @param flags Flags of how to handle the object
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(weatherDescription);
        // Nested Parcelable; the constructor reads it back second, using WeatherLocation's class
        // loader.
        dest.writeParcelable(weatherLocation, 0);
        dest.writeInt(weatherCode);
        dest.writeString(sunrise);
        dest.writeString(sunset);
        dest.writeInt(windDegrees);
        dest.writeInt(chill);
        dest.writeInt(temperature);
        dest.writeInt(windSpeed);
        dest.writeInt(weatherForecastSize);
        // Writes the whole array, including unused null slots; the count written just before tells
        // how many are valid.
        dest.writeParcelableArray(weatherForecasts, 0);
        dest.writeInt(humidity);
        dest.writeByte((byte) (isInitiated ? 1 : 0));
        // Stored as epoch milliseconds so the constructor can rebuild the Date.
        dest.writeLong(lastUpdate.getTime());
    }
}
