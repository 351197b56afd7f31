/*
 * Under Robolectric, Geocoder.getFromLocation reads the places file on every call and keeps the
 * row closest to the given coordinates. It returns that row as a single US-locale Address holding
 * the locality and the country name.
 */
package nl.valririo.HetWeer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder: answers the nearest place of the YQL replacement's data file, as the phone's would.
 */
@Implements(Geocoder.class)
public class ShadowNearestGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // The path is relative to the working directory; lines starting with # are skipped, and
        // other lines are tab-separated, with the name at index 1, the country at 3, latitude at 4
        // and longitude at 5.
        for (String line : Files.readAllLines(Paths.get("stubs/yql/places.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#"))
                continue;
            String[] place = line.split("\t");
            // Plain Euclidean distance in degrees, not great-circle distance, is used to order the
            // rows.
            double distance = Math.hypot(Double.parseDouble(place[4]) - latitude, Double.parseDouble(place[5]) - longitude);
            // The strict comparison keeps the first of two equally near rows.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = place;
            }
        }
        Address address = new Address(Locale.US);
        address.setLocality(nearest[1]);
        address.setCountryName(nearest[3]);
        // maxResults isn't used; exactly one address is returned.
        return Collections.singletonList(address);
    }
}
