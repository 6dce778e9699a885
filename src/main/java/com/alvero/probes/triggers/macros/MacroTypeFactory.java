/*
 * Holds the fixed list of macros a message may use, in the order getMacros returns them.
 */
package com.alvero.probes.triggers.macros;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The macros a message may contain.
 */
public final class MacroTypeFactory {
  /**
   * A macro given no options gets a single empty option from the Macro constructor, so TIME
   * appears only as plain ${TIME}. HEAP_USAGE lists its empty option explicitly, giving it its own
   * description beside ${HEAP_USAGE percent}. The entries from CLASS onwards are
   * MethodContextMacro.
   */
  private final List<Macro> myMacros = Arrays.asList(
      new Macro("TIME", "Current date and time"),
      new Macro("THREAD", "Name of the current thread"),
      new Macro("CPU_USAGE", "Process CPU usage, %"),
      new Macro("HEAP_USAGE", "Heap memory usage",
          new MacroOption("", "Used heap memory, bytes"),
          new MacroOption("percent", "Used heap memory, % of the maximum")),
      new Macro("NON_HEAP_USAGE", "Non-heap memory usage",
          new MacroOption("", "Used non-heap memory, bytes"),
          new MacroOption("percent", "Used non-heap memory, % of the maximum")),
      new MethodContextMacro("CLASS", "Class of the method"),
      new MethodContextMacro("METHOD", "Method name"),
      new MethodContextMacro("PARAM_TYPES", "Parameter types of the method"),
      new MethodContextMacro("THIS", "'this' object"),
      new MethodContextMacro("PARAMS", "All parameters, one per line"),
      new MethodContextMacro("PARAM", "A parameter", new MacroOption("1", "The first parameter"), new MacroOption("2", "The second parameter")),
      new MethodContextMacro("RETURN_VALUE", "Returned value"),
      new MethodContextMacro("EXCEPTION", "Thrown exception")
  );

  @NotNull
  public List<Macro> getMacros() {
    return myMacros;
  }
}
