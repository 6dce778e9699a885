/*
 * Caches numbers and their string forms by integer key in two independent maps. getNumberString
 * formats the value only on the first call for a key and returns the cached string afterwards,
 * even if a different value is passed later. putNumber does not clear a cached string.
 */
package com.alvero.heap.stats;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.alvero.collections.primitive.IntKeyedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumberStore {
  private final IntKeyedMap<Number> numbers = new IntKeyedMap<>();
  private final IntKeyedMap<String> strings = new IntKeyedMap<>();

  @Nullable
  public BigInteger getBigInteger(int key) {
    Number number = numbers.get(key);
    // Returns null when the key is absent or holds a number of another type.
    return number instanceof BigInteger ? (BigInteger) number : null;
  }

  @Nullable
  public BigDecimal getBigDecimal(int key) {
    Number number = numbers.get(key);
    return number instanceof BigDecimal ? (BigDecimal) number : null;
  }

  @NotNull
  public <T extends Number> T putNumber(int key, @NotNull T value) {
    if (value == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    numbers.put(key, value);
    T t = value;
    if (t == null) throw new IllegalStateException("Method must not return null");
    return t;
  }

  @NotNull
  public String getNumberString(int key, @NotNull Number val) {
    if (val == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    String cooked = strings.get(key);
    if (cooked == null) {
      try {
        // BigDecimal uses toPlainString so that no exponent notation appears, and any exception
        // thrown while formatting is cached as its own text.
        cooked = val instanceof BigDecimal ? ((BigDecimal) val).toPlainString() : val.toString();
      } catch (Exception e) {
        cooked = e.toString();
      }
      strings.put(key, cooked);
    }
    String str = cooked;
    if (str == null) throw new IllegalStateException("Method must not return null");
    return str;
  }
}
