package com.alvero.ui.theme.style.button;

import com.alvero.ui.ColorPair;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * The text colors of a link-like button: normal and while hovered or pressed. init sets the
 * theme's colors; a subclass may change them there and mark the palette overridden.
 */
public class ButtonPalette {
  public @NotNull ColorPair textColor = new ColorPair(new Color(0x2470B3), new Color(0x589DF6));
  public @NotNull ColorPair activeTextColor = new ColorPair(new Color(0x1A5A96), new Color(0x7AB4FF));
  public boolean overridden;

  public void init() {
    textColor = new ColorPair(new Color(0x2470B3), new Color(0x589DF6));
    activeTextColor = new ColorPair(new Color(0x1A5A96), new Color(0x7AB4FF));
    overridden = false;
  }
}
