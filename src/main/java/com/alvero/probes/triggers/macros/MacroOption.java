package com.alvero.probes.triggers.macros;

import org.jetbrains.annotations.NotNull;

/**
 * A variant of a macro: "${NAME option}". An empty option is the macro alone, and an empty
 * description falls back to the macro's.
 */
public final class MacroOption {
  @NotNull public final String myOption;
  @NotNull public final String myDescription;

  public MacroOption(@NotNull String option, @NotNull String description) {
    myOption = option;
    myDescription = description;
  }
}
