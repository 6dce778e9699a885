package com.alvero.api;

import com.alvero.Natives;
import com.alvero.controller.ProfilerController;

import org.jetbrains.annotations.NotNull;

public final class ControllerUtil {
  private ControllerUtil() {
  }

  /**
   * Whether the profiled application runs on this machine: its agent reports this machine's host
   * id. An application reached through an SSH tunnel is remote although its address is local.
   */
  public static boolean isLocal(@NotNull ProfilerController controller) {
    return controller.getHostId().equals(Natives.getHostId());
  }

  /**
   * The pid as shown to the user; 0 or less means the pid is not known.
   */
  @NotNull
  public static String getPresentablePidString(int pid) {
    return pid > 0 ? Integer.toString(pid) : "n/a";
  }
}
