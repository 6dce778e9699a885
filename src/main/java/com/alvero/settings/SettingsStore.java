/*
 * Wraps named entries of a SettingsRegistry in typed settings with defaults for the UI. The
 * find-strings settings are public fields that callers read and write directly, and their changes
 * notify no listener. The other four are private, and each of their setters tells the listeners
 * registered here after storing the value. The capture mode is stored as an integer code and
 * mapped back to the enum on read.
 */
package com.alvero.settings;

import com.alvero.actions.SnapshotCaptureMode;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The UI's own choices, kept in the settings registry: the help bar, exit confirmation, what
 * happens after a snapshot capture, the deobfuscator, and the last string search.
 */
public final class SettingsStore {
  @NotNull public final StringSetting pattern;
  @NotNull public final BooleanSetting matchCase;
  @NotNull public final BooleanSetting wholeWords;
  @NotNull public final BooleanSetting regex;
  @NotNull public final BooleanSetting limitEnabled;
  @NotNull public final IntSetting limit;

  @NotNull private final BooleanSetting helpBarVisible;
  @NotNull private final BooleanSetting confirmExit;
  @NotNull private final BooleanSetting deobfuscatorEnabled;
  @NotNull private final IntSetting captureMode;
  /**
   * Not synchronized; listeners run on whichever thread calls the setter.
   */
  @NotNull private final ArrayList<StateListener> listeners = new ArrayList<>();

  public SettingsStore(@NotNull SettingsRegistry registry) {
    pattern = new StringSetting(registry, "find-strings.pattern");
    matchCase = new BooleanSetting(registry, "find-strings.match-case", false);
    wholeWords = new BooleanSetting(registry, "find-strings.whole-words", false);
    regex = new BooleanSetting(registry, "find-strings.regex", false);
    limitEnabled = new BooleanSetting(registry, "find-strings.limit-enabled", true);
    limit = new IntSetting(registry, "find-strings.limit", 1000);
    helpBarVisible = new BooleanSetting(registry, "help-bar.visible", true);
    confirmExit = new BooleanSetting(registry, "confirm-exit", true);
    deobfuscatorEnabled = new BooleanSetting(registry, "deobfuscator.enabled", false);
    // Stored as the enum's code rather than its name, so getCaptureMode must map it back.
    captureMode = new IntSetting(registry, "snapshot-capture.mode", SnapshotCaptureMode.ASK_TO_OPEN_SNAPSHOT.getCode());
  }

  public boolean isHelpBarVisible() {
    return helpBarVisible.getValue();
  }

  public void setHelpBarVisible(boolean visible) {
    helpBarVisible.setValue(visible);
    // Listeners are told after the value is stored, so they read the new value.
    fireStateChanged();
  }

  public boolean isConfirmExit() {
    return confirmExit.getValue();
  }

  public void setConfirmExit(boolean confirm) {
    confirmExit.setValue(confirm);
    fireStateChanged();
  }

  public boolean isDeobfuscatorEnabled() {
    return deobfuscatorEnabled.getValue();
  }

  /**
   * A stored code that names no mode gives the default, ASK_TO_OPEN_SNAPSHOT.
   */
  @NotNull
  public SnapshotCaptureMode getCaptureMode() {
    int code = captureMode.getValue();
    for (SnapshotCaptureMode mode : SnapshotCaptureMode.values()) {
      if (mode.getCode() == code) {
        return mode;
      }
    }
    return SnapshotCaptureMode.ASK_TO_OPEN_SNAPSHOT;
  }

  public void setCaptureMode(@NotNull SnapshotCaptureMode mode) {
    captureMode.setValue(mode.getCode());
    fireStateChanged();
  }

  public void addListener(@NotNull StateListener listener) {
    // Adding the same listener twice makes it called twice; removeListener drops only one
    // occurrence.
    listeners.add(listener);
  }

  public void removeListener(@NotNull StateListener listener) {
    listeners.remove(listener);
  }

  private void fireStateChanged() {
    // Iterates over a copy, so a listener may add or remove listeners during its callback without
    // a ConcurrentModificationException.
    for (StateListener listener : new ArrayList<>(listeners)) {
      listener.stateChanged();
    }
  }
}
