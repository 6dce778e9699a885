/*
 * Scales by a fixed factor of 2 when the default screen's transform is not the identity and by 1
 * otherwise. Scaling is enabled, and the Java2D enable property set, on a JetBrains runtime.
 */
package com.alvero.ui.scale;

import com.alvero.util.MathUtil;
import com.alvero.util.Logger2.Log;

import java.awt.GraphicsEnvironment;

import org.jetbrains.annotations.Nullable;

public final class MacUiScale extends UiScale {
  /**
   * Null until isRetina first runs; later calls reuse it without querying the screen again.
   */
  @Nullable private Boolean retina = null;

  @Override
  protected void detectEnabled() {
    if (DesktopUtil.isJetBrains()) {
      setEnabled(true);
      System.setProperty("sun.java2d.uiScale.enabled", Boolean.TRUE.toString());
      return;
    } else {
      MathUtil.assertNotReached();
    }
    setEnabled(true);
    System.setProperty("sun.java2d.uiScale.enabled", Boolean.FALSE.toString());
  }

  @Override
  protected void initIntScale() {
    if (isEnabled() && DesktopUtil.isJetBrains()) {
      // The integer scale follows the same display check, so it equals the factor here.
      setIntScale(isRetina() ? 2 : 1);
    } else {
      setIntScale(1);
    }
  }

  @Override
  protected void initFactor() {
    setFactor(isRetina() ? 2 : 1);
  }

  private boolean isRetina() {
    if (retina != null) return retina;
    retina = !GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice().getDefaultConfiguration()
            .getDefaultTransform().isIdentity();
    Log.info("Retina=" + retina);
    return retina;
  }
}
