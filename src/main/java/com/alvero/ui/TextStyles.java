/*
 * Immutable pairs of an optional color and an int of font style flags, plus a clickable mark. Only
 * the LINK constant carries that mark, because the constructor is private and of() always passes
 * false.
 */
package com.alvero.ui;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a piece of text is drawn: a color (null means the component's foreground) and font style
 * flags as FontCache reads them (Font.BOLD, Font.ITALIC, UNDERLINE, MONOSPACED).
 */
public final class TextStyles {
  /**
   * 4 and 8 sit above Font.BOLD (1) and Font.ITALIC (2), so all four flags combine with | into
   * styleFlags.
   */
  public static final int UNDERLINE = 4;
  public static final int MONOSPACED = 8;

  public static final @NotNull TextStyles PLAIN = new TextStyles(null, Font.PLAIN, false);
  public static final @NotNull TextStyles SECONDARY = new TextStyles(new ColorPair(new Color(0x80, 0x80, 0x80), new Color(0x8C, 0x8C, 0x8C)), Font.PLAIN, false);
  /**
   * Same color pair as SECONDARY, set in italic.
   */
  public static final @NotNull TextStyles HINT = new TextStyles(new ColorPair(new Color(0x80, 0x80, 0x80), new Color(0x8C, 0x8C, 0x8C)), Font.ITALIC, false);
  public static final @NotNull TextStyles EMPHASIS = new TextStyles(null, Font.BOLD, false);
  public static final @NotNull TextStyles HIGHLIGHT = new TextStyles(new ColorPair(new Color(0x00, 0x50, 0xC0), new Color(0x68, 0x97, 0xBB)), Font.BOLD, false);
  public static final @NotNull TextStyles VALUE = new TextStyles(new ColorPair(new Color(0x00, 0x00, 0x99), new Color(0x68, 0x97, 0xBB)), Font.PLAIN, false);
  /**
   * The only clickable style; TextBuilder.isLink and addLink read that mark.
   */
  public static final @NotNull TextStyles LINK = new TextStyles(new ColorPair(new Color(0x24, 0x70, 0xB3), new Color(0x58, 0x9D, 0xF6)), UNDERLINE, true);
  public static final @NotNull TextStyles WARNING = new TextStyles(new ColorPair(new Color(0xC0, 0x6A, 0x00), new Color(0xE0, 0x9A, 0x30)), Font.PLAIN, false);
  public static final @NotNull TextStyles ERROR = new TextStyles(new ColorPair(new Color(0xD0, 0x20, 0x20), new Color(0xFF, 0x60, 0x60)), Font.PLAIN, false);

  private final @Nullable Color color;
  /**
   * Public so callers can rebuild a style with another color, as TextBuilder does for selected
   * rows.
   */
  public final int styleFlags;
  private final boolean clickable;

  private TextStyles(@Nullable Color color, int styleFlags, boolean clickable) {
    this.color = color;
    this.styleFlags = styleFlags;
    this.clickable = clickable;
  }

  /**
   * Styles built here are never clickable, so a link can't be made this way.
   */
  public static @NotNull TextStyles of(@Nullable Color color, int styleFlags) {
    return new TextStyles(color, styleFlags, false);
  }

  public @Nullable Color getColor() {
    return color;
  }

  public boolean isClickable() {
    return clickable;
  }
}
