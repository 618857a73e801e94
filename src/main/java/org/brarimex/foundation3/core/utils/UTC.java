package org.brarimex.foundation3.core.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/** Dates as UTC strings; the parse methods return null for null or unparsable input. */
public final class UTC {

    private static final DateTimeFormatter NO_SEPARATORS = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SEPARATORS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    private UTC() {
    }

    /** 2015-01-02T10:10:10Z, or null for null. */
    public static String valueOf(Date date) {
        return date == null ? null : SEPARATORS.format(date.toInstant());
    }

    /** 20150102T101010Z, or null for null. */
    public static String valueOfNoSeparators(Date date) {
        return date == null ? null : NO_SEPARATORS.format(date.toInstant());
    }

    /** ISO 8601 with a zone: 2015-01-02T10:10:10Z or 2015-01-02T12:10:10+02:00 (fractions allowed). */
    public static Date parse(String value) {
        try {
            return value == null ? null : Date.from(OffsetDateTime.parse(value.trim()).toInstant());
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /** 20150102T101010Z. */
    public static Date parseNoSeparators(String value) {
        try {
            return value == null ? null : Date.from(Instant.from(NO_SEPARATORS.parse(value.trim())));
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /** ISO 8601 without a zone, 2015-01-02T10:10:10, read as UTC. */
    public static Date parseNoTimezone(String value) {
        try {
            return value == null ? null : Date.from(LocalDateTime.parse(value.trim()).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException ex) {
            return null;
        }
    }
}
