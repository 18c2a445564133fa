/*
 * Supplies the set-up-app intro page by inflating a fixed layout with no state or listeners. The
 * container is used only for layout parameters, and the view is not attached here, so the fragment
 * manager can add it.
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

public class IntroWelcomeSetUpAppFragment extends Fragment {

    public IntroWelcomeSetUpAppFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_welcome_set_up_app, container, false);
    }
}
