/*
 * Inflates the first intro welcome page from a fixed layout, with no state or listeners. Passing
 * false leaves attaching the view to the parent to the framework, while the container still
 * supplies layout parameters.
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

public class IntroWelcomeOneFragment extends Fragment {

    public IntroWelcomeOneFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_welcome_one, container, false);
    }
}
