package com.alvero.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String helpers shared by the whole program. Unless said otherwise a null string counts as empty.
 */
public final class StringUtils {
  public static final Charset UTF_8 = StandardCharsets.UTF_8;
  /** The charset of the program's own text files and of passwords turned into bytes. */
  public static final Charset CHARSET = StandardCharsets.UTF_8;
  public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
  /** One byte per char, for strings stored as Latin-1 bytes. */
  public static final Charset BYTE_CHARSET = StandardCharsets.ISO_8859_1;
  public static final Charset US_ASCII = StandardCharsets.US_ASCII;

  private StringUtils() {
  }

  // --- empty and default values

  @Contract("null -> true")
  public static boolean isEmpty(@Nullable final String s) {
    return s == null || s.isEmpty();
  }

  @Contract("null -> true")
  public static boolean isNullOrEmpty(@Nullable final String s) {
    return isEmpty(s);
  }

  @Contract("null -> false")
  public static boolean isNotEmpty(@Nullable final String s) {
    return !isEmpty(s);
  }

  /**
   * True for null, empty and whitespace-only strings.
   */
  public static boolean isBlank(@Nullable final String s) {
    return s == null || s.trim().isEmpty();
  }

  @NotNull
  public static String nullToEmpty(@Nullable final String s) {
    return s == null ? "" : s;
  }

  @NotNull
  public static String emptyIfNull(@Nullable final String s) {
    return nullToEmpty(s);
  }

  @NotNull
  public static String notNull(@Nullable final String s) {
    return nullToEmpty(s);
  }

  @NotNull
  public static String toSafeString(@Nullable final Object o) {
    return String.valueOf(o);
  }

  @NotNull
  public static String toKey(@Nullable final String s) {
    return nullToEmpty(s);
  }

  @Nullable
  public static String emptyToNull(@Nullable final String s) {
    return isEmpty(s) ? null : s;
  }

  /**
   * An empty string becomes null; others are kept.
   */
  @Nullable
  public static String normalize(@Nullable final String s) {
    return emptyToNull(s);
  }

  @NotNull
  public static String normalizeName(@Nullable final String s) {
    return nullToEmpty(s);
  }

  @NotNull
  public static String normalizeText(@Nullable final String s) {
    return nullToEmpty(s);
  }

  /**
   * The default for a null or empty string.
   */
  public static String orDefault(@Nullable final String s, final String defaultValue) {
    return isEmpty(s) ? defaultValue : s;
  }

  public static String defaultIfEmpty(@Nullable final String s, final String defaultValue) {
    return orDefault(s, defaultValue);
  }

  public static String withDefault(@Nullable final String s, final String defaultValue) {
    return orDefault(s, defaultValue);
  }

  public static String valueOrDefault(@Nullable final String s, final String defaultValue) {
    return orDefault(s, defaultValue);
  }

  /**
   * The chosen file name, or the template when none was entered.
   */
  public static String resolveFileName(@Nullable final String fileName, final String template) {
    return orDefault(fileName, template);
  }

  /**
   * The default for null only; an empty string is kept.
   */
  public static String defaultIfNull(@Nullable final String s, final String defaultValue) {
    return s == null ? defaultValue : s;
  }

  @NotNull
  public static String trim(@Nullable final String s) {
    return s == null ? "" : s.trim();
  }

  @Nullable
  public static String trimToNull(@Nullable final String s) {
    return s == null ? null : emptyToNull(s.trim());
  }

  // --- prefixes, suffixes and parts

  public static boolean startsWith(@Nullable final String s, @NotNull final String prefix) {
    return s != null && s.startsWith(prefix);
  }

  /**
   * Whether s starts with the word, ignoring case, followed by the end or a character that can't
   * be part of a word. Example: "select x" and "SELECT(" start with "select", "selection" does not.
   */
  public static boolean startsWithWord(@Nullable final String s, @NotNull final String word) {
    if (s == null || !s.regionMatches(true, 0, word, 0, word.length())) return false;
    return s.length() == word.length() || !Character.isJavaIdentifierPart(s.charAt(word.length()));
  }

