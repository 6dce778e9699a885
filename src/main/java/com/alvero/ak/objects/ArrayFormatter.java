/*
 * Formats array-like heap objects as text: bracketed element indices, a type header with the real
 * bounds of each dimension, and a short preview of primitive values. appendLastElement and
 * appendAtIndex turn a flat element index into per-dimension indices through appendElements.
 * describeArray rebuilds the class signature with actual lengths and lower bounds. describeValues
 * previews up to 50 elements, or prints one value for a flagged array whose elements are all the
 * same.
 */
package com.alvero.ak.objects;

import com.alvero.ThreadLocalBuffers;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.objects.heapview.ValueFormatter;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrayFormatter {
  /**
   * Smallest length for which a flagged array is printed as "all elements = v"; read from the
   * setting yjp.min.same.elements, default 6.
   */
  public static final int MIN_SAME_ELEMENTS = Settings.getInt("yjp.min.same.elements", 6);

  /**
   * lastSampleIndex is treated as exclusive, so the element printed is at lastSampleIndex - 1.
   */
  public static void appendLastElement(final StringBuilder out, final HeapSnapshot heap, final int i, final int lastSampleIndex) {
    if (!heap.isArrayLike(i)) {
      Assertions.fail();
    }
    appendElements(out, heap, i, lastSampleIndex - 1, heap.getDimensions(i));
  }

  public static void appendAtIndex(final StringBuilder out, final HeapSnapshot heap, final int i, long index) {
    if (!heap.isArrayLike(i)) {
      Assertions.fail();
    }
    appendElements(out, heap, i, index, heap.getDimensions(i));
  }

  /**
   * Row-major decomposition: for dimension k, a is the product of the lengths of the later
   * dimensions, the quotient plus that dimension's lower bound is printed, and the remainder
   * carries on. Example: lengths 3 and 4, zero bounds, index 7 gives 7/4=1 then 3, so "[1,3]".
   */
  private static void appendElements(final StringBuilder out, final HeapSnapshot heap, final int i, long index, final int dimensions) {
    out.append('[');
    for (int k = 0; k < dimensions; k++) {
      int a = 1;
      for (int d = k + 1; d < dimensions; d++) {
        a *= heap.getArrayLength(i, d);
      }
      if (k > 0) {
        out.append(',');
      }
      out.append(index / a + heap.getZeroLength(i, k));
      index %= a;
    }
    out.append(']');
  }

  public static String describeArray(final @NotNull HeapSnapshot heap, final int i) {
    if (!heap.isArrayLike(i)) {
      Assertions.fail();
    }
    final StringBuilder sb = ThreadLocalBuffers.getThreadStringBuilder();
    final ClassInfo classInfo = heap.getClassInfoOf(i);
    int arrayDimensions = 0;
    final String signature = classInfo.getSignature();
    int k;
    // Scans the signature from the end, counting '[' and skipping ',' and ']' until another
    // character. For "int[][]" this counts 2 and leaves k on 't', so the prefix is "int".
    loop:
    for (k = signature.length() - 1; k >= 0; k--) {
      switch (signature.charAt(k)) {
        case '[':
          arrayDimensions++;
          break;
        case ',':
        case ']':
          break;
        default:
          break loop;
      }
    }
    sb.append(signature, 0, k + 1);
    final int dimensions = heap.getDimensions(i);
    sb.append('[');
    for (int j = 0; j < dimensions; j++) {
      if (j > 0) {
        sb.append(',');
      }
      final int chunkLength = heap.getArrayLength(i, j);
      final int offset = heap.getZeroLength(i, j);
      // A nonzero lower bound prints as "lo…hi" with hi = lo + length - 1, so bound 1 and length 5
      // give "1…5"; otherwise only the length is printed.
      if (offset != 0) {
        sb.append(offset);
        sb.append('\u2026'); // Single char ellipsis
        sb.append(offset + chunkLength - 1);
      }
      else {
        sb.append(chunkLength);
      }
    }
    sb.append(']');

    // Signature dimensions beyond those the heap reports are appended as "[]", so 2 in the
    // signature and 1 reported give "int[3][]".
    if (arrayDimensions > dimensions) {
      StringUtils.appendRepeated(sb, "[]", arrayDimensions - dimensions);
    }

    return sb.toString();
  }

  public static @Nullable String describeValues(final @NotNull HeapSnapshot heap, final int i) {
    if (!heap.isPrimitiveArray(i)) {
      return null;
    }

    // Without a data position or the flag there are no values to show, so null is returned.
    if (heap.getPrimitiveDataPosition(i) == 0 && !heap.isWeakFlagged(i)) {
      return null;
    }

    final long length = heap.getElementCount(i);
    final int showElements = MathUtil.min(50, length);
    final StringBuilder sb = ThreadLocalBuffers.getThreadStringBuilder();
    sb.append(" = {");
    final int baseSize = sb.length();
    final char type = heap.getClassInfoOf(i).getElementType();
    // The uniform form needs both the minimum length and the flag; then only one value is read.
    final boolean allSame = length >= MIN_SAME_ELEMENTS && heap.isWeakFlagged(i);
    heap.processValues(i, (value, arrayIndex) -> {
      if (sb.length() > baseSize) {
        sb.append(", ");
      }
      if (allSame) {
        sb.append("all elements = ");
      }
      sb.append(ValueFormatter.formatRaw(type, value, false));
    }, 0L, allSame ? 1L : showElements);
    // The ellipsis is added only when the preview is cut short and not uniform; for length 120, 50
    // values are printed and then ", ...}".
    if (showElements < length && !allSame) {
      sb.append(", ...}");
    }
    else {
      sb.append('}');
    }
    return sb.toString();
  }
}
