/*
 * Rebuilds a BigDecimal from an object's raw fields in a heap snapshot, for display and sorting.
 * The constructor picks one of two field layouts depending on whether the class has an intVal
 * field, and stores the field indexes, with -1 marking a missing field. computeDecimal builds the
 * value either from a compact long plus scale, or from a referenced BigInteger object read through
 * that object's class attribute. It stores the BigInteger-based result in the snapshot's
 * NumberStore, and readDecimal, getText and getSortKey all go through it.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NumberStore;
import com.alvero.ui.TextOutput;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BigDecimalValue extends BaseAttribute {
  private final int intCompactIndex;
  private final int intValIndex;
  private final int scaleIndex;
  /**
   * Resolved lazily from the class of the first non-null unscaled-value reference, then reused for
   * later objects of this class.
   */
  @Nullable
  BigIntegerValue bigIntegerSource;

  public BigDecimalValue(@NotNull ClassInfo classInfo) {
    super(classInfo);
    int intValField = classInfo.indexOfInstanceField("intVal");
    // With intVal present the fields are intCompact, intVal and scale; without it the layout uses
    // laside, bi and whichever of cachedScale or scale is found.
    if(intValField != -1) {
      this.intCompactIndex = classInfo.indexOfPrimitiveField("intCompact");
      this.intValIndex = intValField;
      this.scaleIndex = classInfo.indexOfPrimitiveField("scale");
    } else {
      this.intCompactIndex = classInfo.indexOfPrimitiveField("laside");
      this.intValIndex = classInfo.indexOfInstanceField("bi");
      this.scaleIndex = classInfo.indexOfPrimitiveFieldAny("cachedScale", "scale");
    }
  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    if(out == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(snapshot == null) { throw new IllegalArgumentException("Parameter 2 must not be null"); } else {
      this.renderText(out, this.getText(snapshot, objectId));
    }
  }

  @NotNull
  public BigDecimal readDecimal(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      BigDecimal decimal = this.computeDecimal(snapshot, objectId);
      if(decimal == null) { throw new IllegalStateException("Method must not return null"); } else {
        return decimal;
      }
    }
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      String text = snapshot.numberStore.getNumberString(objectId, this.computeDecimal(snapshot, objectId));
      if(text == null) { throw new IllegalStateException("Method must not return null"); } else {
        return text;
      }
    }
  }

  @NotNull
  private BigDecimal computeDecimal(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      // If any of the three fields was not found, the value cannot be built and the method falls
      // through to ZERO.
      if(this.intCompactIndex != -1 && this.scaleIndex != -1 && this.intValIndex != -1) {
        NumberStore numbers = snapshot.numberStore;
        // A value already stored for this object id is returned without reading any fields.
        BigDecimal cached = numbers.getBigDecimal(objectId);
        if(cached != null) {
          return cached;
        }

        long compact = snapshot.readPrimitiveAt(objectId, this.intCompactIndex);
        int scale = (int)snapshot.readPrimitiveAt(objectId, this.scaleIndex);
        int intValRef = snapshot.referenceAt(objectId, 1 + this.intValIndex);
        // Example: compact 12345 with scale 2 gives 123.45; this path returns without storing into
        // the NumberStore.
        if(intValRef == 0) {
          // no BigInteger: the value is held in the compact field
          return compact == 0L ? BigDecimal.ZERO:new BigDecimal(BigInteger.valueOf(compact), scale);
        }

        if(this.bigIntegerSource == null) {
          BaseAttribute attribute = snapshot.getClassInfoOf(intValRef).getAttributes();
          if(!(attribute instanceof BigIntegerValue)) {
            // If the referenced object's class does not carry a BigIntegerValue attribute, the
            // field stays unset so a later call tries again, and this object reads as ZERO.
            return BigDecimal.ZERO;
          }

          this.bigIntegerSource = (BigIntegerValue)attribute;
        }

        BigInteger unscaled = this.bigIntegerSource.readBigInteger(snapshot, intValRef);
        // An unscaled value of zero becomes BigDecimal.ZERO whatever the scale; the method returns
        // whatever putNumber gives back for this id.
        BigDecimal result = numbers.putNumber(objectId, unscaled.equals(BigInteger.ZERO)?BigDecimal.ZERO:new BigDecimal(unscaled, scale));
        if(result == null) { throw new IllegalStateException("Method must not return null"); } else {
          return result;
        }
      }

      return BigDecimal.ZERO;
    }
  }

  @Override
  @NotNull
  public Comparable getSortKey(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      BigDecimal decimal = this.readDecimal(snapshot, objectId);
      if(decimal == null) { throw new IllegalStateException("Method must not return null"); } else {
        return decimal;
      }
    }
  }
}
