/*
 * Turns license text into typed fields and back again. parse asks the supplied decoder for the
 * text, collects its name=value lines into a map and passes the map to the private constructor,
 * which checks the required fields and converts the times. serialize writes the fields back in the
 * same line form.
 */
package com.alvero.license;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * The fields of a license, read from the text that the decoder makes of a license key: one
 * "name=value" per line. Times are epoch milliseconds, 0 meaning none.
 */
public final class LicenseData {
  @NotNull
  public final String version;
  @NotNull
  public final String hostId;
  @NotNull
  public final String customerName;
  @NotNull
  public final String licenseFlags;
  @NotNull
  public final String edition;
  public final long myStartMs;
  public final long subscriptionEndMs;
  public final long supportEndMs;
  /**
   * When the license data was issued.
   */
  public final long timestamp;

  /**
   * version and hostId must be present and non-empty. The three text fields default to "" and each
   * time defaults to 0.
   */
  private LicenseData(@NotNull HashMap<String, String> values) throws InvalidObjectException {
    version = required(values, "version");
    hostId = required(values, "hostId");
    customerName = values.getOrDefault("customerName", "");
    licenseFlags = values.getOrDefault("flags", "");
    edition = values.getOrDefault("edition", "");
    myStartMs = time(values, "start");
    subscriptionEndMs = time(values, "subscriptionEnd");
    supportEndMs = time(values, "supportEnd");
    timestamp = time(values, "timestamp");
  }

  /**
   * @param key normalized license key text
   * @param decoder turns the key into the license text
   */
  @NotNull
  public static LicenseData parse(@NotNull String key, @NotNull Function<String, String> decoder) throws InvalidObjectException {
    String text = decoder.apply(key);
    // A decoder that returns null or empty text means the key did not decode.
    if (text == null || text.isEmpty()) {
      throw new InvalidObjectException("Bad format");
    }
    HashMap<String, String> values = new HashMap<>();
    // Lines without '=', or starting with it, are skipped. A later line with the same name
    // replaces an earlier one. The value keeps any further '=', so "a=b=c" stores "b=c" under "a".
    // trim also drops a trailing '\r'.
    for (String line : text.split("\n")) {
      int i = line.indexOf('=');
      if (i > 0) {
        values.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
      }
    }
    return new LicenseData(values);
  }

  /**
   * The fields in the form parse reads.
   */
  @NotNull
  public String serialize() {
    // An absent time is written as 0 and an absent text as an empty value, and parse reads both
    // back as the same defaults.
    return "version=" + version + "\n" +
        "hostId=" + hostId + "\n" +
        "customerName=" + customerName + "\n" +
        "flags=" + licenseFlags + "\n" +
        "edition=" + edition + "\n" +
        "start=" + myStartMs + "\n" +
        "subscriptionEnd=" + subscriptionEndMs + "\n" +
        "supportEnd=" + supportEndMs + "\n" +
        "timestamp=" + timestamp;
  }

  @NotNull
  private static String required(@NotNull HashMap<String, String> values, @NotNull String name) throws InvalidObjectException {
    String value = values.get(name);
    if (value == null || value.isEmpty()) {
      throw new InvalidObjectException("Missing " + name);
    }
    return value;
  }

  private static long time(@NotNull HashMap<String, String> values, @NotNull String name) throws InvalidObjectException {
    String value = values.get(name);
    // A present but empty value does not count as absent: Long.parseLong rejects it, so it is
    // reported as bad.
    if (value == null) {
      return 0;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new InvalidObjectException("Bad " + name + ": " + value);
    }
  }
}
