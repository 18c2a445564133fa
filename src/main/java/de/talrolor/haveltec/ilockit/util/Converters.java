/*
 * Converts between epoch milliseconds and ZonedDateTime for Room, and turns time strings from the
 * lock into local date-times. All results use the fixed zone held in zone.
 */
package de.talrolor.haveltec.ilockit.util;

import android.arch.persistence.room.TypeConverter;

import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;

public class Converters {

    private static final String LOG_TAG = Converters.class.getName();

    /**
     * Public and not final, so reassigning it changes every conversion in this class.
     */
    public static ZoneId zone = ZoneId.of("Europe/Paris");
    /**
     * Accepts six digits for hours, minutes and seconds, then a decimal point and three or four
     * fraction digits, as in 081530.250. The fraction is required because its minimum width is 3.
     */
    private static DateTimeFormatter timeFormatter = new DateTimeFormatterBuilder()
            .appendPattern("HHmmss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 3, 4, true)
            .toFormatter(Locale.ROOT);

    /**
     * Converts value from database to a ZonedDateTime with timezone.
     *
     * @param value milliseconds of lock time from database.
     * @return ZonedDateTime with correct timezone.
     */
    @TypeConverter
    public static ZonedDateTime fromTimestampToZonedDateTime(Long value) {
        return value == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(value), zone).atZone(
                zone);
    }

    @TypeConverter
    public static Long zoneDateTimeToTimestamp(ZonedDateTime zonedDateTime) {

        return zonedDateTime == null ? null : zonedDateTime.toInstant().toEpochMilli();
    }

    /*
     * Converts the lock's UTC time to local time
     */
    public static ZonedDateTime utcToLocalTimeFromLock(String time) {
        // The date part is today's date in UTC, so the string is read as a UTC time on the current
        // UTC day. For example, 081530.250 becomes 08:15:30.25 UTC, which is 09:15:30.25 in winter
        // and 10:15:30.25 in summer in the fixed zone.
        org.threeten.bp.LocalTime localTime = org.threeten.bp.LocalTime.parse(time,
                timeFormatter);
        org.threeten.bp.LocalDate localDate = org.threeten.bp.LocalDate.now(org.threeten.bp.ZoneOffset
                .UTC);
        org.threeten.bp.LocalDateTime localDateTime = localDate.atTime(localTime);

        //Add UTC Offset to LocalDateTime
        org.threeten.bp.OffsetDateTime offsetDateTime = localDateTime.atOffset(org.threeten.bp
                .ZoneOffset.UTC);

        return offsetDateTime.atZoneSameInstant(zone);
    }
}
