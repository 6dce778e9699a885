/*
 * Leaves all three hooks empty, so only explicit settings change the defaults.
 */
package com.alvero.ui.scale;

public final class NoUiScale extends UiScale {
  @Override
  protected void detectEnabled() {

  }

  @Override
  protected void initIntScale() {

  }

  @Override
  protected void initFactor() {

  }
}
