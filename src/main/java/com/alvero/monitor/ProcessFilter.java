package com.alvero.monitor;

import com.alvero.attach.ProcessInfo2;

import org.jetbrains.annotations.NotNull;

/**
 * The text typed in the filter field of the application list: only applications whose name, command
 * line, user or pid contains it are shown. "Show" on the filtered group clears it until the text is
 * changed again.
 */
public final class ProcessFilter {
  private @NotNull String text = "";
  private boolean cleared;

  public void setText(@NotNull String text) {
    this.text = text.trim();
    cleared = false;
  }

  public void setCleared(boolean cleared) {
    this.cleared = cleared;
  }

  public boolean isInactive() {
    return cleared || text.isEmpty();
  }

  public boolean matches(@NotNull ProcessInfo2 info) {
    if (isInactive()) return true;
    String lower = text.toLowerCase();
    return info.getSessionName().toLowerCase().contains(lower)
           || info.getCommandLine().toLowerCase().contains(lower)
           || info.getUser().toLowerCase().contains(lower)
           || Integer.toString(info.pid).equals(text);
  }
}
