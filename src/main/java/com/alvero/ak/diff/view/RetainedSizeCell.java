package com.alvero.ak.diff.view;

import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.objects.ObjectInfo;

import org.jetbrains.annotations.NotNull;

public class RetainedSizeCell extends ColumnCalculator {

  public void setBaseRetained(long baseRetained) {
    this.baseRetained = baseRetained;
  }

  protected void renderRetained(@NotNull final ObjectInfo object) {
    // The shown value is the retainedSize field; the baseline is the whole-set total given to
    // setBaseRetained.
    setValue(object.retainedSize);
    setTotal(baseRetained);
  }

  @Override
  protected void calculate(@NotNull Object object) {
    //noinspection CastToConcreteClass
    renderRetained(( ObjectInfo) object);
  }

  /**
   * Zero until setBaseRetained is called.
   */
  protected long baseRetained;
}
