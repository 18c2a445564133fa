/*
 * Inflates the second intro welcome page from a static layout and holds no state or listeners. The
 * false flag keeps the view detached so the host that manages the fragment can attach it.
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

public class IntroWelcomeTwoFragment extends Fragment {

    public IntroWelcomeTwoFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_welcome_two, container, false);
    }
}
