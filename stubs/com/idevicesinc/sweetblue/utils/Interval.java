/*
 * Stand-in for the SweetBlue library (not its code): a length of time.
 */
package com.idevicesinc.sweetblue.utils;

/**
 * A length of time in milliseconds, from fixed constants or a minute count.
 */
public class Interval {

    public static final Interval ONE_SEC = new Interval(1000);
    public static final Interval FIVE_SECS = new Interval(5000);
    public static final Interval TEN_SECS = new Interval(10000);
    public static final Interval INFINITE = new Interval(Long.MAX_VALUE);

    private final long millis;

    private Interval(long millis) {
        this.millis = millis;
    }

    public static Interval mins(int minutes) {
        return new Interval(minutes * 60000L);
    }

    public long millis() {
        return millis;
    }
}
