package com.alvero;

import org.jetbrains.annotations.NotNull;

/**
 * A background thread with a name; subclasses put the work in run().
 */
public abstract class NamedWorkerThread extends Thread {
  protected NamedWorkerThread(@NotNull String name) {
    super(name);
  }
}
