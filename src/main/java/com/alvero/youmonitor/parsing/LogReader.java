/*
 * Reads a log stream line by line and checks the first non-empty line as the header, rejecting
 * logs whose version is outside the accepted range. Each line is then parsed as a JSON event
 * object by a three-state machine, and the decoded tag, time, thread, ids, error and attributes go
 * to the subclass's onEvent. A static table of event parser types registers their attribute types
 * with one shared AttributeParser when the class loads. The same table is handed to subclasses
 * through getEventParserTypes. The line counter includes empty lines, so getLine gives a position
 * that error messages can use.
 */
package com.alvero.youmonitor.parsing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.alvero.util.Assertions;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.beta.BetaEventParserType;
import com.alvero.youmonitor.attributes.ErrorInfo;
import com.alvero.youmonitor.repository.LogFormatException;
import com.alvero.youmonitor.repository.LogVersionException;
import com.alvero.youmonitor.model.CoreEventParserType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class LogReader {
  private final @NotNull Gson gson = new Gson();

  /**
   * The order matters: LogParser asks these types in turn, and the first one that creates an event
   * wins.
   */
  private static final @NotNull EventParserType<?>[] EVENT_TYPES = {
    new com.alvero.youmonitor.alpha.AlphaEventParserType(),
    new BetaEventParserType(),
    new com.alvero.youmonitor.gamma.GammaEventParserType(),
    new com.alvero.youmonitor.delta.DeltaEventParserType(),
    new com.alvero.youmonitor.epsilon.EpsilonEventParserType(),
    new com.alvero.youmonitor.zeta.ZetaEventParserType(),
    new CoreEventParserType(),
    new com.alvero.youmonitor.eta.EtaEventParserType(),
    new com.alvero.youmonitor.theta.ThetaEventParserType()
  };

  private static final @NotNull AttributeParser attributeParser = new AttributeParser();
  static {
    for (EventParserType<?> t : EVENT_TYPES) {
      t.registerAttributeTypes(attributeParser::registerType);
    }
  }

  protected static @NotNull EventParserType<?>[] getEventParserTypes() {
    return EVENT_TYPES;
  }

  /**
   * One-based after the first line is read; empty lines are counted too.
   */
  private int lineNumber;

  protected abstract void onEvent(@NotNull String tag,
                                  @NotNull String eventType,
                                  long time,
                                  int threadId,
                                  @Nullable String id,
                                  @Nullable String causeId,
                                  @Nullable ErrorInfo error,
                                  @NotNull Attributes attributes);

  protected abstract @NotNull String resolveId(@NotNull String id);

  enum State {
    LOG, KEY, VALUE
  }

  /**
   * SneakyThrows lets the stored checked IOException be thrown without declaring it.
   */
  @SneakyThrows
  public void read(@NotNull InputStream in) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StringUtils.DEFAULT_CHARSET));

    // An IOException from a line is held, so if input ends with only empty lines after it, read
    // returns normally and the error is dropped. Other exceptions propagate at once.
    IOException exception = null;
    boolean isHeaderParsed = false;
    while (true) {
      String line = reader.readLine();
      if (line == null) {
        return;
      }

      lineNumber++;

      if (line.isEmpty()) {
        continue;
      }

      // a parse error of a line is only thrown if another non-empty line follows it
      if (exception != null) {
        throw exception;
      }

      try {
        // The first non-empty line is both checked as the header and parsed as events, so the run
        // record it contains still reaches onEvent.
        if (!isHeaderParsed) {
          readHeader(line);
          isHeaderParsed = true;
        }
        parseEvents(new StringReader(line));
      }
      catch (IOException e) {
        exception = e;
      }
    }
  }

  private void readHeader(@NotNull String line) {
    int logVersion;

    try {
      // Either the "logVersion" or the "log_version" key under "run" is accepted; any failure,
      // such as non-JSON text or a missing key, becomes LogFormatException.
      final JsonObject run = gson
        .fromJson(line, JsonElement.class).getAsJsonObject()
        .getAsJsonObject("run");
      JsonPrimitive version = run.getAsJsonPrimitive("logVersion");
      if (version == null) {
        version = run.getAsJsonPrimitive("log_version");
      }
      logVersion = version.getAsInt();
    }
    catch (Throwable all) {
      throw new LogFormatException("Failed to parse header");
    }

    // Only versions greater than 20170407 and at most 20170609 pass.
    if (logVersion > 20170609) {
      throw new LogVersionException("newer log version " + logVersion);
    }

    if (logVersion <= 20170407) {
      throw new LogVersionException("log version is too old " + logVersion);
    }
  }

  private void parseEvents(@NotNull Reader line) throws IOException {
    JsonReader reader = new JsonReader(line);
    String eventType = null;
    String tag = null;
    long time = 0;
    int threadId = 0;
    String id = null;
    String causeId = null;
    ErrorInfo error = null;
    Attributes attributes = null;

    String fieldName = null;
    // LOG expects an object start, KEY reads a field name or the object's end, and VALUE consumes
    // that field's value and returns to KEY.
    State state = State.LOG;
    while (true) {
      JsonToken value = reader.peek();
      if (value == JsonToken.END_DOCUMENT) {
        break;
      }

      switch (state) {
        case LOG:
          if (value == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            state = State.KEY;
          }
          else {
            throw new LogFormatException("Event start expected, but got " + value);
          }
          break;
        case KEY:
          if (value == JsonToken.NAME) {
            fieldName = reader.nextName();
            state = State.VALUE;
          }
          else if (value == JsonToken.END_OBJECT) {
            reader.endObject();

            if (tag == null) {
              throw new LogFormatException("tag not found");
            }
            if (eventType == null) {
              throw new LogFormatException("eventType not found");
            }

            // An object without a tag or an event key fails the line. After onEvent, the per-event
            // fields are reset for the next object.
            onEvent(tag, eventType, time, threadId, id, causeId, error, attributes);

            eventType = null;
            tag = null;
            time = 0;
            threadId = 0;
            id = null;
            causeId = null;
            error = null;

            fieldName = null;
            state = State.LOG;
          }
          else {
            throw new LogFormatException("Key expected, but got " + value);
          }
          break;
        case VALUE:
          if (fieldName == null) {
            //by construction
            Assertions.fail();
          }
          // The first field of each object is the tag and its value is the raw time. For example,
          // {"s":120,"t":3,"x":{}} gives tag "s", time 120, thread 3 and event type "x".
          if (tag == null) {
            tag = fieldName;
            time = reader.nextLong();
          }
          else if (fieldName.equals("t")) {
            threadId = reader.nextInt();
          }
          else if (fieldName.equals("id")) {
            id = resolveId(reader.nextString());
          }
          else if (fieldName.equals("cause")) {
            causeId = resolveId(reader.nextString());
          }
          else if (fieldName.equals("error")) {
            error = attributeParser.parseObject(ErrorInfo.class, reader);
          }
          else {
            // Any other key is the event type and must hold an object; a second such key in one
            // record is rejected.
            if (value != JsonToken.BEGIN_OBJECT) {
              throw new LogFormatException("Event must be object");
            }
            else if (eventType != null) {
              throw new LogFormatException("Multiple events are not allowed: " + eventType + ", " + fieldName);
            }
            eventType = fieldName;
            attributes = attributeParser.parseAttributes(eventType, reader);
          }

          fieldName = null;
          state = State.KEY;
          break;
        default:
          throw new UnexpectedTypeException(state);
      }
    }

    // Ending in KEY or VALUE means the object was cut off before its closing brace.
    if (state != State.LOG) {
      throw new LogFormatException("Unexpected end of stream: event partially written?");
    }
  }

  public int getLine() {
    return lineNumber;
  }
}
