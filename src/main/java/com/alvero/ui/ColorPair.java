package com.alvero.ui;

import com.alvero.ui2.Theme;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * A color with one value for the bright theme and one for the dark theme; every read of its value
 * follows the theme current at that moment.
 */
public class ColorPair extends Color {
  public final @NotNull Color light;
  public final @NotNull Color dark;

  public ColorPair(@NotNull Color light, @NotNull Color dark) {
    super(light.getRGB(), true);
    this.light = light;
    this.dark = dark;
  }

  private @NotNull Color current() {
    return Theme.isBright() ? light : dark;
  }

  @Override
  public int getRGB() {
    return current().getRGB();
  }

  @Override
  public int hashCode() {
    return light.hashCode() * 31 + dark.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ColorPair && light.equals(((ColorPair)obj).light) && dark.equals(((ColorPair)obj).dark);
  }
}
