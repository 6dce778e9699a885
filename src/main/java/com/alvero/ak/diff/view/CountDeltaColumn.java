/*
 * Renders a row's object-count delta, stored in threadIndex, as a cell value set against the
 * earlier snapshot's total object count.
 */
package com.alvero.ak.diff.view;

import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.objects.ObjectInfo;

import org.jetbrains.annotations.NotNull;

final class CountDeltaColumn extends ColumnCalculator {

  private long baseline;

  public CountDeltaColumn() {
    super(true);
  }

  public void setBaseline(long baseline) {
    this.baseline = baseline;
  }

  protected void customize(@NotNull ObjectInfo row) {
    // Integer.MIN_VALUE marks a row with no count delta, and that cell is left unset.
    if (row.threadIndex != Integer.MIN_VALUE) {
      setTotal(baseline);
      setValue(row.threadIndex);
    }
  }

  @Override
  protected void calculate(@NotNull Object row) {
    customize((ObjectInfo) row);
  }
}
