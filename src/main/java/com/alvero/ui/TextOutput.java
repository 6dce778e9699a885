package com.alvero.ui;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives styled text, gaps and icons in the order they are shown.
 */
public interface TextOutput {
  @NotNull TextOutput appendText(@NotNull String text);

  @NotNull TextOutput append(@NotNull String text, @NotNull TextStyles style);

  @NotNull TextOutput appendGap(@NotNull Spacing gap);

  @NotNull TextOutput appendIcon(@Nullable Icon icon);
}
