/*
 * Converts between epoch milliseconds and ZonedDateTime in both directions, with null passing
 * through as null.
 */
package de.talrolor.haveltec.ilockit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jakewharton.threetenabp.AndroidThreeTen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.ZonedDateTime;

@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {

    @Before
    public void setUp() {
        // Loads the time-zone rules that the ZonedDateTime conversion needs, before each test.
        AndroidThreeTen.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void roundTripBetweenEpochMillisAndZonedDateTime() {
        long millis = 1_600_000_000_123L;
        ZonedDateTime time = Converters.fromTimestampToZonedDateTime(millis);

        // The result is placed in the Europe/Paris zone, so the hour read is local time there.
        assertEquals("Europe/Paris", time.getZone().getId());
        assertEquals(14, time.getHour());
        // The milliseconds survive the round trip, including the last 123.
        assertEquals(Long.valueOf(millis), Converters.zoneDateTimeToTimestamp(time));
        assertNull(Converters.fromTimestampToZonedDateTime(null));
        assertNull(Converters.zoneDateTimeToTimestamp(null));
    }
}
