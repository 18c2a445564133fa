/*
 * Shows a two-step rating prompt. Choosing thumbs up or down selects that icon, deselects the
 * other, shows a matching message and changes which follow-up buttons are visible. Every thumb
 * choice, and the decline button, stores hasRated as true. The later button instead stores false
 * together with the current time as the last rating check. The follow-up buttons open the store
 * listing or the support mail screen, and each one dismisses the dialog.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.MailSupportActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class RatingDialogFragment extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_rating, container, false);

        final ImageView ivThumbsUp = (ImageView) v.findViewById(R.id.dialog_fragment_rating_thumps_up_iv);
        final ImageView ivThumbsDown = (ImageView) v.findViewById(R.id.dialog_fragment_rating_thumps_down_iv);
        final Button btnGoToSupport = (Button) v.findViewById(R.id.dialog_fragment_rating_go_to_support_btn);
        final Button btnNotRate = (Button) v.findViewById(R.id.dialog_fragment_rating_not_rate_btn);
        final TextView tvRateMsg = (TextView) v.findViewById(R.id.dialog_fragment_rating_text_tv);
        final Button btnGoToStore = (Button) v.findViewById(R.id.dialog_fragment_rating_go_to_store_btn);
        final Button btnLater = (Button) v.findViewById(R.id.dialog_fragment_rating_later_btn);

        ivThumbsDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the two thumbs mutually exclusive, so at most one is selected at a time.
                if (ivThumbsUp.isSelected() == true) {
                    ivThumbsUp.setSelected(false);
                }
                ivThumbsDown.setSelected(true);

                // A thumbs-down offers support instead of the store. Hiding the decline and store
                // buttons leaves support and the untouched later button as the ways forward.
                btnGoToSupport.setVisibility(View.VISIBLE);
                tvRateMsg.setVisibility(View.VISIBLE);
                tvRateMsg.setText(R.string.dialog_fragment_rating_dont_like_text);
                btnNotRate.setVisibility(View.GONE);
                btnGoToStore.setVisibility(View.GONE);

                // Stored as soon as a thumb is chosen, so closing the dialog afterwards without
                // pressing a follow-up button still counts as rated.
                SharedPreferencesManager.getInstance().saveHasRated(true);
            }
        });

        ivThumbsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ivThumbsDown.isSelected() == true) {
                    ivThumbsDown.setSelected(false);
                }
                ivThumbsUp.setSelected(true);

                tvRateMsg.setVisibility(View.VISIBLE);
                tvRateMsg.setText(R.string.dialog_fragment_rating_like_text);
                btnNotRate.setVisibility(View.GONE);
                btnGoToStore.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE hides the support button but keeps its space in the
                // layout.
                btnGoToSupport.setVisibility(View.INVISIBLE);

                SharedPreferencesManager.getInstance().saveHasRated(true);
            }
        });

        btnGoToStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchMarket();
                getDialog().dismiss();
            }
        });

        btnGoToSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extra passes the feedback string to MailSupportActivity. The host activity
                // is finished before the dialog is dismissed.
                Intent intent = new Intent(getActivity(), MailSupportActivity.class);
                intent.putExtra("FEEDBACK_I_LOCK_IT", getString(R.string.feedback_i_lock_it_app));
                getActivity().startActivity(intent);
                getActivity().finish();
                getDialog().dismiss();
            }
        });

        btnNotRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //save rate shared pref
                SharedPreferencesManager.getInstance().saveHasRated(true);

                getDialog().dismiss();
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //save current time as last rating check and mark as not rated
                SharedPreferencesManager.getInstance().saveLastRatingCheck(System.currentTimeMillis());
                SharedPreferencesManager.getInstance().saveHasRated(false);

                getDialog().dismiss();
            }
        });

        return v;
    }

    private void launchMarket() {
        // Builds a market details URI from this app's own package name and opens it with
        // ACTION_VIEW. If no installed app handles that scheme, ActivityNotFoundException is
        // caught and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

}
