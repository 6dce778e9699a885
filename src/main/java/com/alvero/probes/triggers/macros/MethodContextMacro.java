package com.alvero.probes.triggers.macros;

import org.jetbrains.annotations.NotNull;

/**
 * A macro with a value only in the actions of a method trigger: it names the call.
 */
public class MethodContextMacro extends Macro {
  public MethodContextMacro(@NotNull String name, @NotNull String description, @NotNull MacroOption... options) {
    super(name, description, options);
  }
}
