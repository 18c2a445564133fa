/*
 * Shows a dialog holding a map with an orange marker at one position, taken either from the
 * coordinates handed to newInstance or, when the fragment has no arguments, from the position
 * SharedPreferencesManager.loadGPS returns. onCreateView inflates the layout, starts the MapView
 * and requests the map, and the maps library later calls onMapReady, which places the marker and
 * animates the camera. The remaining lifecycle callbacks forward to the MapView. Both the close
 * icon and onDestroy re-enable HomeActivity's item when the host is a HomeActivity.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback{

    /**
     * Created in onCreateView; onResume, onPause, onDestroy and onLowMemory all dereference it, so
     * they rely on the view having been created first.
     */
    private MapView mapView;
    private GoogleMap googleMap;
    private SharedPreferencesManager sharedPreferencesManager;
    private static final String LOG_TAG = MapDialogFragment.class.getName();

    /**
     * Parameter order is longitude then latitude, the reverse of LatLng's constructor; onMapReady
     * reads both keys back and swaps them into LatLng(latitude, longitude). For example,
     * newInstance(13.4, 52.5) puts the marker at latitude 52.5, longitude 13.4.
     */
    public static MapDialogFragment newInstance(double longitude, double latitude) {
        MapDialogFragment myFragment = new MapDialogFragment();

        Bundle args = new Bundle();
        args.putDouble("MAP_DIALOG_LONGITUDE", longitude);
        args.putDouble("MAP_DIALOG_LATITUDE", latitude);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_fragment_map, container, false);
        // Removes the dimming of the screen behind the dialog; onResume repeats this each time the
        // dialog comes back.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Must be assigned before getMapAsync below, because onMapReady logs and may read the
        // stored position through this field.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        ImageView closeIv = (ImageView) v.findViewById(R.id.dialog_fragment_map_close_iv);
        mapView = (MapView) v.findViewById(R.id.dialog_fragment_map_mv);
        // A MapView needs its host's lifecycle events forwarded by hand; it is created with the
        // saved state and resumed at once so the map starts drawing while the dialog is shown.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // A failure here is only printed, so the map request below still goes ahead.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(this);


        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof HomeActivity) {
                    // Any NullPointerException or AndroidRuntimeException from re-enabling the
                    // item is printed, and the dialog is still dismissed afterwards.
                    try {
                        ((HomeActivity) getActivity()).item.setEnabled(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (AndroidRuntimeException e) {
                        e.printStackTrace();
                    }
                    getDialog().dismiss();
                } else {
                    getDialog().dismiss();
                }
            }
        });
        return v;
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        Log.i(LOG_TAG, "onMapReady: " + sharedPreferencesManager.loadGPS());

        this.googleMap = googleMap;
        // Removes any markers already on the map before the marker for this dialog is added.
        googleMap.clear();
        CameraPosition cameraPosition;


        // Arguments are set by newInstance; without them the position loaded from storage is used
        // for both the marker and the camera target.
        if (getArguments() != null) {
            googleMap.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(
                                    getArguments().getDouble("MAP_DIALOG_LATITUDE"),
                                    getArguments().getDouble("MAP_DIALOG_LONGITUDE")))
                             .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
            // Zoom 15 brings the camera close in on the same coordinates the marker was placed at.
            cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(getArguments().getDouble("MAP_DIALOG_LATITUDE"),
                                    getArguments().getDouble("MAP_DIALOG_LONGITUDE")))
                            .zoom(15).build();
        } else {
            googleMap.addMarker(
                    new MarkerOptions()
                            .position(sharedPreferencesManager.loadGPS())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
            cameraPosition = new CameraPosition.Builder()
                            .target(sharedPreferencesManager.loadGPS())
                            .zoom(15).build();
        }
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // On each device location change a marker is added at the position loaded from storage;
        // the reported Location itself is not used.
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                googleMap.addMarker(new MarkerOptions()
                        .position(sharedPreferencesManager.loadGPS()));
                Log.i("MAP", "new position " + sharedPreferencesManager.loadGPS().toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Same re-enable as the close icon, so the item is turned back on however the dialog goes
        // away; only NullPointerException is caught here.
        if (getActivity() instanceof HomeActivity) {
            try {
                ((HomeActivity) getActivity()).item.setEnabled(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
