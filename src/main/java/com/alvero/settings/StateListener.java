package com.alvero.settings;

/**
 * Told when a setting of a SettingsStore changes.
 */
public interface StateListener {
  void stateChanged();
}
