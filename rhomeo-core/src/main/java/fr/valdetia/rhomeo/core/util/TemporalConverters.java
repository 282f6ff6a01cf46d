/*
 * Converts between ZonedDateTime, LocalDate, epoch-millisecond longs and strings, as pairs of
 * converter classes whose inverse() returns a new converter for the opposite direction. Two static
 * helpers do the timestamp arithmetic, and going from milliseconds back to a date-time always
 * yields a zero UTC offset. String input is tried against a chain of forms in turn: a plain
 * integer timestamp, ISO zoned text, then separator-normalized text against year-first and
 * day-first patterns. Each string a converter writes is one its reverse converter reads.
 */
package fr.valdetia.rhomeo.core.util;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.sis.util.ObjectConverter;
import org.apache.sis.util.Static;
import org.apache.sis.util.UnconvertibleObjectException;

/**
 * Temporal conversion utility methods.
 */
public class TemporalConverters extends Static {

    /**
     * Used as date-part separator in a date string.
     */
    private static final char                        DEFAULT_SEPARATOR      = ':';

    /**
     * Matches a run of digits, then any single non-digit, then an optional sign. Replacing every
     * match turns each separator into ':', so one pattern set covers '-', '/', ' ', 'T' and the
     * like. For example 2017-03-15 10:20:30 becomes 2017:03:15:10:20:30, and trailing digits with
     * no separator after them stay as they are.
     */
    private static final Pattern                     SEPARATOR_PATTERN      = Pattern.compile("(\\d+)[^\\d](\\+|-)?");

    /**
     * Keeps the digits ($1), writes the default separator, then the captured sign ($2), which adds
     * nothing when no sign followed.
     */
    private static final String                      SEPARATOR_REPLACEMENT  = "$1" + DEFAULT_SEPARATOR + "$2";

