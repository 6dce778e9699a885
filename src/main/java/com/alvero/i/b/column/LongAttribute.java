package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TextOutput;
import com.alvero.ak.telemetry.ValueFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * Base for columns showing one long per object. Subclasses supply readLong, and render, getSortKey
 * and getText all read through it.
 */
public abstract class LongAttribute extends BaseAttribute {

  @NotNull
  final String attrName;

  protected LongAttribute(@NotNull String name, @NotNull ClassInfo classInfo)
  {super(classInfo);
    this.attrName = name;}

  @Override
  public final void render(@NotNull TextOutput wr, @NotNull HeapSnapshot snapshot, int index) {
    long value = readLong(snapshot, index);
    // A negative value draws nothing, not even the label, but getSortKey and getText still return
    // it.
    if (!isValid(value)) {
      return;
    }
    wr.appendGap(Spacing.GAP_SMALL);
    wr.append(this.attrName, TextStyles.PLAIN);
    renderText(wr, ValueFormatter.format(value));
  }

  @Override
  @NotNull
  public final Comparable<?> getSortKey(@NotNull HeapSnapshot snapshot, int index) {
    // Boxed so that sorting compares numbers. Negative values are included.
    Long v = readLong(snapshot, index);
    return v;}

  protected abstract long readLong(@NotNull HeapSnapshot snapshot, int index);

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int index)
  { String v = Long.toString(readLong(snapshot, index));
    return v;}

  // Negative values are not rendered
  protected boolean isValid(long v) {
    return (v >= 0);
  }
}
