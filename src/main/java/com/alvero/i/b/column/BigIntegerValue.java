package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NumberStore;
import com.alvero.ui.TextOutput;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Rebuilds a BigInteger from its sign field and its magnitude, an int array with the most
 * significant int first. Results go into the snapshot's number store.
 */
public final class BigIntegerValue extends BaseAttribute {
  private final int signumIndex;
  private final int magIndex;

  public BigIntegerValue(@NotNull ClassInfo classInfo) {
    super(classInfo);
    this.signumIndex = classInfo.indexOfPrimitiveField("signum");
    this.magIndex = classInfo.indexOfInstanceField("mag");
  }

  /**
   * ZERO when a field is missing or the magnitude cannot be read.
   */
  @NotNull
  public BigInteger readBigInteger(@NotNull HeapSnapshot snapshot, int objectId) {
    NumberStore numbers = snapshot.numberStore;
    BigInteger cached = numbers.getBigInteger(objectId);
    if (cached != null) {
      return cached;
    }
    if (signumIndex == -1 || magIndex == -1) {
      return BigInteger.ZERO;
    }
    int signum = (int) snapshot.readPrimitiveAt(objectId, signumIndex);
    int magRef = snapshot.referenceAt(objectId, 1 + magIndex);
    byte[] magnitude = magRef != 0 ? snapshot.readBytes(magRef, false) : null;
    if (signum == 0 || magnitude == null) {
      return BigInteger.ZERO;
    }
    return numbers.putNumber(objectId, new BigInteger(signum, magnitude));
  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    renderText(out, getText(snapshot, objectId));
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int objectId) {
    return snapshot.numberStore.getNumberString(objectId, readBigInteger(snapshot, objectId));
  }

  @Override
  @NotNull
  public Comparable getSortKey(@NotNull HeapSnapshot snapshot, int objectId) {
    return readBigInteger(snapshot, objectId);
  }
}
