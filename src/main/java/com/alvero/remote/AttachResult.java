package com.alvero.remote;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of attaching the agent to a JVM. A code of 0 is success; the codes are the exit
 * codes of com.alvero.Attach and the checks JvmAttacher makes before it. After an attempt in
 * each bitness both codes are kept. The helper on a remote host sends it back as JSON, with the
 * port of the agent that started.
 */
public final class AttachResult {
  @SerializedName("result")
  public int result;
  @SerializedName("result32")
  public int result32;
  @SerializedName("result64")
  public int result64;
  /**
   * The port the attached agent listens on, 0 while unknown.
   */
  @SerializedName("port")
  public int port;

  public AttachResult() {
  }

  public AttachResult(int result) {
    this.result = result;
  }

  public boolean hasError() {
    return result != 0 || result32 != 0 || result64 != 0;
  }

  @NotNull
  public String getErrorMessage() {
    if (result != 0) return describe(result);
    StringBuilder b = new StringBuilder();
    if (result64 != 0) b.append(result32 != 0 ? "64-bit: " : "").append(describe(result64));
    if (result32 != 0) b.append(result64 != 0 ? "\n32-bit: " : "").append(describe(result32));
    return b.toString();
  }

  @NotNull
  static String describe(int code) {
    switch (code) {
      case 31: return "The attach library cannot be loaded";
      case 33: return "Wrong arguments of the attach process";
      case 34: return "The profiler agent failed to start in the process";
      case 35: return "The agent did not start in time";
      case 36: return "The process is not running";
      case 37: return "Java executable not found";
      case 38: return "IBM J9 JVMs are not supported";
      case 39: return "This Java version is not supported";
      default: return "The attach process failed with exit code " + code;
    }
  }
}
