/*
 * Stand-in for the SweetBlue library (not its code): asked after each failed bond attempt
 * whether to try again.
 */
package com.idevicesinc.sweetblue;

public interface BondRetryFilter {

    Please onEvent(RetryEvent e);

    class RetryEvent {
        private final BleDevice device;
        private final int retryAttempts;

        RetryEvent(BleDevice device, int retryAttempts) {
            this.device = device;
            this.retryAttempts = retryAttempts;
        }

        /**
         * Failed attempts so far, 1 after the first.
         */
        public int retryAttempts() {
            return retryAttempts;
        }

        public BleDevice device() {
            return device;
        }
    }

    class Please {
        final boolean retry;

        private Please(boolean retry) {
            this.retry = retry;
        }

        public static Please stop() {
            return new Please(false);
        }

        public static Please retry() {
            return new Please(true);
        }
    }
}
