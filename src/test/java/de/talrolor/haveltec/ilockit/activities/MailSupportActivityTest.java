/*
 * Drives the mail support screen under Robolectric in two steps on one activity. A click with an
 * empty subject must only flag the subject field. A click once the subject is filled must start a
 * chooser that wraps a send intent, whose recipients, subject and body come from the form fields
 * and the selected Android version.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.Spinner;

import de.talrolor.haveltec.ilockit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MailSupportActivityTest {

    @Test
    public void sendRefusesAnEmptySubjectThenMailsTheFieldsToSupport() {
        MailSupportActivity activity = Robolectric.buildActivity(MailSupportActivity.class).setup().get();
        EditText subject = activity.findViewById(R.id.activity_mail_support_subject_et);
        ((EditText) activity.findViewById(R.id.activity_mail_support_message_et)).setText("It does not open");
        ((EditText) activity.findViewById(R.id.activity_mail_support_smartphone_et)).setText("Pixel 3");
        ((Spinner) activity.findViewById(R.id.activity_mail_support_api_spinner)).setSelection(5);
        // Runs pending main-looper work, such as the spinner's selection callback, before the
        // first click reads the form.
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.activity_mail_support_submit_btn).performClick();
        // An empty subject puts the error string on the subject field itself, and the next assert
        // checks that nothing was started.
        assertEquals(activity.getString(R.string.error_mail_subject_empty), subject.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        subject.setText("Lock");
        activity.findViewById(R.id.activity_mail_support_submit_btn).performClick();
        // The chooser is what gets started; the actual mail intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Lock", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the message, a blank line, then the phone and the Android version. Spinner
        // position 5 is expected to read Pie (9).
        assertEquals("It does not open\n\nSmartphone: Pixel 3\nAndroid-Version: Pie (9)", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
