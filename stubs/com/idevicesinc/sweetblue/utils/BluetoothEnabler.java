/*
 * Stand-in for the SweetBlue library (not its code): walks through the stages that scanning
 * needs. The stand-in has no user to ask, so it reports each stage as enabled, one event per
 * stage on the main looper, the last one done.
 */
package com.idevicesinc.sweetblue.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BluetoothEnabler {

    public static void start(Context context, final BluetoothEnablerFilter filter) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int stages = BluetoothEnablerFilter.Stage.values().length;
            for (int i = 1; i <= stages; i++) {
                filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(i == stages));
            }
        });
    }

    public interface BluetoothEnablerFilter {

        Please onEvent(BluetoothEnablerEvent e);

        class Please {
            Please() {
            }
        }

        class BluetoothEnablerEvent {
            private final boolean done;

            BluetoothEnablerEvent(boolean done) {
                this.done = done;
            }

            public boolean isDone() {
                return done;
            }

            public boolean isEnabled(Stage stage) {
                return true;
            }
        }

        enum Stage {
            LOCATION_PERMISSION,
            LOCATION_SERVICES
        }
    }

    public static class DefaultBluetoothEnablerFilter implements BluetoothEnablerFilter {
        @Override
        public Please onEvent(BluetoothEnablerEvent e) {
            return new Please();
        }
    }
}
