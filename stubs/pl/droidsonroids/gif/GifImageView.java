/*
 * Stand-in for android-gif-drawable's GifImageView, not the library's code. The library is served, but its
 * view decodes through a native part that can't load on the JVM under Robolectric, so no page holding a GIF
 * view could open. The app only declares the view in its set-up layouts and calls setImageResource with PNGs,
 * which the library hands to ImageView anyway: this stand-in is that ImageView.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
