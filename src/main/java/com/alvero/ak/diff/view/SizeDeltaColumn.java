/*
 * Renders a row's shallow-size delta in bytes, stored in sizeDelta, as a cell value set against
 * the earlier snapshot's total byte count.
 */
package com.alvero.ak.diff.view;

import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.objects.ObjectInfo;

import org.jetbrains.annotations.NotNull;

final class SizeDeltaColumn extends ColumnCalculator {

  private long baseline;

  public SizeDeltaColumn() {
    super(true);
  }

  public void setBaseline(long baseline) {
    this.baseline = baseline;
  }

  protected void customize(@NotNull ObjectInfo row) {
    // Long.MIN_VALUE marks a row with no size delta, and that cell is left unset.
    if (row.sizeDelta != Long.MIN_VALUE) {
      setTotal(baseline);
      setValue(row.sizeDelta);
    }
  }

  @Override
  protected void calculate(@NotNull Object row) {
    customize((ObjectInfo) row);
  }
}
