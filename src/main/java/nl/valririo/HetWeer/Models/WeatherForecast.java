/*
 * Holds one day's forecast (a day label, low and high temperatures and a forecast code) and
 * carries it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * handle the four fields in the same order.
 */
package nl.valririo.HetWeer.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for storing the forecast of one day.
 */
public class WeatherForecast implements Parcelable
{
    /**
     * Android calls this to rebuild instances and arrays from a Parcel. It must stay public,
     * static and named CREATOR to be found.
     */
    public static final Parcelable.Creator<WeatherForecast> CREATOR = new Parcelable.Creator<WeatherForecast>() {
        @Override
        public WeatherForecast createFromParcel(Parcel in) {
            return new WeatherForecast(in);
        }

        @Override
        public WeatherForecast[] newArray(int size) {
            return new WeatherForecast[size];
        }
    };
    private String day;
    private int    minTemp;
    private int    maxTemp;
    private int    forecastCode;

    /**
     * Constructor
     */
    public WeatherForecast()
    {
        // A new forecast has an empty day rather than null. The three ints start at 0.
        day = "";
    }

    /**
     * Constructor which initiates the data from a Parcel.
     *
     * @param in The parcel containing the forecast data
     */
    private WeatherForecast(Parcel in)
    {
        // Reads must follow writeToParcel's order exactly: one string, then three ints. Changing
        // only one side would shift values, for example putting maxTemp into minTemp.
        day = in.readString();
        minTemp = in.readInt();
        maxTemp = in.readInt();
        forecastCode = in.readInt();
    }

    public String getDay()
    {
        return day;
    }

    public void setDay(String day)
    {
        this.day = day;
    }

    public int getMinTemp()
    {
        return minTemp;
    }

    public void setMinTemp(int minTemp)
    {
        this.minTemp = minTemp;
    }

    public int getMaxTemp()
    {
        return maxTemp;
    }

    public void setMaxTemp(int maxTemp)
    {
        this.maxTemp = maxTemp;
    }

    public int getForecastCode()
    {
        return forecastCode;
    }

    public void setForecastCode(int forecastCode)
    {
        this.forecastCode = forecastCode;
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(day);
        dest.writeInt(minTemp);
        dest.writeInt(maxTemp);
        dest.writeInt(forecastCode);
    }
}
