/*
 * Turns on the running JVM's HotSpot options for a heap dump on OutOfMemoryError, and keeps a text
 * status of the last attempt for display. enable and getStatus are synchronized on the class, so a
 * reader sees the status of a finished attempt.
 */
package com.alvero.runtime;

import com.alvero.AppConfig;
import com.alvero.util.Logger2.Log;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Has the JVM write a heap dump of the UI into the snapshot directory when it runs out of memory.
 */
public final class OomeDumper {
  @NotNull
  private static String status = "not enabled";

  public static synchronized void enable() {
    try {
      HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
      File dir = AppConfig.SNAPSHOT_DIR;
      // If the directory is missing and cannot be created, it returns before any VM option is
      // changed.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        status = "cannot create " + dir;
        return;
      }
      bean.setVMOption("HeapDumpOnOutOfMemoryError", "true");
      bean.setVMOption("HeapDumpPath", dir.getAbsolutePath());
      status = "enabled; path=" + dir.getAbsolutePath();
    } catch (Throwable t) {
      Log.warn("Cannot enable heap dump on OutOfMemoryError", t);
      status = "failed: " + t;
    }
  }

  @NotNull
  public static synchronized String getStatus() {
    return status;
  }
}
