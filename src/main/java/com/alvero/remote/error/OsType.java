package com.alvero.remote.error;

import org.jetbrains.annotations.NotNull;

/**
 * The operating system of a remote host, as its "uname -s" reports it (Windows has no uname).
 */
public enum OsType {
  WINDOWS,
  LINUX,
  MAC,
  OTHER;

  @NotNull
  public static OsType fromUname(@NotNull String uname) {
    String name = uname.trim().toLowerCase();
    if (name.startsWith("linux")) return LINUX;
    if (name.startsWith("darwin")) return MAC;
    if (name.isEmpty() || name.contains("windows") || name.startsWith("mingw") || name.startsWith("cygwin")) return WINDOWS;
    return OTHER;
  }
}
