/*
 * Keeps every link a page follows inside the same WebView by loading it there.
 */
package de.talrolor.haveltec.ilockit.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
