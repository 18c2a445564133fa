/*
 * Callbacks for positive and negative dialog clicks and for a dialog completing with a tag and
 * arguments.
 */
package de.talrolor.haveltec.ilockit.interfaces;

import android.os.Bundle;

public interface AlertDialogListener {
    void positiveClick();

    void negativeClick();

    void onComplete(String tag, Bundle arguments);
}
