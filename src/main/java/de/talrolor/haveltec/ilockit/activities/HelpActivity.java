/*
 * Shows a help web page inside the drawer frame, with a progress bar that tracks page loading. The
 * URL comes from the "LINK_ID" extra when the intent has extras, or otherwise from the device
 * language: the English support page for English and the German helpdesk page for any other
 * language. JavaScript is enabled and navigation is handled by MyWebViewClient. Back steps through
 * the WebView history first and returns to HomeActivity once no earlier page is left.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.client.MyWebViewClient;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.Locale;

public class HelpActivity extends BaseNavigationDrawerActivity {
    private static final String LOG_TAG = HelpActivity.class.getName();
    private DrawerLayout drawer;
    private String link;
    private WebView myWebView;

    private SharedPreferencesManager sharedPreferencesManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        getSupportActionBar().setTitle(getString(R.string.activity_help));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        // Any extras bundle wins, even one without "LINK_ID", in which case link is whatever
        // getString returns for the missing key.
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            link = mBundle.getString("LINK_ID");
            Log.i(LOG_TAG, "onCreate: mBundle is not null " + link);
        } else if (Locale.getDefault().getDisplayLanguage().equals("English")) {
                Log.i(LOG_TAG, "IS ENGLISH");
                link = "https://www.lockmaker.example/en/service/support/";
            } else {
                link = "https://www.lockmaker.example/de/helpdesk/";
            }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        myWebView = (WebView) findViewById(R.id.webView);
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // At 100 the load is finished and the bar is hidden; any lower value, such as 35
                // when a new page starts, shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.loadUrl(link);

    }

    @Override
    public void onBackPressed() {
        // Steps back inside the WebView while it has history, and only leaves for HomeActivity
        // when there is none.
        if(myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            Intent homeIntent = new Intent(this,HomeActivity.class);
            startActivity(homeIntent);
            finish();
        }
    }





}
