package com.alvero.ui.laf.icons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Turns any icon into the forms the tool bar and tab components need.
 */
public final class IconHelper {
  private final @NotNull Icon icon;

  private IconHelper(final @NotNull Icon icon) {
    this.icon = icon;
  }

  public static @NotNull IconHelper wrap(final @NotNull Icon icon) {
    return new IconHelper(icon);
  }

  public @NotNull IconFactory asFactory() {
    return IconFactory.fromIcon(icon);
  }

  /**
   * A fresh icon drawn from the current state of the wrapped one.
   */
  public @NotNull Icon asIcon() {
    return new IconFactory(IconFactory.fromIcon(icon).getImage());
  }

  public @NotNull Icon toDisabled() {
    return asFactory().toDisabled();
  }
}
