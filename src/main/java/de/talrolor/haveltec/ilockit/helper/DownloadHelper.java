/*
 * Volley request that downloads a file and hands the raw response body to the listener.
 */
package de.talrolor.haveltec.ilockit.helper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The response type is byte[], so the body reaches the listener with no charset decoding. Volley
 * parses the response on a worker thread and calls deliverResponse on the main thread.
 */
public class DownloadHelper extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private HashMap<String, String> params;

    public DownloadHelper(int method, String url, Response.ErrorListener errorListener, Response.Listener<byte[]> listener, HashMap<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes this map as the body of POST or PUT requests. A null or empty map means
        // no body is sent.
        return params;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The cache headers parsed from the response decide whether Volley may store and reuse
        // these bytes.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
