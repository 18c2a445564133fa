/*
 * Stand-in for play-services-maps' MapView, not the library's code. The library is served, but the
 * map it shows is drawn by Google Play services, a host program of the phone that these machines
 * lack. This view draws no map: it shows a plain placeholder, and getMapAsync hands its GoogleMap
 * stand-in, which keeps what the app puts on the map, to the callback on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
    }

    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
