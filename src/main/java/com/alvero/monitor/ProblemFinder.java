/*
 * Turns a connection failure into the error nodes shown under a process group, each offering a
 * "Fix..." action that opens the connection editor with the error.
 */
package com.alvero.monitor;

import com.alvero.remote.error.ConnectionSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProblemFinder {
  public static @NotNull ErrorNode[] problemsFor(
      final @NotNull ProcessGroup group, final @NotNull ConnectionSettings conn, final @Nullable Throwable e) {
    if (e == null) {
      // A null error yields the shared empty array, so callers can pass an optional error straight
      // through.
      return ErrorNode.EMPTY;
    }

    // Passing the error lets the editor show its banner and select the page linked to it.
    final LabeledAction action = new LabeledAction("Fix...", () -> new ConnectionEditor(group.getSession(), conn, e).showDialog("Edit Connection"));

    return new ErrorNode[] {new ErrorNode(group, e, action)};
  }
}
