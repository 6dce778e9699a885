/*
 * Converts java.time.Instant to and from a JSON string by way of epoch milliseconds and
 * TimeCodec's text format. The TypeAdapter overrides read and write only delegate to the public
 * readInstant and writeInstant, so callers can use either entry point.
 */
package com.alvero.dialog.json;

import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.util.InvalidDataException;
import com.alvero.util.TimeCodec;

import java.io.IOException;
import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class InstantAdapter extends TypeAdapter<Instant> {
public void writeInstant(
@NotNull JsonWriter writer,
@NotNull Instant instant) throws IOException {
// Anything finer than a millisecond is dropped, because only toEpochMilli reaches the codec.
String odt = TimeCodec.formatMillis(instant.toEpochMilli());
Streams.write(new JsonPrimitive(odt), writer);
}

public Instant readInstant(@NotNull JsonReader reader) throws InvalidDataException {
// The whole next JSON value is parsed as a tree and must be one that getAsString can turn into
// text, normally a JSON string.
String jsonStr = Streams.parse(reader).getAsString();
long millis = TimeCodec.parseMillis(jsonStr);
return Instant.ofEpochMilli(millis);
}

@Override
public Instant read(@NotNull JsonReader reader) throws InvalidDataException {
return readInstant(reader);
}

@Override
public void write(@NotNull JsonWriter writer, @NotNull Instant instant) throws IOException {
writeInstant(writer, instant);
}
}
