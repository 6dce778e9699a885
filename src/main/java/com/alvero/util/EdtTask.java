package com.alvero.util;

import com.alvero.util.Logger2.Log;

import org.jetbrains.annotations.NotNull;

/**
 * A task for the event dispatch thread that handles its own failure: whoever runs it passes a
 * throwable from run to onError. By default the failure is logged.
 */
public abstract class EdtTask implements Runnable {
  public void onError(@NotNull final Throwable e) {
    Log.error(e);
  }
}
