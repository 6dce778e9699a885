/*
 * Column calculator that shows an ObjectInfo's totalSize against a baseline from setBaseShallow,
 * which ReachabilityScopePanel sets to the whole set's shallow size.
 */
package com.alvero.ak.diff.view;

import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.objects.ObjectInfo;

import org.jetbrains.annotations.NotNull;

public final class ShallowSizeCell extends ColumnCalculator {

  public void setBaseShallow(long baseShallow) {
    this.baseShallow = baseShallow;
  }

  protected void renderShallow(@NotNull final ObjectInfo object) {
    // Shows totalSize, the same field ShallowSizeComparator sorts by.
    setValue(object.totalSize);
    setTotal(baseShallow);
  }

  @Override
  protected void calculate(@NotNull Object object) {
    //noinspection CastToConcreteClass
    renderShallow(( ObjectInfo) object);
  }

  private long baseShallow;
}
