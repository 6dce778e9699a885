/*
 * Checks for a JetBrains Java vendor and converts DPI to a scale factor, with 96 DPI giving 1.0.
 */
package com.alvero.ui.scale;

import com.alvero.util.Settings;

public final class DesktopUtil {
  public static boolean isJetBrains() {
    return Settings.JAVA_VENDOR.getValue("").toLowerCase().contains("jetbrains");
  }

  public static double dpiToScale(final int dpi) {
    return dpi / 96.0;
  }
}
