/*
 * Derives the scale factor on Unix-like desktops from the Xft DPI desktop property, which holds
 * DPI times 1024; a missing property counts as 96 DPI. Scaling is enabled only on a JetBrains
 * runtime, and only then is the integer scale taken from the rounded factor, never below 1.
 */
package com.alvero.ui.scale;

import com.alvero.util.MathUtil;
import com.alvero.util.Logger2.Log;

import java.awt.Toolkit;

import org.jetbrains.annotations.NotNull;

public final class GnomeUiScale extends UiScale {
  private static final int DEFAULT_DPI = 96;
  @NotNull private static final String XFT_DPI_KEY = "gnome.Xft/DPI";

  @Override
  protected void detectEnabled() {
    setEnabled(DesktopUtil.isJetBrains());
  }

  @Override
  protected void initIntScale() {
    if (DesktopUtil.isJetBrains() && isEnabled()) {
      setIntScale(Math.max(1, MathUtil.roundToInt(getFactor())));
    } else {
      setIntScale(1);
    }
  }

  @Override
  protected void initFactor() {
    setFactor(DesktopUtil.dpiToScale(getDpi()));
  }

  @Override
  public double getScaleRatio() {
    return super.getScaleRatio() * 1.3333333333333333;
  }

  private int getDpi() {
    int res = readXftDpi();
    Log.info(XFT_DPI_KEY + "=" + res);
    // the desktop property holds the DPI multiplied by 1024
    res /= 1024;
    // A negative quotient falls back to 96, and any value still below 50, zero included, is raised
    // to 50; a property of 147456 gives 144 DPI and a factor of 1.5.
    if (res < 0) {
      res = DEFAULT_DPI;
    }
    if (res < 50) {
      res = 50;
    }
    return res;
  }

  private int readXftDpi() {
    final Object value = Toolkit.getDefaultToolkit().getDesktopProperty(XFT_DPI_KEY);
    if (value instanceof Integer) {
      final Integer dpi = (Integer)value;
      Log.info("Desktop property " + XFT_DPI_KEY + "=" + dpi);
      return dpi;
    }
    Log.info("Cannot detect Xft/DPI; fallback to default " + DEFAULT_DPI);
    return DEFAULT_DPI * 1024;
  }
}
