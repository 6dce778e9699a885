package com.alvero.probes.triggers;

import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;

/**
 * A time span of a trigger or an action. Its text form is the number followed by the unit's
 * postfix, for example "30s" or "5m"; a number alone is in seconds.
 */
public final class Duration {
  public enum Unit {
    MILLISECONDS("ms", "milliseconds"),
    SECONDS("s", "seconds"),
    MINUTES("m", "minutes"),
    HOURS("h", "hours");

    @NotNull public final String mySerializationPostfix;
    @NotNull private final String myName;

    Unit(@NotNull String serializationPostfix, @NotNull String name) {
      mySerializationPostfix = serializationPostfix;
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  public static final Duration ZERO = new Duration(0L);

  public final long myValue;
  @NotNull public final Unit myUnit;

  public Duration(long seconds) {
    this(seconds, Unit.SECONDS);
  }

  public Duration(long value, @NotNull Unit unit) {
    myValue = value;
    myUnit = unit;
  }

  public Duration(@NotNull String text) {
    String s = text.trim();
    Unit unit = Unit.SECONDS;
    // "ms" is tried before "m" and "s", which it ends with too.
    for (Unit u : new Unit[]{Unit.MILLISECONDS, Unit.SECONDS, Unit.MINUTES, Unit.HOURS}) {
      if (s.endsWith(u.mySerializationPostfix)) {
        unit = u;
        s = s.substring(0, s.length() - u.mySerializationPostfix.length()).trim();
        break;
      }
    }
    long value;
    try {
      value = Long.parseLong(s);
    }
    catch (NumberFormatException e) {
      throw new ProfilerException("Invalid duration: " + text);
    }
    if (value < 0) {
      throw new ProfilerException("Invalid duration: " + text);
    }
    myValue = value;
    myUnit = unit;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Duration && ((Duration) o).myValue == myValue && ((Duration) o).myUnit == myUnit;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(myValue) * 31 + myUnit.hashCode();
  }

  @Override
  public String toString() {
    return myValue + myUnit.mySerializationPostfix;
  }
}
