/*
 * Parses a date or date-time string with parse, keeping the most specific java.time value it
 * yields, and format renders that value; format needs a successful parse first, since value starts
 * as null.
 */
package ZenveRa;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;

/**
 * Reads a date or date-time text (yyyy-MM-dd, optionally followed by 'T' or a space and a time,
 * and a zone offset) and writes it as yyyy-MM-ddTHH:mm:ss, followed by +hh:mm when an offset was
 * given.
 */
class DateNormalizer {
    private static final DateTimeFormatter INPUT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
            .optionalStart().appendOffsetId().optionalEnd()
            .toFormatter().withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter OUTPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("xxx");

    private TemporalAccessor value;

    /**
     * Trims, then turns every space into 'T', so '2015-03-04 10:20' reads as '2015-03-04T10:20',
     * but a space before an offset leaves a second 'T' and the text fails; '2015-03-04+01:00' has
     * no time, so parseBest falls through to LocalDate and the offset is dropped.
     */
    public void parse(String text) throws QbException {
        try {
            value = INPUT.parseBest(text.trim().replace(' ', 'T'),
                    OffsetDateTime::from, LocalDateTime::from, LocalDate::from);
        } catch (DateTimeParseException ex) {
            // STRICT resolving rejects impossible dates such as Feb 30; a failed parse throws
            // before value is assigned, so the earlier value stays.
            throw new QbException(104, "Invalid date value: " + text);
        }
    }

    public String format() {
        if (value instanceof OffsetDateTime) {
            OffsetDateTime t = ((OffsetDateTime) value).truncatedTo(ChronoUnit.SECONDS);
            // Seconds are truncated: '2015-03-04T10:20:30.5+02:00' gives
            // '2015-03-04T10:20:30+02:00', and with 'xxx' a 'Z' offset prints as '+00:00'.
            return OUTPUT.format(t) + OFFSET.format(t);
        }
        if (value instanceof LocalDate)
            return OUTPUT.format(((LocalDate) value).atStartOfDay());
        return OUTPUT.format(((LocalDateTime) value).truncatedTo(ChronoUnit.SECONDS));
    }
}
