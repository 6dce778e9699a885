package com.alvero.util;

import com.alvero.AppConfig;
import com.alvero.agent.Version;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * How this UI was started: from a release build or from sources, and with which class path.
 */
public final class ClasspathHelper {
  private ClasspathHelper() {
  }

  /**
   * A build stamps its version into Version.CURRENT; from sources it is not well formed.
   */
  public static boolean isRunningFromSources() {
    return !Version.CURRENT.isWellFormed();
  }

  @NotNull
  public static String[] getClasspath() {
    String classpath = System.getProperty("java.class.path", "");
    return classpath.isEmpty() ? new String[0] : classpath.split(File.pathSeparator);
  }

  /**
   * True when the UI runs from more than its own jar, so a helper process needs the whole class
   * path.
   */
  public static boolean hasCustomClasspath() {
    return getClasspath().length > 1;
  }

  public static boolean isMacOs() {
    return AppConfig.IS_MAC;
  }
}
