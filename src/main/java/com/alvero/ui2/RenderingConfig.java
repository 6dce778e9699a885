/*
 * Copies three Java2D rendering settings into system properties and logs each one: OpenGL (Linux
 * only, default true), antialiasing (default lcd) and the renderer (default Marlin). Java2D reads
 * these as it initializes, so this must be called before any AWT use.
 */
package com.alvero.ui2;

import com.alvero.util.Environment;
import com.alvero.util.Settings;
import com.alvero.util.Logger2.Log;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class RenderingConfig {
  @NotNull private final Environment os;

  public RenderingConfig(@NotNull final Environment os) {
    this.os = os;
  }

  public final void applyRenderingProperties() {
    if (os == Environment.LINUX) {
      final String opengl = Settings.getString("sun.java2d.opengl", Boolean.TRUE.toString());
      // Other OSes leave sun.java2d.opengl untouched.
      System.setProperty("sun.java2d.opengl", opengl);
      Log.info("sun.java2d.opengl=" + opengl);
    }

    final String aa = Settings.getString("awt.useSystemAAFontSettings", "lcd");
    System.setProperty("awt.useSystemAAFontSettings", aa);
    Log.info("awt.useSystemAAFontSettings=" + aa);

    final String renderer = Settings.getString("sun.java2d.renderer", "sun.java2d.marlin.MarlinRenderingEngine");
    System.setProperty("sun.java2d.renderer", renderer);
    Log.info("sun.java2d.renderer=" + renderer);
  }
}
