package com.alvero.ui.laf.theme.icons;

import com.alvero.ui.CrossIcon;
import com.alvero.ui.style.theme.ArrowIcon;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The small icons the theme draws itself: the color of close and delete crosses, the "more"
 * arrow and the sort arrows of table headers.
 */
public final class IconSet {
  private final @NotNull Color color;
  public final @NotNull Icon moreIcon;
  public final @NotNull Icon sortAscending;
  public final @NotNull Icon sortDescending;

  public IconSet(final @NotNull Color color) {
    this.color = color;
    moreIcon = new ArrowIcon(color, ArrowIcon.Direction.BOTTOM, 7, 4);
    sortAscending = new ArrowIcon(color, ArrowIcon.Direction.TOP, 9, 5);
    sortDescending = new ArrowIcon(color, ArrowIcon.Direction.BOTTOM, 9, 5);
  }

  /**
   * The color of cross icons (close, clear, delete).
   */
  public @NotNull Color getColor() {
    return color;
  }

  public @NotNull Icon createCross(final int size) {
    return new CrossIcon(size, color);
  }
}
