/*
 * Intro setup step that asks the user to exempt the app from battery optimization and then moves
 * the host IntroSetUpActivity on with skip(3). The button first calls
 * Check.checkBatteryOptimization. If that returns true, it advances at once. Otherwise it opens
 * the system exemption dialog under request code 33, and onActivityResult advances only when that
 * code returns RESULT_OK. The skip label always advances to the same page, so the flow goes on
 * whether or not the exemption was granted.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;
import de.talrolor.haveltec.ilockit.util.Check;

public class BatteryPermissionFragment extends Fragment {

    public static final String LOG_TAG = BatteryPermissionFragment.class.getName();
    /**
     * Matched in onActivityResult so that only the result of the battery dialog, or of its
     * fallback, can advance the flow.
     */
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_battery_permission, container, false);
        final TextView skip = (TextView) v.findViewById(R.id.fragment_battery_permission_skip_tv);
        Button btn = (Button) v.findViewById(R.id.fragment_battery_permission_btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {

                // Below API 23 the button does nothing, because both battery optimization settings
                // actions only exist from that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Check.checkBatteryOptimization(getContext())) {
                        ((IntroSetUpActivity) getActivity()).skip(3);
                    } else {
                        try {
                            startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                                              Uri.parse("package:" + getActivity().getPackageName())), MY_PERMISSION_BATTERY_REQUEST_CODE);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            // Fallback when no activity handles the direct request: it opens the
                            // general optimization list, where the user has to find the app, and
                            // its result comes back under the same request code.
                            startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), MY_PERMISSION_BATTERY_REQUEST_CODE);
                        }
                    }
                }
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IntroSetUpActivity) getActivity()).skip(3);
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MY_PERMISSION_BATTERY_REQUEST_CODE) {
            // A cancelled or failed result leaves the user on this page, where they can press the
            // button again or skip.
            if (resultCode == Activity.RESULT_OK) {
                ((IntroSetUpActivity) getActivity()).skip(3);
            }
        }
    }
}
