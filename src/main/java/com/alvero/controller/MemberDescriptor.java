package com.alvero.controller;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One frame of a thread's stack trace (see ClassDescriptor).
 */
public final class MemberDescriptor {
  @NotNull public final String className;
  @NotNull public final String methodName;
  @Nullable public final String myFileName;
  /**
   * The line, -1 when unknown and -2 for a native method, as in StackTraceElement.
   */
  public final int lineNumber;

  public MemberDescriptor(@NotNull String className, @NotNull String methodName, @Nullable String fileName, int lineNumber) {
    this.className = className;
    this.methodName = methodName;
    this.myFileName = fileName;
    this.lineNumber = lineNumber;
  }

  public boolean isNative() {
    return lineNumber == -2;
  }
}
