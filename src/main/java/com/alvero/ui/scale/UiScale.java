/*
 * Holds the enabled flag, the integer scale and the fractional factor; init fills each from
 * settings or else from the subclass hooks, and getScaleRatio combines them.
 */
package com.alvero.ui.scale;

import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

public abstract class UiScale {
  private boolean enabled;
  private int intScale = 1;
  private double factor = 1.0;

  protected abstract void detectEnabled();

  protected abstract void initIntScale();

  protected abstract void initFactor();

  /**
   * Enabled is decided first and the factor before the integer scale, because initIntScale
   * implementations read getFactor; when disabled, the integer scale is left as it was, which is 1
   * on a fresh object.
   */
  public final void init() {
    final String sEnabled = Settings.getProperty("sun.java2d.uiScale.enabled");
    if (!StringUtils.isEmpty(sEnabled)) setEnabled(Boolean.parseBoolean(sEnabled));
    else detectEnabled();

    final Double factor = StringUtils.tryParseDouble(Settings.getProperty("yk.uiScale"));
    if (factor != null) {
      setFactor(factor);
    } else {
      initFactor();
    }

    if (!isEnabled()) return;

    // A number is truncated, so "1.5" gives 1; text ending in "%" is divided by 100 as an int, so
    // "250%" gives 2; anything else only logs a warning.
    final String s = Settings.getString("sun.java2d.uiScale", "");
    if (!StringUtils.isEmpty(s)) {
      final Double scale = StringUtils.tryParseDouble(s);
      if (scale != null) {
        setIntScale((int)(double)scale);
      } else if (s.endsWith("%")) {
        final Integer percent = StringUtils.tryParseInt(s.substring(0, s.length() - 1));
        if (percent != null) {
          setIntScale(percent / 100);
        }
      } else {
        Log.warn("Incorrect value; sun.java2d.uiScale=" + s);
      }
    } else {
      initIntScale();
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public final int getIntScale() {
    return intScale;
  }

  public final void setIntScale(final int value) {
    intScale = value;
  }

  public final double getFactor() {
    return factor;
  }

  public final void setFactor(final double value) {
    factor = value;
  }

  /**
   * For intScale 1 and factor 1.5 the ratio is 1.5; for intScale 2 and factor 1.5 it is 1.5/(1+1)
   * = 0.75; a whole factor not above intScale returns 1.0.
   */
  public double getScaleRatio() {
    if (!isEnabled()) return 1.0;

    final int intScale = getIntScale();
    final double factor = getFactor();
    if (intScale < getFactor()) {
      return factor / intScale;
    } else {
      final int factor1 = (int)factor;
      if (Math.abs(factor / factor1 - 1) > 0.01) {
        return factor / (factor1 + 1);
      }
    }
    return 1.0;
  }
}
