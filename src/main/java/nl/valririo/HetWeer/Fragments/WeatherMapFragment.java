package nl.valririo.HetWeer.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import nl.valririo.HetWeer.Activities.MainActivity;
import nl.valririo.HetWeer.Models.WeatherCondition;
import nl.valririo.HetWeer.R;
import nl.valririo.HetWeer.Utilities.WeatherUtilities;

/**
 * Fragment for rendering a map view.
 */
public class WeatherMapFragment extends SupportMapFragment implements OnMapReadyCallback
{
    private View view;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Before a new view is built, any earlier view is detached from its old parent, because a
        // view that still has a parent cannot be added to another container.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // If inflating fails, the view from the previous call is returned again. On the first call
        // that view is still null.
        try {
            view = inflater.inflate(R.layout.mapfragment, container, false);
        }
        catch (InflateException e) {
            /* inflating failed, keep the existing view */
        }

        // The map is a child fragment inside the inflated layout. onMapReady runs later through
        // this callback; if the child is not found, map stays null and initMapView never runs.
        SupportMapFragment map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
        if (map != null) {
            map.getMapAsync(this);
        }

        return view;
    }

    /**
     * Initiate the map view
     */
    private void initMapView()
    {
        final MainActivity mainActivity = (MainActivity) getActivity();

        // Taps on the map are only handled when a network is available at setup; the weather
        // rendering below runs either way.
        if (map != null && mainActivity.networkAvailable()) {
            /* If the map can be clicked, lookup the weather at the clicked coordinates */
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng coordinates) {
                    // Old markers are removed so only the tapped point is marked. It shows a
                    // loading text until the weather for it arrives.
                    map.clear();
                    map.addMarker(new MarkerOptions()
                                          .position(coordinates)
                                          .title(getResources().getString(R.string.loading_message))
                                          .snippet(getResources().getString(R.string.loading_message)));
                    mainActivity.getWeatherForClickedCoordinates(coordinates);
                }
            });
        }

        // Existing weather is only drawn once it is marked as initiated.
        WeatherCondition weatherCondition = mainActivity.getWeatherCondition();

        /* If the weather condition is already initiated, render it */
        if (weatherCondition != null && weatherCondition.isInitiated()) {
            renderWeatherCondition(weatherCondition);
        }

        /* Hide the wind text box if there is no wind text */
        TextView windTextView = (TextView) view.findViewById(R.id.windspeed);
        LinearLayout windTextWrapperLinearLayout = (LinearLayout) view.findViewById(R.id.windspeedwrapper);
        // The wind text can still be blank here; trim also treats whitespace-only text as blank.
        if (windTextView.getText().toString().trim().equals("")) {
            windTextWrapperLinearLayout.setVisibility(View.GONE);
        } else {
            windTextWrapperLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Render the given weather data on the map and in the view
     * Show an info window with the weather data and the wind direction arrow.
     *
     * @param weatherCondition The weather data to render
     */
    public void renderWeatherCondition(final WeatherCondition weatherCondition)
    {
        // Nothing is drawn until onMapReady has set the map.
        if (map != null) {
            /* Initiate the info window with weather data that is displayed when a marker is clicked */
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker arg0) {
                    // Returning null keeps the default window frame and uses getInfoContents for
                    // the inside.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.infowindow, null);

                    TextView title = (TextView) layout.findViewById(R.id.title);
                    TextView snippet = (TextView) layout.findViewById(R.id.snippet);
                    ImageView weatherIcon = (ImageView) layout.findViewById(R.id.image);

                    title.setText(marker.getTitle());
                    snippet.setText(marker.getSnippet());
                    weatherIcon.setImageResource(
                            WeatherUtilities.getWeatherIcon(weatherCondition.getWeatherCode()));

                    return layout;
                }
            });

            LatLng coordinates = new LatLng(weatherCondition.getWeatherLocation().getLocation().getLatitude(),
                                            weatherCondition.getWeatherLocation().getLocation().getLongitude());

            // This also removes the loading marker placed by a map click.
            map.clear();

            Marker marker = map.addMarker(new MarkerOptions()
                                                  .position(coordinates)
                                                  .title(weatherCondition.getWeatherLocation().getName())
                                                  .snippet(weatherCondition.getTemperature() + "°, " +
                                                                   weatherCondition.getWeatherDescription()));
            // Opens the weather info at once, without needing a tap on the marker.
            marker.showInfoWindow();

            /* Rotate the wind direction image when the map is rotated */
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // The bearing is negated so the arrow turns against the map: a map turned 30
                    // degrees gives the arrow -30.
                    setWindDirectionView(-cameraPosition.bearing, weatherCondition);
                }
            });

            /* Ensure zoom level is at least a certain amount */
            float zoomLevel = map.getCameraPosition().zoom;
            // Zoom is only raised, never lowered: 5 becomes 8, while 12 stays 12.
            int zoomLowerBound = 8;
            if (zoomLevel < zoomLowerBound) {
                zoomLevel = zoomLowerBound;
            }

            /* Animate the zoom and move to the weather location */
            CameraPosition newPos = new CameraPosition(coordinates, zoomLevel, 0, 0);
            // Tilt and bearing are reset to 0 and the move takes 1000 ms.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(newPos), 1000, null);

            /* Set the wind direction view for an unrotated map */
            setWindDirectionView(0, weatherCondition);
        }
    }

    /**
     * Set the correct image for the wind direction and speed
     *
     * @param bearing          The bearing of the map
     * @param weatherCondition The weather data containing the wind direction and speed
     */
    private void setWindDirectionView(float bearing, WeatherCondition weatherCondition)
    {
        /* Get the correct direction arrow for the current location and show it */
        int windDirectionImageResource = WeatherUtilities
                .getBlackWindDirectionImageResource(weatherCondition.getWindDegrees());
        // This requires the view from onCreateView to exist.
        ImageView windDirectionImageView = (ImageView) view.findViewById(R.id.winddirectionimage);
        windDirectionImageView.setImageResource(windDirectionImageResource);

        /* Rotate the image to the correct angle */
        Matrix matrix = new Matrix();

        // The image matrix only takes effect with the MATRIX scale type.
        windDirectionImageView.setScaleType(ImageView.ScaleType.MATRIX);

        // The image turns around its centre, with the centre from integer division. If the image
        // has not been laid out yet, width and height are 0 and it turns around its top-left
        // corner.
        matrix.postRotate(bearing, windDirectionImageView.getWidth() / 2, windDirectionImageView.getHeight() / 2);

        windDirectionImageView.setImageMatrix(matrix);

        /* Append the wind direction and speed to the view */
        TextView windTextView = (TextView) view.findViewById(R.id.windspeed);

        /* Get the correct unit to display (km, mph, or Beaufort) */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "k" is used when no unit was chosen. Any other unknown value leaves the suffix empty.
        String windUnit = sharedPrefs.getString("wind_speed_unit", "k");

        String suffix = "";
        switch (windUnit) {
            case "k":
                suffix = getString(R.string.kph);
                break;
            case "m":
                suffix = getString(R.string.mph);
                break;
            case "b":
                suffix = getString(R.string.bft);
                break;
        }

        windTextView.setText(
                WeatherUtilities.getWindSpeed(weatherCondition.getWindSpeed(), getActivity()) + " " + suffix);

        /* Hide wind text box if there is no wind text */
        LinearLayout windTextWrapperLinearLayout = (LinearLayout) view.findViewById(R.id.windspeedwrapper);
        // The text always contains the joining space, so trim is what lets an empty speed with an
        // empty suffix count as blank.
        if (windTextView.getText().toString().trim().equals("")) {
            windTextWrapperLinearLayout.setVisibility(View.GONE);
        } else {
            windTextWrapperLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the map and start the initiation callback.
     *
     * @param googleMap The map to use in the map view
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The map is stored before initMapView, since that method and renderWeatherCondition do
        // nothing while map is null.
        this.map = googleMap;
        initMapView();
    }
}
