/*
 * A table column calculator that shows a row's count as its value, measured against a total set
 * beforehand through setDelay; calculate casts each incoming row to ObjectInfo and passes it to
 * update, which subclasses override to skip or reshape rows.
 */
package com.alvero.ak.diff.view;

import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;

public class CountValueColumn extends ColumnCalculator {
  private long delay;

  public void setDelay(long delay) {
    if (delay < 0) {
      Checks.reportNull();
    }
    this.delay = delay;
  }

  protected void update(@NotNull ObjectInfo value) {
    if (value == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    setValue(value.count);
    setTotal(delay);
  }

  @Override
  protected void calculate(@NotNull Object value) {
    if (value == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    update((ObjectInfo) value);
  }
}
