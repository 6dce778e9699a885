package com.alvero.ak.diff.view;

import com.alvero.ui.NumericCell;
import com.alvero.ak.objects.ObjectInfo;

import org.jetbrains.annotations.NotNull;

public class RetainedSizeCell extends NumericCell {

  public void setBaseRetained(long baseRetained) {
    this.baseRetained = baseRetained;
  }

  protected void renderRetained(@NotNull final ObjectInfo object) {
    // The shown value is the address field; the baseline is the whole-set total given to
    // setBaseRetained.
    setValue(object.address);
    setBaseline(baseRetained);
  }

  @Override
  protected void render(@NotNull Object object) {
    //noinspection CastToConcreteClass
    renderRetained(( ObjectInfo) object);
  }

  /**
   * Zero until setBaseRetained is called.
   */
  protected long baseRetained;
}
