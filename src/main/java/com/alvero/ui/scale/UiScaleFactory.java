/*
 * Picks a UiScale for the startup mode: only UI mode gets an OS-specific one, and other modes get
 * NoUiScale. Linux, FreeBSD and AIX share GnomeUiScale, and an OS outside the listed cases throws.
 */
package com.alvero.ui.scale;

import com.alvero.component.StartupMode;
import com.alvero.util.Environment;

import org.jetbrains.annotations.NotNull;

public final class UiScaleFactory {
  @NotNull
  public static UiScale create(@NotNull final StartupMode mode) {
    return mode == StartupMode.UI ? createForOs(Environment.getInstance()) : new NoUiScale();
  }

  @NotNull
  private static UiScale createForOs(@NotNull final Environment os) {
    switch (os) {
      case LINUX:
      case FREEBSD:
      case AIX: return new GnomeUiScale();
      case WINDOWS: return new WindowsUiScale();
      case MAC: return new MacUiScale();
      default:
        throw new RuntimeException("Unknown OS=" + os);
    }
  }
}
