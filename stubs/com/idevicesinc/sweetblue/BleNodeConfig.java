/*
 * Stand-in for the SweetBlue library (not its code): holds the reconnect filter type.
 */
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

public class BleNodeConfig {

    /**
     * Reconnect policy after a lost link. The stand-in lock never drops a link by itself, so the
     * policy is only kept in the config.
     */
    public static class DefaultReconnectFilter {
        public DefaultReconnectFilter(Interval shortTermRetryRate, Interval longTermRetryRate, Interval shortTermTimeout, Interval longTermTimeout) {
        }
    }
}
