/*
 * Always enables scaling and takes the factor from the resolution returned by Natives divided by
 * 96. It then rounds that factor to an integer scale of at least 1 and writes both the enable flag
 * and that scale back as Java2D system properties.
 */
package com.alvero.ui.scale;

import com.alvero.Natives;
import com.alvero.util.MathUtil;

public final class WindowsUiScale extends UiScale {
  @Override
  protected void detectEnabled() {
    setEnabled(true);
    System.setProperty("sun.java2d.uiScale.enabled", Boolean.TRUE.toString());
  }

  @Override
  protected void initIntScale() {
    final int intScale = Math.max(1, MathUtil.roundToInt(getFactor()));
    setIntScale(intScale);
    System.setProperty("sun.java2d.uiScale", Integer.toString(intScale));
  }

  @Override
  protected void initFactor() {
    setFactor(DesktopUtil.dpiToScale(Natives.getXResolutionWindowsImpl()));
  }
}
