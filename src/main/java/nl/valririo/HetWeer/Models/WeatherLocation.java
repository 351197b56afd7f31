/*
 * Holds a place (name, woeid, region, country and an optional Android Location) and carries it as
 * a Parcelable. writeToParcel and the Parcel constructor handle the five fields in the same order.
 * The Location is nested as its own Parcelable.
 */
package nl.valririo.HetWeer.Models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for storing a place: its name, Where On Earth ID, region, country and position.
 */
public class WeatherLocation implements Parcelable
{
    public static final Parcelable.Creator<WeatherLocation> CREATOR = new Parcelable.Creator<WeatherLocation>() {
        @Override
        public WeatherLocation createFromParcel(Parcel in) {
            return new WeatherLocation(in);
        }

        @Override
        public WeatherLocation[] newArray(int size) {
            return new WeatherLocation[size];
        }
    };
    private String   name;
    private int      woeid;
    private String   regionName;
    private String   countryName;
    /**
     * Stays null until setLocation is called. The default constructor leaves it unset while the
     * strings start empty.
     */
    private Location location;

    /**
     * Constructor
     */
    public WeatherLocation()
    {
        name = "";
        // A new place starts at WeatherCondition.DEFAULT_WOEID instead of 0, so code that reads
        // the id before one is set gets that default.
        woeid = WeatherCondition.DEFAULT_WOEID;
        regionName = "";
        countryName = "";
    }

    /**
     * Constructor which initiates the data from a Parcel.
     *
     * @param in The parcel containing the location data
     */
    private WeatherLocation(Parcel in)
    {
        name = in.readString();
        // Reads must follow writeToParcel's order exactly: name, woeid, region, country, then the
        // nested Location.
        woeid = in.readInt();
        regionName = in.readString();
        countryName = in.readString();
        // Passes Location's class loader so the nested Parcelable's class can be resolved. A null
        // location written by writeParcelable reads back as null.
        location = in.readParcelable(Location.class.getClassLoader());
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getWoeid()
    {
        return woeid;
    }

    public void setWoeid(int woeid)
    {
        this.woeid = woeid;
    }

    public String getRegionName()
    {
        return regionName;
    }

    public void setRegionName(String regionName)
    {
        this.regionName = regionName;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeInt(woeid);
        dest.writeString(regionName);
        dest.writeString(countryName);
        // The caller's flags go through unchanged to the nested Location's own writeToParcel.
        dest.writeParcelable(location, flags);
    }
}
