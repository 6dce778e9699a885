/*
 * Turns an event's JSON attribute object into an Attributes map, one name at a time. Names
 * registered with registerType are bound through Gson to their class. Null values and unregistered
 * names fall back to readValue, which maps JSON scalars to Java values and keeps objects and
 * arrays as Gson trees. Types must be registered before parsing starts, since each lookup happens
 * while reading.
 */
package com.alvero.youmonitor.parsing;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.repository.LogFormatException;

import java.io.IOException;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the attribute object of an event. Attributes whose name is registered are read into the
 * registered class; numbers become Long (or Double when they have a fraction).
 */
final class AttributeParser {
  @NotNull
  private final Gson gson = new Gson();
  @NotNull
  private final HashMap<String, Class<?>> types = new HashMap<>();

  /**
   * Registering the same class twice for one name is allowed; a different class throws.
   */
  void registerType(@NotNull String attributeName, @NotNull Class<?> type) {
    Class<?> old = types.put(attributeName, type);
    if (old != null && old != type) {
      throw new IllegalStateException("attribute " + attributeName + " registered as " + old.getName() + " and " + type.getName());
    }
  }

  @NotNull
  <T> T parseObject(@NotNull Class<T> type, @NotNull JsonReader reader) {
    // Gson yields null for a JSON null, which the caller would otherwise store as a typed value.
    T result = gson.fromJson(reader, type);
    if (result == null) {
      throw new LogFormatException("null value of " + type.getSimpleName());
    }
    return result;
  }

  @NotNull
  Attributes parseAttributes(@NotNull String eventType, @NotNull JsonReader reader) throws IOException {
    Attributes attributes = new Attributes();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      Class<?> type = types.get(name);
      // A registered attribute holding null is read by readValue, so it is stored as null instead
      // of throwing in parseObject.
      if (type != null && reader.peek() != JsonToken.NULL) {
        attributes.put(name, parseObject(type, reader));
      }
      else {
        attributes.put(name, readValue(reader));
      }
    }
    // Consumes the closing brace so the reader is positioned after the object for the caller.
    reader.endObject();
    return attributes;
  }

  @Nullable
  private static Object readValue(@NotNull JsonReader reader) throws IOException {
    switch (reader.peek()) {
      case NUMBER:
        // Reading the raw text keeps integers exact: "12" becomes 12L, while "1.5", "1e3" or a
        // number past the long range fail Long.parseLong and become 1.5, 1000.0 or a Double.
        String number = reader.nextString();
        try {
          return Long.parseLong(number);
        }
        catch (NumberFormatException e) {
          return Double.parseDouble(number);
        }
      case STRING:
        return reader.nextString();
      case BOOLEAN:
        return reader.nextBoolean();
      case NULL:
        reader.nextNull();
        return null;
      default:
        // Objects and arrays are kept as Gson JsonElement trees.
        return JsonParser.parseReader(reader);
    }
  }
}
