package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelMessage;

import org.jetbrains.annotations.NotNull;

/**
 * Prints a message, with its macros expanded, to the application's output or to the agent's
 * Messages event table.
 */
public class PrintMessageAction extends Action {
  @UiLabel("Print to 'stdout', 'stderr' or 'messages'")
  @NotNull public String myOutput = "messages";

  @UiLabel("Message")
  @UiLabelMessage
  @NotNull public String myMessage = "";
}
