/*
 * Builds a support e-mail from a subject, a message, a phone model and an Android version picked
 * from a spinner, and hands it to an e-mail app through the system chooser. The subject can be
 * filled in ahead from the FEEDBACK_I_LOCK_IT extra. The spinner uses its last entry as a hint,
 * which the adapter keeps out of the list. Sending needs a non-empty subject and message, and back
 * goes to HomeActivity instead of closing.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class MailSupportActivity extends BaseNavigationDrawerActivity {

    private static final String LOG_TAG = MailSupportActivity.class.getCanonicalName();

    private DrawerLayout drawer;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Stays "?" until the spinner reports a selection, so the mail can go out with an unknown
     * version.
     */
    private String androidVersion = "?";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_support);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // set toolbar title and subtitle
        getSupportActionBar().setTitle(getString(R.string.activity_mail_support));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        String[] androidVersions = {
                "KitKat (4.4 - 4.4.4)",
                "Lollipop (5.0 - 5.1.1)",
                "Marshmallow (6.0 - 6.0.1)",
                "Nougat (7.0 - 7.1.2)",
                "Oreo (8.0 - 8.1)",
                "Pie (9)"
        };

        final EditText etSubject = (EditText) findViewById(R.id.activity_mail_support_subject_et);
        final EditText etMessage = (EditText) findViewById(R.id.activity_mail_support_message_et);
        final EditText etMobileSmartphone = (EditText) findViewById(R.id.activity_mail_support_smartphone_et);

        TextInputLayout inputLayoutSubject = (TextInputLayout) findViewById(R.id.activity_mail_support_subject_textInputLayout);
        TextInputLayout inputLayoutMessage = (TextInputLayout) findViewById(R.id.activity_mail_support_message_textInputLayout);

        Button btnSend = (Button) findViewById(R.id.activity_mail_support_submit_btn);

        final Spinner androidVersionSpinner = (Spinner) findViewById(R.id.activity_mail_support_api_spinner);

        // A subject can be given ahead through the FEEDBACK_I_LOCK_IT extra; the user can still
        // edit it.
        if (getIntent().getExtras() != null) {
            etSubject.setText(getIntent().getExtras().getString("FEEDBACK_I_LOCK_IT"));
        }

        // the last item serves as hint and is hidden from the list
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                // Because getCount is one less than the real size, this position is the hint row:
                // with 6 versions plus the hint, getCount() is 6, which is the hint's index.
                if (position == getCount()) {
                    ((TextView) view.findViewById(android.R.id.text1)).setText("");
                    ((TextView) view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                }
                return view;
            }

            @Override
            public int getCount() {
                // Hiding the last item from the count keeps the hint out of the dropdown list.
                return super.getCount() - 1;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(androidVersions);
        // Added after the versions so that it is the last item, the one getCount hides.
        adapter.add(getString(R.string.select_android_api_version));

        androidVersionSpinner.setAdapter(adapter);
        // Selects the hint's index (6 here) so the closed spinner first shows the hint text.
        androidVersionSpinner.setSelection(adapter.getCount());

        androidVersionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the shown text of the chosen entry, for example "Oreo (8.0 - 8.1)", which
                // goes into the mail body as is.
                androidVersion = adapterView.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        etMessage.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        etSubject.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Both fields must be non-empty; the phone model field is optional and may be sent
                // empty.
                if (!etSubject.getText().toString().equals("") && !etMessage.getText().toString().equals("")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, etSubject.getText().toString());
                    // The body adds the phone model and Android version under the message, on
                    // separate lines after a blank line.
                    intent.putExtra(Intent.EXTRA_TEXT, etMessage.getText().toString() + "\n\nSmartphone: " + etMobileSmartphone.getText().toString() + "\nAndroid-Version: " + androidVersion);

                    try {
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        // Without an app that can send mail, the failure is only logged and the
                        // user sees nothing.
                        Log.e(LOG_TAG, ex.toString());
                    }

                } else {
                    // Only one error shows at a time: the subject is checked first, and the
                    // message error appears only once the subject is filled.
                    if (etSubject.getText().toString().equals("")) {
                        etSubject.setError(getString(R.string.error_mail_subject_empty));
                    } else if (etMessage.getText().toString().equals("")) {
                        etMessage.setError(getString(R.string.error_maiL_msg_empty));
                    }
                }
            }
        });
    }

    // show the home activity screen instead of closing the app
    @Override
    public void onBackPressed() {

        // Back opens HomeActivity and finishes this screen, so it does not return to the screen
        // that opened this one.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
