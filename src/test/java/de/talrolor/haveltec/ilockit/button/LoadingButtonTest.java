/*
 * Runs the button's morph twice in a 480 by 480 parent. After each run it checks that the button
 * is back to its 300 by 120 size, text, clickability and square corners, so that a second run
 * starts from the same state.
 */
package de.talrolor.haveltec.ilockit.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadingButtonTest {

    @Test
    public void eachMorphEndsAsTheButtonItWasAndCanRunAgain() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        LoadingButton button = new LoadingButton(RuntimeEnvironment.getApplication());
        button.setText("Send");
        parent.addView(button, new FrameLayout.LayoutParams(300, 120));

        for (int run = 0; run < 2; run++) {
            // Measuring and laying out before each run gives the button real bounds for the
            // animation to start from.
            parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 480, 480);
            button.startAnimation();
            // One second of looper time lets the whole morph run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

            assertEquals(300, button.getLayoutParams().width);
            assertEquals(120, button.getLayoutParams().height);
            assertEquals("Send", button.getText().toString());
            assertTrue(button.isClickable());
            assertEquals(0, ((GradientDrawable) button.getBackground()).getCornerRadius(), 0);
        }
    }
}
