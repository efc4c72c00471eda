package ZenveRa;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * A point in time as wall-clock time (a zone offset in parsed text is dropped, as the driver reads
 * qbXML dates). Written as 2024-01-15T10:00:00, the form SQL literals and qbXML dates take.
 */
public class TimeStamp {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private LocalDateTime time;

    public TimeStamp(Date date) {
        this.time = new Timestamp(date.getTime()).toLocalDateTime();
    }

    public static TimeStamp now() {
        return new TimeStamp(new Date());
    }

    /** Dates and times as ResultRows reads them: 2024-01-15, 2024-01-15 10:00:00.0, with an offset ... */
    public static TimeStamp parse(String text) throws java.sql.SQLException {
        return new TimeStamp(ResultRows.toTimestamp(text));
    }

    public Date getDate() {
        return Timestamp.valueOf(time);
    }

    /** Moves by seconds. */
    public void addOffset(int seconds) {
        time = time.plusSeconds(seconds);
    }

    /** Moves by days (ReplicateInterval's unit). */
    public void addInterval(int days) {
        time = time.plusDays(days);
    }

    public int compare(TimeStamp other) {
        return time.compareTo(other.time);
    }

    @Override
    public String toString() {
        return time.format(FORMAT);
    }
}