    /**
     * {@link DateTimeFormatter} for date string formatted as "yyyy:MM:dd:H:m:s:xxx".
     */
    private static final DateTimeFormatter           YEAR_FIRST_DTF         = new DateTimeFormatterBuilder().parseLenient()
                                                                            .appendPattern("yyyy:M:d[:H:m:s][:xxx][:X][:Z][:0][:VV]")
                                                                            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0L)
                                                                            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L)
                                                                            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L)
                                                                            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0L)
                                                                            .toFormatter();

    /**
     * {@link DateTimeFormatter} for date string formatted as "dd:MM:yyyy:H:m:s:xxx".
     */
    private static final DateTimeFormatter           DAY_FIRST_DTF          = new DateTimeFormatterBuilder().parseLenient()
                                                        .appendPattern("d:M:yyyy[:H:m:s][:xxx][:X][:Z][:0][:VV]")
                                                        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0L)
                                                        .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L)
                                                        .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L)
                                                        .parseDefaulting(ChronoField.OFFSET_SECONDS, 0L)
                                                        .toFormatter();

    /**
     * {@link DateTimeFormatter} for date string formatted as "dd-MM-yyyy".
     */
    private static final DateTimeFormatter           DAY_FIRST_DF           = new DateTimeFormatterBuilder().parseLenient()
                                                        .appendPattern("d-M-yyyy").toFormatter();

    /**
     * Counts milliseconds since the epoch of the instant, so the zone only shifts the result:
     * 1970-01-01T01:00+01:00 gives 0.
     */
    public static long toTimestamp(ChronoZonedDateTime input) {
        return input.toInstant().toEpochMilli();
    }

    /**
     * Always uses a zero UTC offset, so 0 gives 1970-01-01T00:00Z. A round trip through
     * toTimestamp and fromTimestamp keeps the instant but not the original zone.
     */
    public static ZonedDateTime fromTimestamp(long time) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
    }

    public static class ZonedDateTime2Long extends AOC<ZonedDateTime, Long> {

        public ZonedDateTime2Long() {
            super(ZonedDateTime.class, Long.class);
        }

        /**
         * Converts the given ZonedDateTime to a timestamp.
         *
         * @param s The date to convert.
         * @return A timestamp associated to the given date.
         */
        @Override
        public Long apply(ZonedDateTime s) throws UnconvertibleObjectException {
            return toTimestamp(s);
        }

        @Override
        public ObjectConverter<Long, ZonedDateTime> inverse() throws UnsupportedOperationException {
            return new Long2ZonedDateTime();
        }

    }

    public static class Long2ZonedDateTime extends AOC<Long, ZonedDateTime> {

        public Long2ZonedDateTime() {
            super(Long.class, ZonedDateTime.class);
        }

        /**
         * Converts the given timestamp to a ZonedDateTime. This conversion is UTC based.
         *
         * @param s The date to convert as a timestamp.
         * @return The date associated to the input timestamp.
         */
        @Override
        public ZonedDateTime apply(Long s) throws UnconvertibleObjectException {
            return fromTimestamp(s);
        }

        @Override
        public ObjectConverter<ZonedDateTime, Long> inverse() throws UnsupportedOperationException {
            return new ZonedDateTime2Long();
        }

    }

    public static class String2ZonedDateTime extends AOC<String, ZonedDateTime> {

        public String2ZonedDateTime() {
            super(String.class, ZonedDateTime.class);
        }

        @Override
        public ZonedDateTime apply(String s) throws UnconvertibleObjectException {
            // First attempt: a string that Long.parseLong accepts is taken as epoch milliseconds,
            // so 20170315 is read as 20170315 ms after the epoch, not as a date.
            try {
                return fromTimestamp(Long.parseLong(s));
            } catch (NumberFormatException e) {
                try {
                    // Second attempt: full ISO zoned text such as
                    // 2017-03-15T10:20:30+01:00[Europe/Paris].
                    return ZonedDateTime.parse(s, DateTimeFormatter.ISO_ZONED_DATE_TIME);
                } catch (DateTimeParseException e1) {
                    DateTimeParseException parseException = e1;
                    // Keeps the number failure attached to the ISO failure, so the final error
                    // reports every attempt.
                    parseException.addSuppressed(e);

                    // Trying custom formatters
                    try {
                        // Last attempt: separators are normalized, then the year-first pattern is
                        // tried before the day-first one. For example 2017/03/15 becomes
                        // 2017:03:15, which YEAR_FIRST_DTF parses to midnight at offset zero,
                        // because missing time fields and offset default to 0.
                        return tryFormatters(SEPARATOR_PATTERN.matcher(s).replaceAll(SEPARATOR_REPLACEMENT),
                                YEAR_FIRST_DTF, DAY_FIRST_DTF);
                    }  catch (DateTimeParseException ex) {
                        parseException = ex;
                        parseException.addSuppressed(e1);
                        // The cause is the year-first failure; it carries as suppressed the
                        // day-first failure and the ISO failure, which in turn carries the number
                        // failure.
                        throw new UnconvertibleObjectException("No known format fit input : ".concat(s), parseException);
                    }
                }
            }
        }

        /**
         * Returns the parse of the first non-null formatter that succeeds. A null or empty array
         * falls back to the default ISO parse. If every entry is null, nothing is tried and an
         * UnconvertibleObjectException is thrown, which apply's DateTimeParseException catch does
         * not intercept. Otherwise the first failure is rethrown with the later ones suppressed.
         */
        private ZonedDateTime tryFormatters(String toConvert, DateTimeFormatter... formatters) throws DateTimeParseException {
            if (formatters == null || formatters.length < 1) {
                return ZonedDateTime.parse(toConvert);
            } else {
                ArrayList<DateTimeParseException> exceptions = new ArrayList<>();
                for (DateTimeFormatter format : formatters) {
                    try {
                        if (format == null) {
                           continue;
                        } else {
                            return ZonedDateTime.parse(toConvert, format);
                        }
                    } catch (DateTimeParseException e) {
                        exceptions.add(e);
                    }
                }

                if (exceptions.isEmpty()) {
                    throw new UnconvertibleObjectException("No format provided for conversion !");
                } else {
                    DateTimeParseException toThrow = exceptions.get(0);
                    for (int i = 1; i < exceptions.size(); i++) {
                        toThrow.addSuppressed(exceptions.get(i));
                    }
                    
                    throw toThrow;
                }
            }
        }

        @Override
        public ObjectConverter<ZonedDateTime, String> inverse() throws UnsupportedOperationException {
            return new ZonedDateTime2String();
        }

    }

    public static class String2LocalDate extends AOC<String, LocalDate> {

        public String2LocalDate() {
            super(String.class, LocalDate.class);
        }

        @Override
        public LocalDate apply(String object) throws UnconvertibleObjectException {
            // Day first date format by default
            try {
                // Tries d-M-yyyy first, such as 15-3-2017 or 15-03-2017, the form that
                // LocalDate2String writes.
                return LocalDate.parse(object, DAY_FIRST_DF);
            } catch (DateTimeParseException e) {
                try {
                    // Second try is ISO yyyy-MM-dd. Anything else goes through
                    // String2ZonedDateTime and keeps the date part at the parsed offset: a
                    // millisecond string yields its UTC date, and 2017/03/15 yields 2017-03-15. If
                    // that last step fails, its UnconvertibleObjectException propagates.
                    return LocalDate.parse(object);
                } catch (DateTimeParseException e2) {
                    // Using String2ZonedDateTime converter in order to use custom pattern
                    return new String2ZonedDateTime().apply(object).toLocalDate();
                }
            }
        }

        @Override
        public ObjectConverter<LocalDate, String> inverse() throws UnsupportedOperationException {
            return new LocalDate2String();
        }

    }

    public static class ZonedDateTime2String extends AOC<ZonedDateTime, String> {

        public ZonedDateTime2String() {
            super(ChronoZonedDateTime.class, String.class);
        }

        @Override
        public String apply(ZonedDateTime s) throws UnconvertibleObjectException {
            // Writes epoch milliseconds as a decimal string, so 1970-01-01T00:00Z gives "0".
            // String2ZonedDateTime reads this number first and returns the same instant at UTC.
            return String.valueOf(toTimestamp(s));
        }

        @Override
        public ObjectConverter<String, ZonedDateTime> inverse() throws UnsupportedOperationException {
            return new String2ZonedDateTime();
        }
    }

    public static class LocalDate2String extends AOC<LocalDate, String> {

        public LocalDate2String() {
            super(LocalDate.class, String.class);
        }

        @Override
        public String apply(LocalDate object) throws UnconvertibleObjectException {
            try {
                // Single-letter fields are not zero padded, so 2017-03-05 gives 5-3-2017. If
                // formatting throws, the ISO text 2017-03-05 is returned instead, which
                // String2LocalDate also reads.
                return object.format(DAY_FIRST_DF);
            } catch (DateTimeException e) {
                return object.toString();
            }
        }

        @Override
        public ObjectConverter<String, LocalDate> inverse() throws UnsupportedOperationException {
            return new String2LocalDate();
        }

    }
}
