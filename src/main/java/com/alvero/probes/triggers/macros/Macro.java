package com.alvero.probes.triggers.macros;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A placeholder "${NAME}" or "${NAME option}" in the message of a PrintMessageAction, which the
 * agent replaces when it prints the message.
 */
public class Macro {
  @NotNull private final String myName;
  @NotNull private final String myDescription;
  @NotNull private final List<MacroOption> myOptions;

  public Macro(@NotNull String name, @NotNull String description, @NotNull MacroOption... options) {
    myName = name;
    myDescription = description;
    myOptions = options.length == 0 ? Arrays.asList(new MacroOption("", "")) : Arrays.asList(options);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @NotNull
  public List<MacroOption> getOptions() {
    return myOptions;
  }
}
