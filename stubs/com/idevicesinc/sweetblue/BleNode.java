/*
 * Stand-in for the SweetBlue library (not its code): holds the answer type of connection-fail
 * listeners.
 */
package com.idevicesinc.sweetblue;

public class BleNode {

    public interface ConnectionFailListener {

        /**
         * Whether the device tries to connect again after a failed attempt.
         */
        class Please {
            final boolean retry;

            private Please(boolean retry) {
                this.retry = retry;
            }

            public static Please retry() {
                return new Please(true);
            }

            public static Please doNotRetry() {
                return new Please(false);
            }
        }
    }
}
