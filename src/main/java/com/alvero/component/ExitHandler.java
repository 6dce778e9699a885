/*
 * exit runs the implementation's beforeExit cleanup, logs the code and description, then ends the
 * JVM with that code and never returns.
 */
package com.alvero.component;

import com.alvero.util.Logger2.Log;

import org.jetbrains.annotations.NotNull;

public interface ExitHandler {
  void beforeExit();

  default void exit(final @NotNull ProfilerAction exitCode) {
    beforeExit();
    Log.info("App terminated; exitCode=" + exitCode.getCode() + "; " + exitCode.getDescription());  // NON-NLS
    System.exit(exitCode.getCode());
  }
}
