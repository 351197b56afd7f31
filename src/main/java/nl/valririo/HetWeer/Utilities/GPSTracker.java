/*
 * Finds the device's last known position, trying the GPS provider before the network provider, and
 * caches it in one field. getLatitude and getLongitude read that cached Location directly, so they
 * may only be called after canGetLocation has returned true. showSettingsAlert is separate from
 * this: it shows a dialog whose positive button opens the system's location settings.
 */
package nl.valririo.HetWeer.Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import nl.valririo.HetWeer.R;

/**
 * Reads the device's position from the GPS and network location providers.
 */
public class GPSTracker {
    private final LocationManager locationManager;
    /**
     * Once found, the position is never replaced, so later canGetLocation calls keep returning the
     * first fix.
     */
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Looks up the last known position, GPS first; the caller has checked the location permission
    public boolean canGetLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // The null check makes GPS win: a GPS fix skips the network provider. A disabled
            // provider, or one with no last fix, leaves location null so the loop tries the next
            // one.
            if (location == null && locationManager.isProviderEnabled(provider))
                location = locationManager.getLastKnownLocation(provider);
        }
        return location != null;
    }

    public double getLatitude() {
        // Throws NullPointerException while no position has been cached.
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    // Asks the user to turn location on in the system's settings
    public void showSettingsAlert(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.gps_settings_title));
        alertDialog.setMessage(context.getString(R.string.gps_settings_message));
        alertDialog.setPositiveButton(context.getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // A null listener makes Cancel simply dismiss the dialog.
        alertDialog.setNegativeButton(context.getString(android.R.string.cancel), null);
        alertDialog.show();
    }
}
