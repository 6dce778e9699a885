/*
 * Turns raw longs (counts, byte sizes, durations in milli-, micro- or nanoseconds, percentages and
 * timestamps) into short US-English display strings for charts and tables. formatValue routes a
 * value by its ChartScale unit to one of the helpers, and most helpers end in format/formatSigned,
 * formatWithOneDecimalDigit or formatDate. These share the static NUMBER_FORMAT,
 * ONE_DECIMAL_DIGIT_FORMAT and date formatters, and lock each one while using it. The public
 * fieldPosition switches every such helper to the overload that records field bounds and writes
 * into a per-thread StringBuffer. The 12- or 24-hour patterns are chosen once, when the static
 * date-format fields are initialized.
 */
package com.alvero.ak.telemetry;

import com.alvero.ThreadLocalBuffers;
import com.alvero.ak.ad.graph.UnitLabels;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ValueFormatter {
   /**
    * Pattern "###.#" keeps at most one fraction digit and drops a zero fraction, so 1.5 prints
    * "1.5" but 15.0 prints "15"; US symbols keep the dot as the decimal separator whatever the
    * default locale.
    */
   @NotNull private static final DecimalFormat ONE_DECIMAL_DIGIT_FORMAT = new DecimalFormat("###.#", DecimalFormatSymbols.getInstance(Locale.US));
   @NotNull private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance(Locale.US);
   /**
    * Shared by all threads and read afresh on each call; when non-null, numbers and dates go
    * through the FieldPosition overloads, which fill in this object's field bounds and build the
    * text in a per-thread StringBuffer.
    */
   @Nullable public static FieldPosition fieldPosition;
   public static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);

   @NotNull
   public static String formatNonNegative(long i) {
      return i >= 0 ? format(i) : "n/a";
   }

   @NotNull
   public static String orNa(@Nullable String s) {
      String s1 = StringUtils.orDefault(s, "n/a");
      if (s1 == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s1;
      }
   }

   @NotNull
   public static String formatSeconds(long durationMillis) {
      String s = formatDurationFull(durationMillis, TimeUnit2.SECONDS);
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   @NotNull
   public static String formatTimeOfDay(long timestampMillis, TimeUnit2 fractionSize) {
      // HOURS and MINUTES resolution shows hours and minutes only, and any other unit adds
      // seconds.
      String s = formatDate(fractionSize != TimeUnit2.HOURS && fractionSize != TimeUnit2.MINUTES ? timeFormat : shortTimeFormat, timestampMillis);
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   @NotNull
   public static String formatDurationFull(long duration, @NotNull TimeUnit2 smallestUnit) {
      if (smallestUnit == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (duration < 0) {
         return "n/a";
      } else {
         // Millis are truncated to whole seconds here; the millisecond part is recovered from the
         // original duration only in the MILLIS branch.
         long rest = duration / 1000;
         long days = rest / 3600 / 24;
         rest -= days * 3600 * 24;
         long hours = rest / 3600;
         rest -= hours * 3600;
         long minutes = rest / 60;
         rest -= minutes * 60;
         // The checks on sb.length() below treat this builder as empty at entry, and use its
         // length to tell whether a larger part has already been written.
         StringBuilder sb = ThreadLocalBuffers.getThreadStringBuilder();
         if (days != 0) {
            sb.append(days);
            sb.append('d');
         }
         // A higher part forces the lower ones to appear, so 1 day and 5 minutes shows 0h between
         // them instead of skipping it.
         if (hours != 0 || days != 0) {
            StringUtils.appendSeparator(sb, ' ');
            sb.append(hours);
            sb.append('h');
         }
         if (smallestUnit != TimeUnit2.HOURS) {
            if (minutes != 0 || hours != 0 || days != 0) {
               StringUtils.appendSeparator(sb, ' ');
               sb.append(minutes);
               sb.append('m');
            }
            if (smallestUnit == TimeUnit2.SECONDS) {
               // Seconds are written when non-zero or when nothing else was written, so 0 gives
               // "0s" rather than an empty string.
               if (rest > 0 || sb.length() == 0) {
                  StringUtils.appendSeparator(sb, ' ');
                  sb.append(rest);
                  sb.append('s');
               }
            } else if (smallestUnit == TimeUnit2.MILLIS) {
               // Here seconds also appear as "0s" once a larger part exists, so 60000 gives 1m and
               // 0s with no ms part, while 5 gives only "5ms" because no seconds are written when
               // both the seconds and the builder are empty.
               if (rest > 0 || sb.length() > 0) {
                  StringUtils.appendSeparator(sb, ' ');
                  sb.append(rest);
                  sb.append('s');
               }
               // The remainder is taken from the full duration, because rest now holds seconds.
               rest = duration % 1000;
               if (rest > 0 || sb.length() == 0) {
                  StringUtils.appendSeparator(sb, ' ');
                  sb.append(rest);
                  sb.append("ms");
               }
            }
         }
         String ret = sb.toString();
         if (ret == null) {
            throw new IllegalStateException("Method must not return null");
         } else {
            return ret;
         }
      }
   }

   @NotNull
   public static String formatMicros(long microsValue) {
      if (microsValue < 0) {
         return "n/a";
      } else {
         // Grouped with US separators and suffixed with the micro sign, e.g. 12345 gives
         // "12,345µs".
         String ret = format(microsValue) + "\u00b5s";
         if (ret == null) {
            throw new IllegalStateException("Method must not return null");
         } else {
            return ret;
         }
      }
   }

   /**
    * The input is in nanoseconds: each 1000 counts as one microsecond. Below 1000 it prints "0µs" and up to 999999
    * it prints whole µs (45000 gives "45µs"). From 1000000 on, it divides down to milliseconds:
    * 1500000000 gives "1s 500ms".
    */
   @NotNull
   public static String formatNanosScaled(long value) {
      if (value < 0) {
         return "n/a";
      } else {
         if (value >= 1000L) {
            String s;
            if (value < 1000 * 1000L) {
               long micros = value / 1000;
               // Copied to a local so the null check and the use see the same object even if
               // another thread changes the static field.
               FieldPosition position = fieldPosition;
               if (position == null) {
                  // DecimalFormat keeps mutable state and is not safe for concurrent use, so each
                  // use holds the formatter's lock.
                  synchronized (NUMBER_FORMAT) { s = NUMBER_FORMAT.format(micros) + "\u00b5s"; }
                  if (s != null) {
                     return s;
                  }
               } else {
                  StringBuffer stringBuffer = ThreadLocalBuffers.getThreadStringBuffer();
                  synchronized (NUMBER_FORMAT) { NUMBER_FORMAT.format(micros, stringBuffer, position); }
                  stringBuffer.append("\u00b5s");
                  s = stringBuffer.toString();
                  if (s != null) {
                     return s;
                  }
               }
            } else {
               // Divides nanoseconds down to milliseconds, truncating anything below one
               // millisecond.
               String scaled = formatDurationFull(value / 1000 / 1000, TimeUnit2.MILLIS);
               if (scaled != null) {
                  return scaled;
               }
            }
         } else {
            return "0\u00b5s";
         }
      }
      
      throw new IllegalStateException("Method must not return null");
   }

   @NotNull
   public static String formatSecondsPrecise(long duration) {
      // Whole seconds plus a three-digit millisecond fraction, e.g. 1234 gives "1.234s".
      String s = duration / 1000 + formatMillisFraction(duration) + "s";
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   @NotNull
   public static String formatDurationVerbose(long duration) {
      long rest = duration / 1000;
      long days = rest / 3600 / 24;
      rest -= days * 3600 * 24;
      long hours = rest / 3600;
      rest -= hours * 3600;
      long minutes = rest / 60;
      rest -= minutes * 60;
      StringBuilder sb = new StringBuilder();
      if (days != 0) {
         sb.append(format(days));
         sb.append("d ");
      }
      if (hours != 0 || days != 0) {
         sb.append(format(hours));
         sb.append("h ");
      }
      if (minutes != 0 || hours != 0 || days != 0) {
         sb.append(format(minutes));
         sb.append("m ");
      }
      sb.append(format(rest));
      sb.append(formatMillisFraction(duration));
      sb.append("s");
      String s = sb.toString();
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   @NotNull
   public static String formatMemory(long counter) {
      if (counter < 0) {
         return "n/a";
      } else if (counter == 1) {
         return "1 byte";
      } else {
         int unit = 1024;
         if (counter < unit) {
            String s = formatWithOneDecimalDigit(counter, " bytes");
            if (s != null) {
               return s;
            }
         } else {
            // unit now holds one MB, so unit / 1024.0 is one KB: 1536 gives 1.5, shown as "1.5
            // KB", and 20000 gives 19.53, cut to "19 KB".
            unit *= 1024;
            if (counter < unit) {
               String s = formatWithOneDecimalDigit(roundAbove10(counter, unit / 1024.0), " KB");
               if (s != null) {
                  return s;
               }
            } else {
               // unit now holds one GB, so unit / 1024.0 is one MB.
               unit *= 1024;
               if (counter < unit) {
                  String s = formatWithOneDecimalDigit(roundAbove10(counter, unit / 1024.0), " MB");
                  if (s != null) {
                     return s;
                  }
               } else {
                  // From 1 GB up the value is not cut to a whole number, so 15 GB still goes
                  // through the one-digit pattern and prints "15 GB".
                  String s = formatWithOneDecimalDigit(counter / (double) unit, " GB");
                  if (s != null) {
                     return s;
                  }
               }
            }
         }
      }
      throw new IllegalStateException("Method must not return null");
   }

   @NotNull
   public static String formatMegabytes(long bytes) {
      if (bytes < 0) {
         return "n/a";
      } else {
         // Integer division truncates, so anything from 1 MB up to just under 2 MB prints as "1
         // MB".
         String s = format(bytes / (1024 * 1024)) + " MB";
         if (s == null) {
            throw new IllegalStateException("Method must not return null");
         } else {
            return s;
         }
      }
   }

   /**
    * Values above 10 are cut to whole numbers so only small scaled values keep a fraction digit;
    * exactly 10 stays 10.0 and prints as "10".
    */
   private static double roundAbove10(long l, double unit) {
      double ret = l / unit;
      if (ret > 10) {
         return (int)ret;
      } else {
         return ret;
      }
   }

   private static String formatWithOneDecimalDigit(double dec, @NotNull String suffix) {
      if (suffix == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else {
         FieldPosition position = fieldPosition;
         if (position == null) {
            synchronized (ONE_DECIMAL_DIGIT_FORMAT) { return ONE_DECIMAL_DIGIT_FORMAT.format(dec) + suffix; }
         } else {
            StringBuffer sb = ThreadLocalBuffers.getThreadStringBuffer();
            synchronized (ONE_DECIMAL_DIGIT_FORMAT) { ONE_DECIMAL_DIGIT_FORMAT.format(dec, sb, position); }
            sb.append(suffix);
            return sb.toString();
         }
      }
   }

   @NotNull
   public static String formatCountScaled(long counter) {
      if (counter < 0) {
         return "n/a";
      } else {
         if (counter < 1000) {
            String s = format(counter);
            if (s != null) {
               return s;
            }
         } else if (counter < 1000 * 1000) {
            String s = formatWithOneDecimalDigit(roundAbove10(counter, 1000.0), " K");
            if (s != null) {
               return s;
            }
         } else {
            String s = formatWithOneDecimalDigit(roundAbove10(counter, 1000.0 * 1000.0), " M");
            if (s != null) {
               return s;
            }
         }
         throw new IllegalStateException("Method must not return null");
      }
   }

   @NotNull
   public static String formatMemoryAuto(long value) {
      // Positive values under 1 MB print as a bare grouped number with no unit, e.g. 524288 gives
      // "524,288"; zero goes to formatMemory and prints "0 bytes", negatives print "n/a".
      if (value > 0 && value < 1024 * 1024) {
         String s = format(value);
         if (s != null) {
            return s;
         }
      } else {
         String s = formatMemory(value);
         if (s != null) {
            return s;
         }
      }
      throw new IllegalStateException("Method must not return null");
   }

   @NotNull
   public static String formatPercentOf(long counter, long total, boolean percentSpace) {
      // A zero total shows "0%" instead of dividing by zero.
      if (total == 0) {
         String s = formatPercent(0, percentSpace);
         if (s != null) {
            return s;
         }
      } else {
         // Integer division truncates, so 1 of 3 gives 33, shown as "33%".
         String s = formatPercent(counter * 100 / total, percentSpace);
         if (s != null) {
            return s;
         }
      }
      throw new IllegalStateException("Method must not return null");
   }

   @NotNull
   private static String formatPercent(long percent, boolean percentSpace) {
      StringBuilder sb = new StringBuilder();
      sb.append(format(percent));
      if (percentSpace) {
         sb.append(" %");
      } else {
         sb.append('%');
      }
      String ret = sb.toString();
      if (ret == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return ret;
      }
   }

   @NotNull
   public static String formatValue(long value, @NotNull ChartScale unit) {
      if (unit == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (value < 0 && Boolean.getBoolean("yjp.accept.invalid.values")) {
         String s = value + " (invalid)";
         if (s != null) {
            return s;
         }
      } else {
         if (value < 0) {
            Assertions.assertionFailed();
         }
         switch (unit) {
            case ABSOLUTE: {
               String s = format(value);
               if (s != null) {
                  return s;
               }
               break;
            }
            case ABSOLUTE_PER_SEC: {
               String s = format(value) + "/s";
               if (s != null) {
                  return s;
               }
               break;
            }
            case ABSOLUTE_SCALABLE: {
               String s = formatCountScaled(value);
               if (s != null) {
                  return s;
               }
               break;
            }
            case ABSOLUTE_SCALABLE_PER_SEC: {
               String s = formatCountScaled(value) + "/s";
               if (s != null) {
                  return s;
               }
               break;
            }
            case PERCENT: {
               String s = formatPercent(value, false);
               if (s != null) {
                  return s;
               }
               break;
            }
            case BYTE: {
               String s = formatMemory(value);
               if (s != null) {
                  return s;
               }
               break;
            }
            case BYTES_PER_SEC: {
               String s = formatMemory(value) + "/s";
               if (s != null) {
                  return s;
               }
               break;
            }
            case MS: {
               // Whole seconds use SECONDS so no "0ms" tail appears: 90000 gives 1m 30s, while
               // 1500 uses MILLIS and gives 1s 500ms; 0 counts as whole seconds and gives "0s".
               String ret = formatDurationFull(value, value % 1000 == 0 ? TimeUnit2.SECONDS : TimeUnit2.MILLIS);
               if (ret != null) {
                  return ret;
               }
               break;
            }
            case MKS: {
               String s = formatMicros(value);
               if (s != null) {
                  return s;
               }
               break;
            }
            default:
               throw new UnexpectedTypeException(unit);
         }
      }
      throw new IllegalStateException("Method must not return null");
   }

   /**
    * Accepts only the four count units; per-second variants always use the plural label, and the
    * others use the singular label only for exactly 1.
    */
   public static String formatValueWithUnits(long value, @NotNull ChartScale unit, @NotNull UnitLabels units) {
      if (unit == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (units == null) {
         throw new IllegalArgumentException("Parameter 3 must not be null");
      } else {
         if (value < 0) {
            Assertions.assertionFailed();
         }
         switch (unit) {
            case ABSOLUTE:
               return format(value) + " " + (value == 1 ? units.singular : units.plural);
            case ABSOLUTE_PER_SEC:
               return format(value) + " " + units.plural + "/s";
            case ABSOLUTE_SCALABLE:
               return formatCountScaled(value) + " " + (value == 1 ? units.singular : units.plural);
            case ABSOLUTE_SCALABLE_PER_SEC:
               return formatCountScaled(value) + " " + units.plural + "/s";
            default:
               throw new UnexpectedTypeException(unit);
         }
      }
   }

   /**
    * Static initializers run in declaration order during class loading, so is24HourClock is
    * checked once here and later system property changes do not affect these patterns.
    */
   @NotNull private static final DateFormat weekdayTimeFormat = createWeekdayTimeFormat();

   @NotNull
   private static DateFormat createWeekdayTimeFormat() {
      String pattern = is24HourClock() ? "E HH:mm" : "E hh:mm a";
      return new SimpleDateFormat(pattern, Locale.US);
   }

   @NotNull private static final DateFormat monthDayYearFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);

   @NotNull private static final DateFormat longDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);

   @NotNull private static final DateFormat longDateTimeFormat = createLongDateTimeFormat();

   @NotNull
   private static DateFormat createLongDateTimeFormat() {
      String format = is24HourClock() ? "MMMM d, yyyy HH:mm:ss" : "MMMM d, yyyy hh:mm:ss a";
      return new SimpleDateFormat(format, Locale.US);
   }

   @NotNull private static final DateFormat timeFormat = createTimeFormat();

   @NotNull
   private static DateFormat createTimeFormat() {
      String format = is24HourClock() ? "HH:mm:ss" : "hh:mm:ss a";
      return new SimpleDateFormat(format, Locale.US);
   }

   @NotNull private static final DateFormat shortTimeFormat = createShortTimeFormat();

   @NotNull
   private static DateFormat createShortTimeFormat() {
      String format = is24HourClock() ? "HH:mm" : "hh:mm a";
      return new SimpleDateFormat(format, Locale.US);
   }

   @NotNull private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

   @NotNull private static final DateFormat isoDateTimeFormat = createIsoDateTimeFormat();

   @NotNull
   private static DateFormat createIsoDateTimeFormat() {
      String format = is24HourClock() ? "yyyy-MM-dd \u2014 HH:mm" : "yyyy-MM-dd \u2014 hh:mm a";
      return new SimpleDateFormat(format, Locale.US);
   }

   private static long startOfToday() {
      // Calendar.getInstance uses the default time zone, so "today" is the local calendar day.
      Calendar cal = Calendar.getInstance(Locale.US);
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH);
      int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
      cal.set(year, month, dayOfMonth, 0, 0, 0);
      return cal.getTimeInMillis();
   }

   private static long startOfYesterday() {
      Calendar cal = Calendar.getInstance(Locale.US);
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH);
      int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
      cal.set(year, month, dayOfMonth, 0, 0, 0);
      // Adding -1 to the day field rolls back across month and year boundaries, which setting the
      // day number directly would not.
      cal.add(Calendar.DAY_OF_MONTH, -1);
      return cal.getTimeInMillis();
   }

   @NotNull
   public static String formatRelativeDate(long timestamp) {
      long today = startOfToday();
      long sixDaysAgo = today - 6 * 24 * 3600 * 1000L;
      String s;
      // Timestamps in the 24 hours after local midnight show time only.
      if (today < timestamp && timestamp - today < 24 * 3600 * 1000L) {
         s = formatDate(shortTimeFormat, timestamp);
         if (s != null) {
            return s;
         }
      } else if (sixDaysAgo < timestamp && timestamp - today < 24 * 3600 * 1000L) {
         s = formatDate(weekdayTimeFormat, timestamp);
         if (s != null) {
            return s;
         }
      } else {
         s = formatDate(monthDayYearFormat, timestamp);
         if (s != null) {
            return s;
         }
      }
      
      throw new IllegalStateException("Method must not return null");
   }

   @Nullable
   public static String formatTimeAgo(long timestamp) {
      // A timestamp in the future returns null rather than a string.
      long now = System.currentTimeMillis();
      long ago = now - timestamp;
      if (ago < 0) {
         return null;
      } else {
         ago = ago / 1000;
         if (ago < 60) {
            return "less than a minute ago";
         } else {
            ago = ago / 60;
            if (ago == 1) {
               return "1 minute ago";
            } else if (ago < 60) {
               return ago + " minutes ago";
            } else {
               ago = ago / 60;
               if (ago == 1) {
                  return "1 hour ago";
               } else if (ago < 6) {
                  return ago + " hours ago";
               } else {
                  // After six hours, calendar days are used: anything since local midnight is
                  // "today", then anything since the start of yesterday is "yesterday".
                  if (timestamp > startOfToday()) {
                     return "today";
                  }
                  
                  if (timestamp > startOfYesterday()) {
                     return "yesterday";
                  }
                  
                  // Hours are turned into days rounding up, e.g. 30 hours gives 1 + 1 = 2 days and
                  // 48 hours gives exactly 2.
                  ago = ago / 24 + (ago % 24 == 0 ? 0 : 1);
                  if (ago == 1) {
                     return "1 day ago";
                  } else {
                     return ago + " days ago";
                  }
               }
            }
         }
      }
   }

   private static boolean is24HourClock() {
      // An explicit 24-hour property wins over the 12-hour one; with neither set, the default
      // locale's time pattern decides.
      if (Boolean.getBoolean("yk.formatTime24h")) {
         return true;
      } else if (Boolean.getBoolean("yk.formatTime12h")) {
         return false;
      } else {
         DateFormat timeFormat = DateFormat.getTimeInstance();
         if (timeFormat instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat)timeFormat).toPattern();
            // 24-hour patterns use 'H', 12-hour patterns use 'h'
            return pattern != null && pattern.contains("H"); 
         } else {
            // A time formatter that is not a SimpleDateFormat has no pattern to inspect, so
            // 12-hour is assumed.
            return false;
         }
      }
   }

   @NotNull
   public static String formatLongDateTime(long timestamp) {
      String s = formatDate(longDateTimeFormat, timestamp);
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   @NotNull
   public static String formatLongDate(long timestamp) {
      String s = formatDate(longDateFormat, timestamp);
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   @NotNull
   public static String formatIsoDateTime(long timestamp) {
      String s = formatDate(isoDateTimeFormat, timestamp);
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   @NotNull
   public static String formatIsoDate(long timestamp) {
      String s = formatDate(isoDateFormat, timestamp);
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   public static String formatMillisFraction(long durationMillis) {
      if (durationMillis < 0) {
         Assertions.assertionFailed();
      }
      StringBuilder sb = new StringBuilder();
      // Pads the millisecond remainder to three digits: 5 gives ".005", 42 gives ".042" and 1234
      // gives ".234".
      int millis = (int) (durationMillis % 1000);
      if (millis == 0) {
         sb.append(".000");
      } else if (millis < 10) {
         sb.append(".00");
         sb.append(millis);
      } else if (millis < 100) {
         sb.append(".0");
         sb.append(millis);
      } else {
         sb.append('.');
         sb.append(millis);
      }
      return sb.toString();
   }

   public static String formatDecisecondDigit(long durationMillis) {
      if (durationMillis < 0) {
         Assertions.assertionFailed();
      }
      // Tenths of a second only, e.g. 1234 gives ".2".
      return "." + (int) (durationMillis / 100 % 10);
   }

   public static String formatLastDigit(long durationMillis) {
      if (durationMillis < 0) {
         Assertions.assertionFailed();
      }
      // The last decimal digit of the millis, e.g. 1234 gives ".4".
      return "." + (int) (durationMillis % 10);
   }

   public static int percentOfTotal(long value, long total, boolean avoidRoundingToFull) {
      if (total <= 0) {
         throw new UnexpectedTypeException(total);
      } else {
         // The magnitude is converted and the sign put back afterwards, so negative values scale
         // the same way as positive ones.
         int ret = MathUtil.roundToInt(Math.abs((double) value / total) * 100) * (value < 0 ? -1 : 1);
         if (avoidRoundingToFull) {
            // If 999 of 1000 (99.9) comes back as 100, the flag turns it into 99 so a partial
            // share never shows as full; the negative case mirrors this with -99.
            if (ret == 100 && value < total) {
               return 99;
            } else if (ret == -100 && -value < total) {
               return -99;
            }
         }
         return ret;
      }
   }

   @NotNull
   private static String formatDate(DateFormat formatter, long timestamp) {
      // The per-thread Date is overwritten on each call instead of allocating a new one per
      // timestamp.
      Date dateFromPool = ThreadLocalBuffers.getThreadDate();
      dateFromPool.setTime(timestamp);
      FieldPosition fp = fieldPosition;
      if (fp == null) {
         String s;
         // SimpleDateFormat keeps a shared Calendar while formatting, so the formatter is locked
         // for the call.
         synchronized (formatter) { s = formatter.format(dateFromPool); }
         if (s != null) {
            return s;
         }
      } else {
         StringBuffer sb = ThreadLocalBuffers.getThreadStringBuffer();
         synchronized (formatter) { formatter.format(dateFromPool, sb, fp); }
         String s = sb.toString();
         if (s != null) {
            return s;
         }
      }
      
      throw new IllegalStateException("Method must not return null");
   }

   @NotNull
   public static String format(long count) {
      String s = formatSigned(count, false);
      if (s == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return s;
      }
   }

   /**
    * A plus sign is added only for positive values when asked; zero has no sign and negatives get
    * the formatter's minus, e.g. 1234567 gives "+1,234,567".
    */
   @NotNull
   public static String formatSigned(long count, boolean showPlusSign) {
      FieldPosition fp = fieldPosition;
      if (fp == null) {
         if (showPlusSign && count > 0) {
            String s;
            synchronized (NUMBER_FORMAT) { s = "+" + NUMBER_FORMAT.format(count); }
            if (s != null) {
               return s;
            }
         } else {
            String s;
            synchronized (NUMBER_FORMAT) { s = NUMBER_FORMAT.format(count); }
            if (s != null) {
               return s;
            }
         }
      } else {
         StringBuffer sb = ThreadLocalBuffers.getThreadStringBuffer();
         // In the FieldPosition path the plus sign is placed in the buffer before the number is
         // formatted after it.
         if (showPlusSign && count > 0) {
            sb.append('+');
         }
         synchronized (NUMBER_FORMAT) { NUMBER_FORMAT.format(count, sb, fp); }
         String s = sb.toString();
         if (s != null) {
            return s;
         }
      }
      
      throw new IllegalStateException("Method must not return null");
   }

   @NotNull
   public static String formatWithNoun(long count, @NotNull String noun) {
      if (noun == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else {
         // The plural simply appends "s" to the noun for every count other than 1, including 0,
         // e.g. 2 with "thread" gives "2 threads".
         String s = format(count) + " " + (count == 1 ? noun : noun + "s");
         if (s == null) {
            throw new IllegalStateException("Method must not return null");
         } else {
            return s;
         }
      }
   }

   @NotNull
   public static String formatWithSingularPlural(long count, @NotNull String singular, @NotNull String plural) {
      if (singular == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (plural == null) {
         throw new IllegalArgumentException("Parameter 3 must not be null");
      } else {
         // Pairs with formatWithNoun for nouns whose plural is not formed by adding "s".
         String s = format(count) + " " + (count == 1 ? singular : plural);
         if (s == null) {
            throw new IllegalStateException("Method must not return null");
         } else {
            return s;
         }
      }
   }
}
