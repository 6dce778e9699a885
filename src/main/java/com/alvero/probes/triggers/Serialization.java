package com.alvero.probes.triggers;

import com.alvero.util.ProfilerException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text form of triggers and actions, which the UI and the agent share. A trigger is a line
 * of its external name and its fields as key=value, followed by its actions, one per line,
 * indented by two spaces; an action of a method trigger starts with "onenter:", "onreturn:" or
 * "onexception:". The key of field myName is "name". Values that are empty or hold spaces,
 * quotes or backslashes are quoted, with \\, \", \n, \r and \t escaped. Example:
 * <pre>
 * Timer maxTriggerCount=-1 delay=5m
 *   CapturePerformanceSnapshot fileName=""
 * </pre>
 */
public final class Serialization {
  static final String INDENT = "  ";

  private Serialization() {
  }

  /**
   * The class name without its Listener or Action suffix, e.g. "Timer", "CaptureMemorySnapshot".
   */
  @NotNull
  public static String getExternalNameByClass(@NotNull Class<?> aClass) {
    String name = aClass.getSimpleName();
    for (String suffix : new String[]{"Listener", "Action"}) {
      if (name.endsWith(suffix) && name.length() > suffix.length()) {
        return name.substring(0, name.length() - suffix.length());
      }
    }
    return name;
  }

  /**
   * The fields carrying a UiLabel: those of the superclass first, each class's in declaration
   * order.
   */
  @NotNull
  public static List<Field> getFields(@NotNull Object obj) {
    ArrayList<Class<?>> classes = new ArrayList<>();
    for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      classes.add(0, c);
    }
    ArrayList<Field> result = new ArrayList<>();
    for (Class<?> c : classes) {
      for (Field field : c.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && field.getAnnotation(UiLabel.class) != null) {
          result.add(field);
        }
      }
    }
    return result;
  }

  @NotNull
  static String getKey(@NotNull Field field) {
    String name = field.getName();
    if (name.startsWith("my") && name.length() > 2) {
      name = name.substring(2);
    }
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  /**
   * One line: the external name and the fields of the trigger or action.
   */
  @NotNull
  public static String serialize(@NotNull Object obj) {
    StringBuilder sb = new StringBuilder(getExternalNameByClass(obj.getClass()));
    for (Field field : getFields(obj)) {
      Object value;
      try {
        value = field.get(obj);
      }
      catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
      sb.append(' ').append(getKey(field)).append('=').append(quote(String.valueOf(value)));
    }
    return sb.toString();
  }

  @NotNull
  public static String serializeListeners(@NotNull List<? extends TriggerListener<?>> listeners) {
    StringBuilder sb = new StringBuilder();
    for (TriggerListener<?> listener : listeners) {
      sb.append(listener.serialize()).append('\n');
    }
    return sb.toString();
  }

  /**
   * Sets the field from its text form; a text that does not parse throws.
   */
  public static void setObjectField(@NotNull Object obj, @NotNull Field field, @NotNull String text) {
    Class<?> type = field.getType();
    Object value;
    if (type == String.class) {
      value = text;
    }
    else if (type == int.class) {
      value = Integer.parseInt(text.trim());
    }
    else if (type == long.class) {
      value = Long.parseLong(text.trim());
    }
    else if (type == boolean.class) {
      String s = text.trim();
      if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) throw new IllegalArgumentException("expected true or false: " + text);
      value = Boolean.parseBoolean(s);
    }
    else if (type == Duration.class) {
      value = new Duration(text);
    }
    else {
      throw new IllegalArgumentException("unsupported field type " + type);
    }
    try {
      field.set(obj, value);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  private static String quote(@NotNull String s) {
    boolean plain = !s.isEmpty();
    for (int i = 0; i < s.length() && plain; i++) {
      char c = s.charAt(i);
      plain = !Character.isWhitespace(c) && c != '"' && c != '\\';
    }
    if (plain) {
      return s;
    }
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default: sb.append(c);
      }
    }
    return sb.append('"').toString();
  }

  /**
   * A parsed line: an optional "prefix:", the external name and the key=value pairs.
   */
  public static final class Line {
    @Nullable public final String prefix;
    @NotNull public final String name;
    @NotNull public final LinkedHashMap<String, String> values;

    Line(@Nullable String prefix, @NotNull String name, @NotNull LinkedHashMap<String, String> values) {
      this.prefix = prefix;
      this.name = name;
      this.values = values;
    }
  }

  @NotNull
  public static Line parseLine(@NotNull String line) {
    ArrayList<String> tokens = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    boolean inToken = false;
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"') {
          quoted = false;
        }
        else if (c == '\\') {
          if (++i == line.length()) throw new IllegalArgumentException("unfinished escape");
          char e = line.charAt(i);
          token.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
        }
        else {
          token.append(c);
        }
      }
      else if (Character.isWhitespace(c)) {
        if (inToken) {
          tokens.add(token.toString());
          token.setLength(0);
          inToken = false;
        }
      }
      else {
        inToken = true;
        if (c == '"') quoted = true;
        else token.append(c);
      }
    }
    if (quoted) throw new IllegalArgumentException("unclosed quote");
    if (inToken) tokens.add(token.toString());
    if (tokens.isEmpty()) throw new IllegalArgumentException("empty line");

    String prefix = null;
    int start = 0;
    if (tokens.get(0).endsWith(":")) {
      prefix = tokens.get(0).substring(0, tokens.get(0).length() - 1);
      start = 1;
    }
    if (start >= tokens.size()) throw new IllegalArgumentException("no name after '" + prefix + ":'");
    String name = tokens.get(start);
    LinkedHashMap<String, String> values = new LinkedHashMap<>();
    for (int i = start + 1; i < tokens.size(); i++) {
      String t = tokens.get(i);
      int eq = t.indexOf('=');
      if (eq <= 0) throw new IllegalArgumentException("expected key=value: " + t);
      values.put(t.substring(0, eq), t.substring(eq + 1));
    }
    return new Line(prefix, name, values);
  }

  /**
   * Creates the object of the class and sets the named fields; unknown keys throw.
   */
  @NotNull
  public static <T> T create(@NotNull Class<T> aClass, @NotNull Map<String, String> values) {
    T result;
    try {
      result = aClass.getConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    List<Field> fields = getFields(result);
    for (Map.Entry<String, String> entry : values.entrySet()) {
      Field field = null;
      for (Field f : fields) {
        if (getKey(f).equals(entry.getKey())) field = f;
      }
      if (field == null) throw new IllegalArgumentException("unknown key '" + entry.getKey() + "' of " + getExternalNameByClass(aClass));
      setObjectField(result, field, entry.getValue());
    }
    return result;
  }

  @NotNull
  static ProfilerException parseError(int lineNumber, @NotNull String line, @NotNull Exception e) {
    return new ProfilerException("Cannot read the triggers", "line " + lineNumber + ": " + line.trim() + "\n" + e.getMessage());
  }
}
