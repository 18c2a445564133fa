/*
 * Shows installation tips followed by two links whose targets and labels come from string
 * resources.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;

/**
 * This Fragment is used to display an Intro tutorial and gives some tips and links for nice installation
 */

public class IntroWelcomeInstallationFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_welcome_installation, container, false);
        TextView text = (TextView) view.findViewById(R.id.textView12);
        // The tip text and two HTML anchors are joined into one string and parsed by
        // Html.fromHtml, so the tip resource may carry its own HTML tags.
        text.setText(Html.fromHtml(
                getString(R.string.intro_welcome_installation_text)
                + "<br /><a href=\"" + getString(R.string.montage_url) + "\">" + getString(R.string.to_video)+ "</a>"
                + "<br /><a href=\"" + getString(R.string.montage_url_plus) + "\">" + getString(R.string.to_video_plus)+ "</a>"));

        // Without LinkMovementMethod the anchors are drawn as links, but taps on them do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
