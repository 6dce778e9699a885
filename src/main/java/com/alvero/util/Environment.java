package com.alvero.util;

import com.alvero.AppConfig;

import java.awt.Toolkit;

import org.jetbrains.annotations.NotNull;

/**
 * The desktop the UI runs on, with the conventions that differ between them.
 */
public enum Environment {
  WINDOWS,
  MAC,
  LINUX,
  FREEBSD,
  AIX,
  OTHER;

  @NotNull private static final Environment current =
      AppConfig.IS_WINDOWS ? WINDOWS :
      AppConfig.IS_MAC ? MAC :
      AppConfig.IS_LINUX ? LINUX :
      AppConfig.IS_FREEBSD ? FREEBSD :
      AppConfig.IS_AIX ? AIX :
      OTHER;

  @NotNull
  public static Environment getInstance() {
    return current;
  }

  public boolean isWindows() {
    return this == WINDOWS;
  }

  public boolean isMac() {
    return this == MAC;
  }

  public boolean isLinux() {
    return this == LINUX;
  }

  /**
   * Mac applications show no mnemonics.
   */
  public boolean isMnemonicDisabled() {
    return this == MAC;
  }

  /**
   * On Mac, About and Exit live in the application menu, not in the window's menus.
   */
  public boolean hasApplicationMenu() {
    return this == MAC;
  }

  /**
   * There is no root user on Windows to warn about.
   */
  public boolean skipsRootWarning() {
    return this == WINDOWS;
  }

  /**
   * On Windows and Mac mouse buttons 4 and 5 are the back and forward buttons and stay as they are.
   * Under X11 they report horizontal scrolling and are turned into wheel events.
   */
  public boolean isRemapDisabled() {
    return this == WINDOWS || this == MAC;
  }

  /**
   * With extra mouse buttons switched off the toolkit reports no buttons 4 and 5 to remap.
   */
  public boolean areExtraButtonsDisabled() {
    return !Toolkit.getDefaultToolkit().areExtraMouseButtonsEnabled();
  }
}
