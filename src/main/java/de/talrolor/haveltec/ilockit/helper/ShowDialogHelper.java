/*
 * Shows a DialogFragment under a tag, first removing any fragment already registered under that
 * tag in the same transaction.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Helper with a default factory method to show dialogs.
 */
public class ShowDialogHelper {

    public static void showDialog(DialogFragment dialogFragment, FragmentActivity activity, String tag) {
        try {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // Removing the old fragment leaves at most one dialog per tag.
            if (fragment != null) {
                ft.remove(fragment);
            }

            // Pressing back pops this transaction and dismisses the dialog.
            ft.addToBackStack(null);
            dialogFragment.show(ft, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
