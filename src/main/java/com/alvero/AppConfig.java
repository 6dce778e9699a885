package com.alvero;

import com.alvero.agent.AgentPaths;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Facts about the running JVM and machine, and the directories the UI keeps its data in; all read
 * once when the class loads.
 */
public final class AppConfig {
  @NotNull public static final String OS_NAME = System.getProperty("os.name", "");
  @NotNull private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

  public static final boolean IS_WINDOWS = OS_NAME.startsWith("Windows");
  public static final boolean IS_MAC = OS_NAME.startsWith("Mac");
  public static final boolean IS_LINUX = OS_NAME.startsWith("Linux");
  public static final boolean IS_FREEBSD = OS_NAME.startsWith("FreeBSD");
  public static final boolean IS_AIX = OS_NAME.startsWith("AIX");

  public static final boolean IS_AMD64 = OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
  public static final boolean IS_ARM_64 = OS_ARCH.equals("aarch64") || OS_ARCH.equals("arm64");
  public static final boolean IS_ARM = IS_ARM_64 || OS_ARCH.startsWith("arm");
  public static final boolean IS_PPC64LE = OS_ARCH.equals("ppc64le");
  public static final boolean IS_PPC = OS_ARCH.startsWith("ppc");
  public static final boolean IS_64_BIT = "64".equals(System.getProperty("sun.arch.data.model")) || OS_ARCH.contains("64");

  /**
   * True where one agent library serves the machine. Only Windows and Linux x86 ship a 32-bit and
   * a 64-bit agent side by side (see AgentPaths.detectPlatform).
   */
  public static final boolean NATIVE_AGENT_SUPPORTED = !(IS_WINDOWS || (IS_LINUX && !IS_ARM && !IS_PPC));

  /** if true, process CPU times are always taken from the 'ps' tool */
  public static final boolean PREFER_PS = Boolean.getBoolean("yk.prefer.ps");

  public static final int JAVA_MAJOR_VERSION = Runtime.version().feature();
  @NotNull public static final String JAVA_HOME_DIR = System.getProperty("java.home", "");
  @NotNull public static final String LINE_SEPARATOR = System.lineSeparator();

  @NotNull public static final String INSTALL_DIR = AgentPaths.getInstallationDir().getPath();

  @NotNull public static final File DEFAULT_HOME_DIR = new File(System.getProperty("user.home", "."));
  @NotNull public static final File DATA_DIR = new File(DEFAULT_HOME_DIR, ".alvero");
  @NotNull public static final File SNAPSHOT_DIR = new File(DATA_DIR, "snapshots");
  @NotNull public static final File REPOSITORIES_DIR = new File(DATA_DIR, "repositories");
  @NotNull public static final File DEADLOCK_IGNORE_FILE = new File(DATA_DIR, "ignored_deadlocks.txt");

  private AppConfig() {
  }
}
