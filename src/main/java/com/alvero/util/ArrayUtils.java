package com.alvero.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared empty arrays and array helpers.
 */
public final class ArrayUtils {
  public static final int[] EMPTY = new int[0];
  public static final int[] EMPTY_INT_ARRAY = EMPTY;
  public static final int[] EMPTY_INTS = EMPTY;
  public static final long[] EMPTY_LONG_ARRAY = new long[0];
  public static final long[] EMPTY_LONGS = EMPTY_LONG_ARRAY;
  /** Empty char array, as the type-code arrays of a class declaration take. */
  public static final char[] EMPTY_ARRAY = new char[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtils() {
  }

  /**
   * The shared empty array for length 0, a new array otherwise.
   */
  @NotNull
  public static int[] newIntArray(final int length) {
    return length == 0 ? EMPTY : new int[length];
  }

  @NotNull
  public static long[] newLongArray(final int length) {
    return length == 0 ? EMPTY_LONG_ARRAY : new long[length];
  }

  @NotNull
  public static char[] newCharArray(final int length) {
    return length == 0 ? EMPTY_ARRAY : new char[length];
  }

  @NotNull
  public static <T> T[] copy(@NotNull final T[] array) {
    return array.clone();
  }

  /**
   * The array without its null elements, in the same order; the array itself when it has none.
   */
  @NotNull
  public static <T> T[] withoutNulls(@NotNull final T[] array) {
    int count = 0;
    for (T t : array) {
      if (t != null) count++;
    }
    if (count == array.length) return array;
    @SuppressWarnings("unchecked")
    final T[] result = (T[])Array.newInstance(array.getClass().getComponentType(), count);
    int i = 0;
    for (T t : array) {
      if (t != null) result[i++] = t;
    }
    return result;
  }

  @NotNull
  public static <T> T[] removeNulls(@NotNull final T[] array) {
    return withoutNulls(array);
  }

  @NotNull
  public static <T> T[] skipNulls(@NotNull final T[] array) {
    return withoutNulls(array);
  }

  @NotNull
  public static <T> T[] compact(@NotNull final T[] array) {
    return withoutNulls(array);
  }

  /**
   * The combo box items in their order; a null item stays in place as a separator.
   */
  @NotNull
  public static <T> T[] toItems(@NotNull final T[] items) {
    return items.clone();
  }

  @NotNull
  public static String[] toStringArray(@NotNull final Collection<String> strings) {
    return strings.toArray(EMPTY_STRING_ARRAY);
  }

  @NotNull
  public static String[] toArray(@NotNull final Collection<String> strings) {
    return toStringArray(strings);
  }

  /**
   * The values boxed in a list, so that equal arrays give equal keys.
   */
  @NotNull
  public static List<Long> box(@NotNull final long[] values) {
    final List<Long> result = new ArrayList<>(values.length);
    for (long value : values) result.add(value);
    return result;
  }

  public static boolean contains(@NotNull final Object[] array, @Nullable final Object value) {
    for (Object o : array) {
      if (Objects.equals(o, value)) return true;
    }
    return false;
  }

  public static int indexOf(@NotNull final int[] array, final int value) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == value) return i;
    }
    return -1;
  }

  /**
   * Whether any byte from from (inclusive) to to (exclusive) is not zero.
   */
  public static boolean containsNonZero(@NotNull final byte[] bytes, final int from, final int to) {
    for (int i = from; i < to; i++) {
      if (bytes[i] != 0) return true;
    }
    return false;
  }

  public interface IntComparator {
    int compare(int a, int b);
  }

  /**
   * Stable sort by the comparator.
   */
  public static void sort(@NotNull final int[] array, @NotNull final IntComparator comparator) {
    sort(array, 0, array.length, comparator);
  }

  /**
   * Stable sort of the range from (inclusive) to to (exclusive) by the comparator.
   */
  public static void sort(@NotNull final int[] array, final int from, final int to, @NotNull final IntComparator comparator) {
    final int n = to - from;
    final int[] buffer = new int[n];
    for (int width = 1; width < n; width *= 2) {
      for (int lo = 0; lo < n - width; lo += 2 * width) {
        final int mid = lo + width;
        final int hi = Math.min(lo + 2 * width, n);
        System.arraycopy(array, from + lo, buffer, lo, hi - lo);
        int i = lo, j = mid, k = from + lo;
        while (i < mid && j < hi) array[k++] = comparator.compare(buffer[j], buffer[i]) < 0 ? buffer[j++] : buffer[i++];
        while (i < mid) array[k++] = buffer[i++];
        while (j < hi) array[k++] = buffer[j++];
      }
    }
  }
}
