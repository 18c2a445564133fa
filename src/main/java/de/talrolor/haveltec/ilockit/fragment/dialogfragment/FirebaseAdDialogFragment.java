/*
 * Shows an image loaded from a URL together with a button that opens a link, using the strings
 * passed to newInstance. newInstance stores the four strings in the argument bundle, and
 * onCreateView reads them back under the same keys, so the keys in both places must match. A
 * progress bar is shown while Picasso fetches the image, and its callback then reveals either the
 * image or the error text. The window's dimming is cleared at creation and again on every resume.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.talrolor.haveltec.ilockit.R;

public class FirebaseAdDialogFragment extends DialogFragment {

    /**
     * Builds the instance through the argument bundle so the strings are kept if the system
     * recreates the fragment; any of them may be null.
     */
    public static FirebaseAdDialogFragment newInstance(String imgUrl, String btnText, String btnUrl, String errorMessage) {
        FirebaseAdDialogFragment fragment = new FirebaseAdDialogFragment();
        Bundle args = new Bundle();
        args.putString("imageUrl", imgUrl);
        args.putString("buttonText", btnText);
        args.putString("buttonUrl", btnUrl);
        args.putString("dialogMessage", errorMessage);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String LOG_TAG = FirebaseAdDialogFragment.class.getName();

    public FirebaseAdDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_firebase_ad, container, false);

        // Leaves the screen behind the dialog at full brightness.
        getDialog().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final ImageView ivAdvertisement = rootView.findViewById(R.id.dialog_fragment_firebase_advertisment_iv);
        final Button btnAdvertisement = rootView.findViewById(R.id.dialog_fragment_firebase_advertisment_btn);
        Button btnClose = rootView.findViewById(R.id.dialog_fragment_firebase_close_btn);
        final ProgressBar progress = rootView.findViewById(R.id.dialog_fragment_firebase_advertisment_progressBar);
        final TextView tvError = rootView.findViewById(R.id.dialog_fragment_firebase_advertisment_error_tv);

        // Without arguments, no content is set and neither button gets a listener, so the buttons
        // do nothing.
        if (getArguments() != null) {
            Log.d(LOG_TAG, "onCreate: " + getArguments().getString("imageUrl"));

            // A null image URL skips loading entirely and shows dialogMessage as the error text
            // instead.
            if (getArguments().getString("imageUrl") != null) {
                Picasso.get().load(getArguments().getString("imageUrl")).into(ivAdvertisement, new Callback() {
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                        ivAdvertisement.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progress.setVisibility(View.GONE);
                        tvError.setVisibility(View.VISIBLE);
                        btnAdvertisement.setVisibility(View.GONE);
                    }
                });
            } else {
                tvError.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                tvError.setText(getArguments().getString("dialogMessage"));
            }

            btnAdvertisement.setText(getArguments().getString("buttonText"));
            // Opens buttonUrl in whatever app handles ACTION_VIEW for it, then closes the dialog.
            // Without an address, or with no app for it, the dialog only closes.
            btnAdvertisement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("buttonUrl")));
                        startActivity(intent);
                    } catch (NullPointerException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    getDialog().dismiss();
                }
            });
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the dim flag again after the base resume so the window is undimmed every time the
        // fragment returns to the foreground.
        getDialog().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
