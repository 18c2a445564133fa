/*
 * Intro setup step that asks for fine location permission at runtime and, once it is granted,
 * moves the host IntroSetUpActivity on with skip(1). The button issues the request with code 91.
 * The framework answers through onRequestPermissionsResult, which looks only at the first grant
 * result because only one permission is requested.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;

public class GPSPermissionFragment extends Fragment {

    public static final String LOG_TAG = GPSPermissionFragment.class.getName();

    /**
     * Identifies this fragment's request in onRequestPermissionsResult; results for any other code
     * fall through the switch and are ignored.
     */
    private static final int MY_PERMISSION_GPS_REQUEST_CODE = 91;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gps_permission, container, false);

        Button btn = (Button) v.findViewById(R.id.fragment_gps_permission_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_GPS_REQUEST_CODE);
            }
        });

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_GPS_REQUEST_CODE: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial just like an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOG_TAG, "onRequestPermissionsResult: GPS GEHT KLAR");
                    ((IntroSetUpActivity) getActivity()).skip(1);
                } else {
                    // A denial is only logged, and the page stays put so the user can tap the
                    // button and ask again.
                    Log.i(LOG_TAG, "onRequestPermissionsResult: GPS GEHT NICHT KLAR!");
                }
                break;
            }
        }
    }
}
