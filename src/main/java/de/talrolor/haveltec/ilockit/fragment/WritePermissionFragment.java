/*
 * Shows an intro page that asks for external storage write permission, with a skip link beside the
 * grant button. The button sends the request through the fragment, so the result comes back to
 * this fragment's onRequestPermissionsResult. Both the skip link and a granted request call
 * skip(2) on the host, which must be an IntroSetUpActivity or the cast throws ClassCastException.
 * A denied request is only logged, and the page stays visible so the user can try again or skip.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;

public class WritePermissionFragment extends Fragment {

    public static final String LOG_TAG = WritePermissionFragment.class.getName();

    /**
     * Request code that links the button's request to its result; results carrying any other code
     * are ignored.
     */
    private static final int MY_PERMISSION_WRITE_REQUEST_CODE = 31;

    public WritePermissionFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_write_permission, container, false);

        TextView tvSkip = (TextView) view.findViewById(R.id.fragment_write_permission_skip_tv);
        Button btnGivePermission = (Button) view.findViewById(R.id.fragment_write_permission_btn);

        btnGivePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_REQUEST_CODE);
            }
        });

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((IntroSetUpActivity) getActivity()).skip(2);
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_WRITE_REQUEST_CODE) {
            // An empty grantResults array counts as a denial, as does any first entry other than
            // PERMISSION_GRANTED; only the single requested permission is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "onRequestPermissionsResult: " + "WRITE GEHT KLAR");
                ((IntroSetUpActivity) getActivity()).skip(2);
            } else {
                Log.i(LOG_TAG, "onRequestPermissionsResult: " + "WRITE GEHT NICHT KLAR!");
            }
        }
    }
}
