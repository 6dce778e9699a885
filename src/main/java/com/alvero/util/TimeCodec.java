package com.alvero.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Dates and times as the program shows, stores and exchanges them.
 */
public final class TimeCodec {
  /** Date and time with the zone offset, e.g. "2021-06-28 11:00:00 +0000". */
  public static final Formatter DATE_TIME = forPattern("yyyy-MM-dd HH:mm:ss Z");
  /** A date in words, e.g. "June 28, 2021". */
  public static final Formatter DATE_FORMAT = forPattern("MMMM d, yyyy");
  public static final Formatter DATE_ONLY = DATE_FORMAT;
  /** Date and time in words, e.g. "June 28, 2021 10:02". */
  public static final Formatter DISPLAY = forPattern("MMMM d, yyyy HH:mm");

  private TimeCodec() {
  }

  /**
   * Formats and parses instants with a pattern, in this machine's time zone unless the pattern
   * names the offset. Thread-safe.
   */
  public static final class Formatter {
    @NotNull
    private final DateTimeFormatter formatter;

    private Formatter(@NotNull final DateTimeFormatter formatter) {
      this.formatter = formatter;
    }

    @NotNull
    public String format(@NotNull final Instant instant) {
      return formatter.format(instant);
    }

    /**
     * @throws DateTimeParseException when the text does not match the pattern
     */
    @NotNull
    public Instant parse(@NotNull final String text) {
      return Instant.from(formatter.parse(text));
    }
  }

  @NotNull
  public static Formatter forPattern(@NotNull final String pattern) {
    return new Formatter(DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneId.systemDefault()));
  }

  @NotNull
  public static Instant now() {
    return Instant.now();
  }

  /**
   * Whole days in the duration, rounded down.
   */
  public static int toDays(final long millis) {
    return (int)TimeUnit.MILLISECONDS.toDays(millis);
  }

  /**
   * Days left in the duration, where a started day counts: 1 ms gives 1.
   */
  public static int toDaysLeft(final long millis) {
    return (int)((millis + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
  }

  public static long toMillis(final long days) {
    return TimeUnit.DAYS.toMillis(days);
  }

  /**
   * The instant as an ISO-8601 date-time in UTC, e.g. "2021-06-28T11:00:00.5Z".
   */
  @NotNull
  public static String formatMillis(final long millis) {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
  }

  /**
   * Parses an ISO-8601 date-time with an offset, e.g. "2021-06-28T13:00:00+02:00".
   *
   * @throws InvalidDataException when the text is not such a date-time
   */
  public static long parseMillis(@NotNull final String text) {
    try {
      return OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
    } catch (DateTimeParseException e) {
      throw new InvalidDataException("Not a date and time: " + text, e);
    }
  }
}