  @NotNull
  public static String removePrefix(@NotNull final String s, @NotNull final String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  @NotNull
  public static String trimPrefix(@NotNull final String s, @NotNull final String prefix) {
    return removePrefix(s, prefix);
  }

  @NotNull
  public static String trimLeading(@NotNull final String s, @NotNull final String prefix) {
    return removePrefix(s, prefix);
  }

  /**
   * The text after the prefix the caller has checked s to start with.
   */
  @NotNull
  public static String valueAfter(@NotNull final String s, @NotNull final String prefix) {
    return removePrefix(s, prefix);
  }

  @NotNull
  public static String removeSuffix(@NotNull final String s, @NotNull final String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  @NotNull
  public static String trimTrailing(@NotNull final String s, @NotNull final String suffix) {
    return removeSuffix(s, suffix);
  }

  /**
   * The text before the first c, or s itself when it has no c.
   */
  @NotNull
  public static String substringBefore(@NotNull final String s, final char c) {
    final int i = s.indexOf(c);
    return i < 0 ? s : s.substring(0, i);
  }

  /**
   * The text after the first c, or s itself when it has no c.
   */
  @NotNull
  public static String substringAfter(@NotNull final String s, final char c) {
    final int i = s.indexOf(c);
    return i < 0 ? s : s.substring(i + 1);
  }

  @NotNull
  public static String substringAfter(@NotNull final String s, @NotNull final String separator) {
    final int i = s.indexOf(separator);
    return i < 0 ? s : s.substring(i + separator.length());
  }

  /**
   * The text after the last c, or s itself when it has no c. Example: "a.b.C" and '.' give "C".
   */
  @NotNull
  public static String substringAfterLast(@NotNull final String s, final char c) {
    return s.substring(s.lastIndexOf(c) + 1);
  }

  @NotNull
  public static String lastSegment(@NotNull final String s, final char separator) {
    return substringAfterLast(s, separator);
  }

  /**
   * The text after the last of any of the given chars, or s itself when it has none of them.
   */
  @NotNull
  public static String substringAfterLastAny(@NotNull final String s, @NotNull final String chars) {
    int last = -1;
    for (int i = 0; i < chars.length(); i++) {
      last = Math.max(last, s.lastIndexOf(chars.charAt(i)));
    }
    return s.substring(last + 1);
  }

  @NotNull
  public static String substringAfterLastOf(@NotNull final String s, @NotNull final String chars) {
    return substringAfterLastAny(s, chars);
  }

  /**
   * At most maxLength chars; a longer string is cut and ends with an ellipsis.
   */
  @NotNull
  public static String truncate(@NotNull final String s, final int maxLength) {
    return s.length() <= maxLength ? s : s.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
  }

  @NotNull
  public static String abbreviate(@NotNull final String s, final int maxLength) {
    return truncate(s, maxLength);
  }

  /**
   * The text cut into lines of at most width chars.
   */
  @NotNull
  public static String[] wrap(@NotNull final String s, final int width) {
    final String[] result = new String[(s.length() + width - 1) / width];
    for (int i = 0; i < result.length; i++) {
      result[i] = s.substring(i * width, Math.min(s.length(), (i + 1) * width));
    }
    return result;
  }

  // --- joining and building

  /**
   * The items with the separator between them, and after the last one too when trailingSeparator
   * is set.
   */
  @NotNull
  public static String join(@NotNull final String[] items, @NotNull final String separator, final boolean trailingSeparator) {
    return join("", Arrays.asList(items), separator, trailingSeparator);
  }

  @NotNull
  public static String join(@NotNull final Collection<? extends String> items, @NotNull final String separator, final boolean trailingSeparator) {
    return join("", items, separator, trailingSeparator);
  }

  /**
   * As join, with the prefix before each item.
   */
  @NotNull
  public static String join(@NotNull final String prefix, @NotNull final String[] items, @NotNull final String separator, final boolean trailingSeparator) {
    return join(prefix, Arrays.asList(items), separator, trailingSeparator);
  }

  @NotNull
  private static String join(@NotNull final String prefix, @NotNull final Collection<? extends String> items, @NotNull final String separator, final boolean trailingSeparator) {
    final StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String item : items) {
      if (!first) sb.append(separator);
      first = false;
      sb.append(prefix).append(item);
    }
    if (trailingSeparator && !items.isEmpty()) sb.append(separator);
    return sb.toString();
  }

  @NotNull
  public static String joinLines(@NotNull final String[] lines) {
    return join(lines, "\n", false);
  }

  /**
   * The two names joined with a dash.
   */
  @NotNull
  public static String combine(@NotNull final String first, @NotNull final String second) {
    return first + "-" + second;
  }

  @NotNull
  public static String joinNames(@NotNull final String first, @NotNull final String second) {
    return combine(first, second);
  }

  @NotNull
  public static String concat(@Nullable final String first, @Nullable final String second) {
    return nullToEmpty(first) + nullToEmpty(second);
  }

  /**
   * The value, or the given text in place of null (the table export writes null strings as "<null>").
   */
  @NotNull
  public static String prefixed(@Nullable final String value, @NotNull final String ifNull) {
    return value != null ? value : ifNull;
  }

  /**
   * Each line of the text with the prefix before it and a line break after it.
   */
  @NotNull
  public static String prefixLines(@NotNull final String prefix, @NotNull final String text) {
    final StringBuilder sb = new StringBuilder();
    for (String line : text.split("\n")) {
      sb.append(prefix).append(line).append('\n');
    }
    return sb.toString();
  }

  /**
   * Appends the separator unless the builder is empty.
   */
  public static void appendSeparator(@NotNull final StringBuilder sb, final char separator) {
    if (sb.length() > 0) sb.append(separator);
  }

  /**
   * Appends the text, after the separator unless the builder is empty.
   */
  public static void append(@NotNull final StringBuilder sb, @NotNull final String text, @NotNull final String separator) {
    if (sb.length() > 0) sb.append(separator);
    sb.append(text);
  }

  public static void append(@NotNull final StringBuilder sb, @NotNull final String text, final char separator) {
    appendSeparator(sb, separator);
    sb.append(text);
  }

  public static void appendTo(@NotNull final StringBuilder sb, @NotNull final String text, @NotNull final String separator) {
    append(sb, text, separator);
  }

  public static void appendTo(@NotNull final StringBuilder sb, @NotNull final String text, final char separator) {
    append(sb, text, separator);
  }

  public static void appendSeparated(@NotNull final StringBuilder sb, @NotNull final String text, @NotNull final String separator) {
    append(sb, text, separator);
  }

  public static void appendRepeated(@NotNull final StringBuilder sb, final char c, final int count) {
    for (int i = 0; i < count; i++) sb.append(c);
  }

  public static void appendRepeated(@NotNull final StringBuilder sb, @NotNull final String s, final int count) {
    for (int i = 0; i < count; i++) sb.append(s);
  }

  @NotNull
  public static String repeat(final char c, final int count) {
    final StringBuilder sb = new StringBuilder();
    appendRepeated(sb, c, count);
    return sb.toString();
  }

  /**
   * "1 day", "2 days".
   */
  @NotNull
  public static String pluralize(final int count, @NotNull final String noun) {
    return count + " " + noun + (count == 1 ? "" : "s");
  }

  // --- replacing

  /**
   * Replaces each key of the key, value pairs by its value in one pass over s, so a value is never
   * replaced again. Where keys overlap at a position, the first pair wins.
   */
  @NotNull
  public static String replace(@NotNull final String s, @NotNull final String... pairs) {
    if (pairs.length % 2 != 0) throw new IllegalArgumentException("Key without value");
    final StringBuilder sb = new StringBuilder(s.length());
    int i = 0;
    outer:
    while (i < s.length()) {
      for (int p = 0; p < pairs.length; p += 2) {
        if (!pairs[p].isEmpty() && s.startsWith(pairs[p], i)) {
          sb.append(pairs[p + 1]);
          i += pairs[p].length();
          continue outer;
        }
      }
      sb.append(s.charAt(i++));
    }
    return sb.toString();
  }

  @NotNull
  public static String replacePairs(@NotNull final String s, @NotNull final String... pairs) {
    return replace(s, pairs);
  }

  @NotNull
  public static String replacePlaceholders(@NotNull final String s, @NotNull final String... pairs) {
    return replace(s, pairs);
  }

  /**
   * Each occurrence of the separator becomes the replacement.
   */
  @NotNull
  public static String joinParts(@NotNull final String s, @NotNull final String separator, @NotNull final String replacement) {
    return s.replace(separator, replacement);
  }

  /**
   * Line breaks and tabs become spaces, so the text fits one line.
   */
  @NotNull
  public static String toDisplayText(@NotNull final String s) {
    return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
  }

  @NotNull
  public static String encodeHtml(@NotNull final String s) {
    return replace(s, "&", "&amp;", "<", "&lt;", ">", "&gt;", "\"", "&quot;", "'", "&#39;");
  }

  @NotNull
  public static String quote(@NotNull final String s) {
    return "\"" + s + "\"";
  }

  @NotNull
  public static String quotePath(@NotNull final String path) {
    return quote(path);
  }

  /**
   * The text in double quotes as one shell argument; quotes, backslashes, '$' and '`' inside are
   * escaped.
   */
  @NotNull
  public static String quoteArgument(@NotNull final String s) {
    return quote(replace(s, "\\", "\\\\", "\"", "\\\"", "$", "\\$", "`", "\\`"));
  }

  /**
   * A command line as one line: a null line gives an empty string, and NUL separators between
   * arguments become spaces.
   */
  @NotNull
  public static String splitCommandLine(@Nullable final String commandLine) {
    return commandLine == null ? "" : commandLine.replace('\0', ' ').trim();
  }

  /**
   * The host name, lower case and without the brackets of an IPv6 literal; empty for null.
   */
  @NotNull
  public static String normalizeHost(@Nullable final String host) {
    if (host == null) return "";
    final String result = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    return result.toLowerCase();
  }

  /**
   * The first word of a checksum file ("hash  file name"), lower case.
   */
  @NotNull
  public static String normalizeChecksum(@NotNull final String s) {
    final String trimmed = s.trim();
    final int end = trimmed.indexOf(' ');
    return (end < 0 ? trimmed : trimmed.substring(0, end)).toLowerCase();
  }

  // --- numbers

  @Contract("null -> false")
  public static boolean isNumber(@Nullable final String s) {
    if (isEmpty(s)) return false;
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) return false;
    }
    return true;
  }

  /**
   * The int the trimmed text holds, or null.
   */
  @Nullable
  public static Integer tryParseInt(@Nullable final String s) {
    return tryParse(s, Integer::valueOf);
  }

  /**
   * What the parser makes of the trimmed text, or null for null and for text it can't parse.
   */
  @Nullable
  private static <T> T tryParse(@Nullable final String s, @NotNull final Function<String, T> parser) {
    if (s == null) return null;
    try {
      return parser.apply(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nullable
  public static Integer parseInteger(@Nullable final String s) {
    return tryParseInt(s);
  }

  @Nullable
  public static Integer parseIntegerOrNull(@Nullable final String s) {
    return tryParseInt(s);
  }

  @Nullable
  public static Integer parseIntOrNull(@Nullable final String s) {
    return tryParseInt(s);
  }

  public static int parseInt(@Nullable final String s, final int defaultValue) {
    final Integer result = tryParseInt(s);
    return result != null ? result : defaultValue;
  }

  public static int parseIntOrDefault(@Nullable final String s, final int defaultValue) {
    return parseInt(s, defaultValue);
  }

  /**
   * Whether the text holds an int of at least min.
   */
  public static boolean isAtLeast(@Nullable final String s, final int min) {
    final Integer value = tryParseInt(s);
    return value != null && value >= min;
  }

  @Nullable
  public static Long tryParseLong(@Nullable final String s) {
    return tryParse(s, Long::valueOf);
  }

  public static long parseLong(@Nullable final String s, final long defaultValue) {
    final Long result = tryParseLong(s);
    return result != null ? result : defaultValue;
  }

  @Nullable
  public static Double tryParseDouble(@Nullable final String s) {
    return tryParse(s, Double::valueOf);
  }

  /**
   * The digits at the start of s as an int, 0 when there are none. Example: "11.0.2" gives 11.
   */
  public static int parseLeadingInt(@NotNull final String s) {
    int end = 0;
    while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) end++;
    return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
  }

  @NotNull
  public static String toHex(final int value) {
    return Integer.toHexString(value);
  }

  @NotNull
  public static String toHex(final long value) {
    return Long.toHexString(value);
  }

  /**
   * Four hex digits, as in a "\\u" escape.
   */
  @NotNull
  public static String toHex(final short value) {
    return toHex(value & 0xFFFF, 4);
  }

  @NotNull
  public static String toUnicodeHex(final char c) {
    return toHex(c, 4);
  }

  /**
   * Hex digits padded with leading zeros to at least the given count.
   */
  @NotNull
  public static String toHex(final long value, final int digits) {
    final String hex = Long.toHexString(value);
    return hex.length() >= digits ? hex : repeat('0', digits - hex.length()) + hex;
  }

  @NotNull
  public static String toHexString(final long value, final int digits) {
    return toHex(value, digits);
  }

  @NotNull
  public static String toHexInt(final int value) {
    return toHex(value);
  }

  @NotNull
  public static String toHexLong(final long value) {
    return toHex(value);
  }

  @NotNull
  public static String formatId(final long id) {
    return "0x" + toHex(id);
  }

  @NotNull
  public static String toUnsignedString(final long value) {
    return Long.toUnsignedString(value);
  }

  /**
   * A name for a file made from a number, as unsigned hex.
   */
  @NotNull
  public static String toFileName(final int value) {
    return toHex(value);
  }

  /**
   * Nanoseconds as seconds with three decimals, e.g. "1.500 s".
   */
  @NotNull
  public static String formatTime(final long nanos) {
    return String.format("%.3f s", nanos / 1e9);
  }

  // --- bytes

  @NotNull
  public static byte[] toBytes(@NotNull final String s) {
    return s.getBytes(UTF_8);
  }

  @NotNull
  public static byte[] toUtf8Bytes(@NotNull final String s) {
    return toBytes(s);
  }

  @NotNull
  public static String bytesToString(@NotNull final byte[] bytes) {
    return new String(bytes, UTF_8);
  }

  @NotNull
  public static String decode(@NotNull final byte[] bytes) {
    return bytesToString(bytes);
  }

  @NotNull
  public static String toText(@NotNull final byte[] bytes) {
    return bytesToString(bytes);
  }

  /**
   * Empty for null.
   */
  @NotNull
  public static String fromBytes(@Nullable final byte[] bytes) {
    return bytes == null ? "" : bytesToString(bytes);
  }
}
