/*
 * Holds one primitive value read from a heap object: the owning node, its position index, an
 * optional field, a one-character type signature and the raw bits. Float and double bits are
 * decoded once in the constructor. The value is used for display through describeTo, for sorting
 * through compareValue, and for string output through the static formatRaw, which needs no
 * instance.
 */
package com.alvero.ui.objects.heapview;

import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.TypeSignatures;
import com.alvero.obfuscator.FieldRef;
import com.alvero.ui.TextOutput;
import com.alvero.ui.TextStyles;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ValueFormatter implements Item, Comparable {
  private final int nodeId;
  public final long index;
  @Nullable
  public final FieldRef field;
  @NotNull
  private final TypeSignatures types;
  private final char signature;
  private final long rawValue;
  /**
   * Holds the decoded value only for 'F' and 'D' signatures; for every other signature it is 0.
   */
  private final double floatValue;

  public ValueFormatter(int nodeId, long index, @Nullable FieldRef field,
                        @NotNull TypeSignatures types, char sig, long primRaw) {
    this.nodeId = nodeId;
    this.index = index;
    this.field = field;
    this.types = types;
    this.signature = sig;
    this.rawValue = primRaw;
    switch (sig) {
      case 'D':
        this.floatValue = Double.longBitsToDouble(primRaw);
        break;
      case 'F':
        // Float bits are taken from the low 32 bits of the raw value.
        this.floatValue = Float.intBitsToFloat((int) primRaw);
        break;
      default:
        this.floatValue = 0;
        break;
    }
  }

  public char getSignature() {
    return signature;
  }

  public double asDouble() {
    // Integral values are widened from their raw long.
    return isFloatingPoint() ? floatValue : rawValue;
  }

  @NotNull
  public Comparable<?> asComparable() {
    if (isFloatingPoint()) {
      Double db = this.floatValue;
      if (db != null) return db;
    } else {
      Long lng = this.rawValue;
      if (lng != null) return lng;
    }
    throw new IllegalStateException("Method must not return null");
  }

  private boolean isFloatingPoint() {
    return signature == 'F' || signature == 'D';
  }

  public int getNodeId() {
    return nodeId;
  }

  public int compareValue(@NotNull ValueFormatter other) {
    // Two integral values compare exactly as longs. If either value is a float type, both are
    // converted to double first.
    return !isFloatingPoint() && !other.isFloatingPoint()
        ? MathUtil.compareLongs(this.rawValue, other.rawValue)
        : MathUtil.compareDoubles(this.asDouble(), other.asDouble());
  }

  public void describeTo(TextOutput sink) {
    // The signature is upper-cased, so lowercase signatures reach the same cases.
    switch (Character.toUpperCase(signature)) {
      case 'Z':
        sink.appendText(rawValue == 0 ? "false" : "true");
        break;
      case 'C':
        sink.appendText("'" + (char) rawValue + "'");
        sink.append("  '\\u" + StringUtils.toUnicodeHex((char) rawValue) + "'", TextStyles.VALUE);
        break;
      case 'F':
        sink.appendText(Float.toString(Float.intBitsToFloat((int) rawValue)));
        break;
      case 'D':
        sink.appendText(Double.toString(this.floatValue));
        break;

      case 'B':
      case 'S':
      case 'I':
      case 'J':
      case 'P':
      case 'Q':
        // Integral types
        String res = (signature == 'j' || Character.toUpperCase(signature) == 'Q') ? Long.toUnsignedString(rawValue) :
            com.alvero.ak.telemetry.ValueFormatter.format(rawValue);
        sink.appendText(res);
        // Non-zero values add hex padded to twice getTypeSizeOf of the signature.
        if (rawValue != 0) sink.append("  0x" + StringUtils.toHex(rawValue, types.getTypeSizeOf(signature) * 2),
            TextStyles.VALUE);
        // Bytes from 0x20 up to 0x7F also show as a character.
        if (Character.toUpperCase(signature) == 'B' && rawValue >= 0x20 && rawValue < 0x80)
          sink.appendText(" '" + (char) rawValue + "'");
        break;

      default:
        throw new RuntimeException("Bad signature: " + signature);
    }
  }

  /**
   * Works without an instance. A char of 0 prints as "0" rather than in quotes, and useFormatter
   * chooses between the telemetry formatter and plain Long.toString for signed integral types.
   */
  public static String formatRaw(char typeSignature, long primValue, boolean useFormatter) {
    switch (Character.toUpperCase(typeSignature)) {
      case 'Z':
        return primValue == 0 ? "false" : "true";
      case 'C':
        return primValue == 0 ? "0" : "'" + (char) primValue + "'";

      case 'F':
        return Float.toString(Float.intBitsToFloat((int) primValue));
      case 'D':
        return Double.toString(Double.longBitsToDouble(primValue));

      case 'B':
      case 'S':
      case 'I':
      case 'J':
      case 'P':
      case 'Q':
        return (typeSignature == 'j' || Character.toUpperCase(typeSignature) == 'Q') ? StringUtils.toUnsignedString(
            primValue) : useFormatter ? com.alvero.ak.telemetry.ValueFormatter.format(primValue) : Long.toString(primValue);

      default:
        throw new RuntimeException("Bad signature: " + typeSignature);
    }
  }

  @Override
  public int compareTo(@NotNull Object o) {
    // The argument must be a ValueFormatter; anything else fails the cast.
    return compareValue((ValueFormatter) o);
  }
}
