/*
 * Shows a fixed layout and holds no logic of its own.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.talrolor.haveltec.ilockit.R;

public class IntroWelcomeLoadBatteryFragment extends Fragment {

    /**
     * Returns the inflated layout without attaching it, because attachToRoot is false; the
     * fragment manager adds it to the container.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_intro_welcome_load_battery, container, false);
    }
}
