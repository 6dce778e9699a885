/*
 * Wraps a Gson JsonObject for exchanges with the license service. put adds string properties,
 * serialize writes the object as JSON text, and parse reads such text back, accepting only a
 * top-level object.
 */
package com.alvero.license;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jetbrains.annotations.NotNull;

/**
 * An answer of the license service: a JSON object of string values. The update marker is stored in
 * the same form.
 */
public final class LicenseResponse {
  public static final class ParseException extends Exception {
    ParseException(@NotNull String message, Throwable cause) {
      super(message, cause);
    }

    public ParseException(@NotNull String message) {
      super(message);
    }
  }

  @NotNull
  private final JsonObject values;

  private LicenseResponse(@NotNull JsonObject values) {
    this.values = values;
  }

  public LicenseResponse() {
    this(new JsonObject());
  }

  public void put(@NotNull String name, @NotNull String value) {
    values.addProperty(name, value);
  }

  @NotNull
  public String serialize() {
    return values.toString();
  }

  @NotNull
  public static LicenseResponse parse(@NotNull String text) throws ParseException {
    try {
      JsonElement json = JsonParser.parseString(text);
      if (!json.isJsonObject()) {
        // ParseException is checked, so the RuntimeException handler below does not catch it. It
        // keeps this message, which gives the text's length rather than the text.
        throw new ParseException("Not a JSON object: " + text.length() + " chars", null);
      }
      return new LicenseResponse(json.getAsJsonObject());
    } catch (RuntimeException e) {
      throw new ParseException("Malformed response", e);
    }
  }

  @NotNull
  String getRequired(@NotNull String name) throws ParseException {
    JsonElement value = values.get(name);
    // A JSON null, object or array counts as missing, and a number is returned in its text form.
    if (value == null || !value.isJsonPrimitive()) {
      throw new ParseException("Missing \"" + name + "\"", null);
    }
    return value.getAsString();
  }

  /**
   * "" when absent.
   */
  @NotNull
  public String getString(@NotNull String name) {
    JsonElement value = values.get(name);
    return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
  }
}
