package com.alvero.agent;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Each constant names the directory bin/<platformId> under the installation and the agent library
 * file in it; LINUX_X86_64 gives bin/linux-x86-64/libyoumonitor.so with '/' as separator.
 */
public enum Platform {
  AIX_64("aix-ppc-64"),
  FREEBSD_32("freebsd-x86-32"),
  FREEBSD_64("freebsd-x86-64"),
  LINUX_ARM_32("linux-arm-32"),
  LINUX_ARM_64("linux-arm-64"),
  LINUX_PPC_64("linux-ppc-64"),
  LINUX_PPC_64_LE("linux-ppc-64le"),
  LINUX_X86_32("linux-x86-32"),
  LINUX_X86_64("linux-x86-64"),
  MAC("mac", "libyoumonitor.dylib"),
  WINDOWS_32("win32", "youmonitor.dll"),
  WINDOWS_64("win64", "youmonitor.dll");

  private final @NotNull String myFileName;
  private final @NotNull String platformId;

  /**
   * Every platform except Mac and Windows uses the shared-object file name.
   */
  private Platform(@NotNull String platformId) {
    this(platformId, "libyoumonitor.so");
  }

  private Platform(@NotNull String platformId, @NotNull String fileName) {
    myFileName = fileName;
    this.platformId = platformId;
  }

  public @NotNull String getLibraryPath() {
    return getPlatformDir() + File.separator + myFileName;
  }

  public @NotNull String getPlatformDir() {
    return "bin" + File.separator + platformId;
  }

  public @NotNull String getPlatformId() {
    return platformId;
  }

  public @NotNull String getFileName() {
    return myFileName;
  }
}
